/*
 * Runs when combined trade detail bills are submitted. For each bill, it loads every tm_trade
 * record named in the entry rows and writes the bill's number into their composeno. It also claims
 * the bill's request note in the same way as save, only when the note's composeno is empty, and
 * fills the variety field. Trade bills and notes from all submitted bills are gathered into two
 * lists and saved in two batch calls after the loop, trade bills first.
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.helper.CombTradeHelper;

/**
 * <p>Description: 合并交易明细提交时回写交易单、合并请求单的合并编号</p>
 */
public class CombTradeSubmitOpService extends AbstractTmcBizOppService {
	
	@Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        
        sel.add("billno");
        sel.add("tradebill");
        sel.add("tradebillentity");
        sel.add("reqnoteno");
        sel.add("variety");
        
        return sel;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    	// Gathered across all submitted bills so that one save call covers every trade bill.
    	List<DynamicObject> tradeBills 			= new ArrayList<>(16);
    	List<DynamicObject> combreqnoteBills    = new ArrayList<>(10); //需要 更新合并编号
    	
    	for (DynamicObject dataEntity : dataEntities) {
    		String billno = dataEntity.getString("billno");
    		DynamicObjectCollection tradeEntry = dataEntity.getDynamicObjectCollection("entryentity");
    		List<Long> tradeIds = tradeEntry.stream().map(v -> v.getLong("tradebill")).collect(Collectors.toList());
        	
        	// Loaded as entities with only composeno, since that field is changed and saved below;
        	// ids with no record are not returned.
        	DynamicObject[] tradeBillDOs = TmcDataServiceHelper.load("tm_trade", "composeno", 
        			new QFilter[] { new QFilter("id", QCP.in, tradeIds) });
        	
            // 回写交易单的合并编号
            for (DynamicObject tradeDO : tradeBillDOs) {
            	// Overwritten whatever value it already held, unlike the request note, which is
            	// only filled when empty.
            	tradeDO.set("composeno", billno);
            	tradeBills.add(tradeDO);
            }
            
            String reqnoteno = dataEntity.getString("reqnoteno");
            
            if (EmptyUtil.isNotBlank(reqnoteno)) {
				DynamicObject combreqnote = TmcDataServiceHelper.loadSingle("tm_combreqnote", "composeno", new QFilter[] {new QFilter("billno", QCP.equals, reqnoteno)});
				
				// A note that already carries a composeno is left unchanged, so submitting again
				// after save has claimed it adds nothing to the list.
				if (combreqnote != null && EmptyUtil.isEmpty(combreqnote.getString("composeno"))) {
					combreqnote.set("composeno", billno);
				
					combreqnoteBills.add(combreqnote);
				}
			}
            
            //对合并交易明细的品种字段赋值
            CombTradeHelper.setVariety(dataEntity);
        }
        
        // Both saves run only after every bill has been processed, and each is skipped when its
        // list is empty.
        if (tradeBills.size() > 0) {
            DynamicObject[] bills = new DynamicObject[tradeBills.size()];
            SaveServiceHelper.save(tradeBills.toArray(bills));
        }
        
        if (combreqnoteBills.size() > 0) {
        	DynamicObject[] combreqnotes = new DynamicObject[combreqnoteBills.size()];
        	SaveServiceHelper.save(combreqnoteBills.toArray(combreqnotes));
        }
    }
}
