/*
 * Runs when combined trade detail bills are unsubmitted. For each bill, it loads every tm_trade
 * record named in the entry rows and sets composeno to null on each one. All records are saved
 * with one call after the loop. Request notes are not touched here.
 */
package kd.tmc.tm.business.opservice.combtrade;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * <p>Description: 合并交易明细撤销提交时清空交易单的合并编号</p>
 */
public class CombTradeUnSubmitOpService extends AbstractTmcBizOppService {
	
	/**
	 * Adds the entry fields whose tradebill ids process looks up.
	 */
	@Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        
        sel.add("billno");
        sel.add("tradebill");
        sel.add("tradebillentity");
        
        return sel;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> tradeBills = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
        	DynamicObjectCollection tradeEntry = dataEntity.getDynamicObjectCollection("entryentity");
        	//交易单ID
            List<Long> tradeIds = tradeEntry.stream().map(v -> v.getLong("tradebill")).collect(Collectors.toList());
        	// 收集交易单
            DynamicObject[] tradeBillDOs = TmcDataServiceHelper.load("tm_trade", "composeno", 
            		new QFilter[] { new QFilter("id", QCP.in, tradeIds) });
            // Cleared whatever number it holds, whether or not that number is this detail bill's
            // billno.
            for (DynamicObject tradeDO : tradeBillDOs) {
            	tradeDO.set("composeno", null);
            	tradeBills.add(tradeDO);
            }
        	
        }
        // Skipped when no trade bill was loaded, for example when every bill's entry list is
        // empty.
        if (tradeBills.size() > 0) {
            DynamicObject[] bills = new DynamicObject[tradeBills.size()]; 
            SaveServiceHelper.save(tradeBills.toArray(bills));
        }
    }
}
