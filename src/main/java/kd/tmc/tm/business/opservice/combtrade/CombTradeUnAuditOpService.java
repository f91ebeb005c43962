/*
 * Runs when combined trade detail bills are unaudited. It loads every tm_trade record named in the
 * entry rows and splits them in two. Bills flagged composeaudit and in AUDIT status are grouped by
 * their entry's entity type, and each group is unaudited with one operation call carrying
 * combtrade_unaudit. Every other bill has its composeno cleared, and these are written with one
 * update, which runs before any unaudit call. The maps and the list are shared by all bills in the
 * batch.
 */
package kd.tmc.tm.business.opservice.combtrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * <p>Description: 合并交易明细反审核的时候更新交易单的状态  </p>
 */
public class CombTradeUnAuditOpService extends AbstractTmcBizOppService {
	
	@Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        
        sel.add("billno");
        sel.add("tradebill");
        sel.add("tradebillentity");
        sel.add("tradestatus");
        
        return sel;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    	// Shared across the batch, so if the same trade id appears on two rows, the type from the
    	// last row read wins.
    	Map<Long, String> tradeId2EntityType 	= new HashMap<>(16);
        Map<String, Set<Long>> tradeId4UnauditMap = new HashMap<>(16);
        // Holds only the trade bills whose composeno was cleared.
        List<DynamicObject> tradeBills 			= new ArrayList<>(16);
        for (DynamicObject combtradeBill : dataEntities) {
        	DynamicObjectCollection entryentity = combtradeBill.getDynamicObjectCollection("entryentity");
        	List<Long> tradeIds = entryentity.stream().map(v -> v.getLong("tradebill")).collect(Collectors.toList());
        	entryentity.forEach(v -> {
        		String entityType = v.getString("tradebillentity");
        		Long billId = v.getLong("tradebill");
        		tradeId2EntityType.put(billId, entityType);
        	});
        	
        	// Loaded as entities with composeno included, because bills in the else branch are
        	// changed and saved below.
        	DynamicObject[] tradeList = TmcDataServiceHelper.load(
        			"tm_trade", "id,protecttype, billstatus,composeaudit,composeno", 
        			new QFilter[] { new QFilter("id", QCP.in, tradeIds) });
            // 判断交易单状态
            for (DynamicObject tradeDO : tradeList) {
            	boolean composeaudit = tradeDO.getBoolean("composeaudit");
            	String billstatus    = tradeDO.getString("billstatus");
            	// 需合并审核且已审核的交易单进行反审核，其余的重置合并编号
            	if(composeaudit && TcBillStatusEnum.AUDIT.getValue().equals(billstatus)) {
            		long billId = tradeDO.getLong("id");
            		
            		String entityType = tradeId2EntityType.get(tradeDO.getLong("id"));
            		Set<Long> billIds4Audit = tradeId4UnauditMap.get(entityType);
            		if (billIds4Audit == null) {
            			billIds4Audit = new HashSet<>(5);
            			tradeId4UnauditMap.put(entityType, billIds4Audit);
            		}
            		billIds4Audit.add(billId);
            	}else {
            		//无需反审核的，合并编号需要置为NULL
            		tradeDO.set("composeno", null);
            		tradeBills.add(tradeDO);
            	}
            }
        }
        if (!tradeBills.isEmpty()) {//保存
        	// The update is issued before any unaudit operation is started.
        	SaveServiceHelper.update(tradeBills.toArray(new DynamicObject[0]));
        }
        
        // 反审核需合并审核且已审核的交易单
        if (!tradeId4UnauditMap.isEmpty()) {//反审核
        	OperateOption opOption = OperateOption.create();
        	// One option object, carrying combtrade_unaudit=true, is reused for every entity
        	// type's call.
        	opOption.setVariableValue("combtrade_unaudit", "true");
        	for (Entry<String, Set<Long>> entry : tradeId4UnauditMap.entrySet()) {
        		String entityNumber = entry.getKey();
        		Set<Long> ids = entry.getValue();
        		// One unaudit call per entity type, with that type's deduplicated ids.
        		TmcOperateServiceHelper.execOperate("unaudit", entityNumber, ids.toArray(new Object[0]),opOption);
        	}
        }
    }
}
