/*
 * Runs when combined trade detail bills are audited: reads the trade bills named in each bill's
 * entry rows from tm_trade and sets the detail bill to FINISH once every trade bill found is
 * FINISH. It also collects trade bills that are flagged composeaudit and are in SUBMIT status, and
 * groups their ids by the entity type given on the entry row. After all detail bills are scanned,
 * it audits each group with one operation call. The id-to-type map and the group map are shared by
 * all bills in the batch.
 */
package kd.tmc.tm.business.opservice.combtrade;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * <p>Description: 合并交易明细审核时审核需合并审核的交易单，并更新合并交易明细的单据状态</p>
 */
public class CombTradeAuditOpService extends AbstractTmcBizOppService {
	
	/**
	 * Adds the entry fields that process reads: the tradebill id and its tradebillentity type.
	 */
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
    	// Shared across every detail bill in the batch, so if two rows name the same trade id, the
    	// type from the last row read wins.
    	Map<Long, String> tradeId2EntityType = new HashMap<>(16);
        // Keyed by entity type so each type needs only one audit call; the set drops an id that is
        // named more than once.
        Map<String, Set<Long>> tradeId4AuditMap = new HashMap<>(16);
        for (DynamicObject combtradeBill : dataEntities) {
        	// 检查: 交易单是否都已完成
        	boolean isFinish = true;
        	DynamicObjectCollection entryentity = combtradeBill.getDynamicObjectCollection("entryentity");
        	List<Long> tradeIds = entryentity.stream().map(v -> v.getLong("tradebill")).collect(Collectors.toList());
        	entryentity.forEach(v -> {
        		String entityType = v.getString("tradebillentity");
        		Long billId = v.getLong("tradebill");
        		tradeId2EntityType.put(billId, entityType);
        	});
        	
        	// A read-only query, since trade bills are only inspected here. Ids with no tm_trade
        	// record are simply absent from the result and so cannot block the finish check; an
        	// entry list with no matches leaves isFinish true.
        	DynamicObjectCollection tradeList = QueryServiceHelper.query(
        			"tm_trade", "id,protecttype, billstatus,composeaudit", 
        			new QFilter[] { new QFilter("id", QCP.in, tradeIds) });
            // 判断交易单状态
            for (DynamicObject tradeDO : tradeList) {
            	// One unfinished trade bill is enough to keep the detail bill out of FINISH, but
            	// the loop goes on so that submitted composeaudit bills further on are still
            	// collected.
            	if (!TcBillStatusEnum.FINISH.getValue().equals(tradeDO.getString("billstatus"))) {
            		isFinish = false;
            	}
            	
            	boolean composeaudit = tradeDO.getBoolean("composeaudit");
            	String billstatus    = tradeDO.getString("billstatus");
            	// 需合并审核且已提交的交易单需要进行审核
            	if(composeaudit && TcBillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
            		long billId = tradeDO.getLong("id");
            		String entityType = tradeId2EntityType.get(tradeDO.getLong("id"));
            		
            		Set<Long> billIds4Audit = tradeId4AuditMap.get(entityType);
            		if (billIds4Audit == null) {
            			billIds4Audit = new HashSet<>(5);
            			tradeId4AuditMap.put(entityType, billIds4Audit);
            		}
            		billIds4Audit.add(billId);
            	}
            }
            // 设置合并交易明细的单据状态
            if (isFinish) {
            	// Sets the status in memory only; this method saves nothing itself.
            	combtradeBill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
            }
        }
        // 审核需合并审核且已提交的交易单
        if (!tradeId4AuditMap.isEmpty()) {
        	OperateOption opOption = OperateOption.create();
        	// One option object, carrying combtrade_audit=true, is reused for every entity type's
        	// audit call.
        	opOption.setVariableValue("combtrade_audit", "true");
        	for (Entry<String, Set<Long>> entry : tradeId4AuditMap.entrySet()) {
        		String entityNumber = entry.getKey();
        		Set<Long> ids = entry.getValue();
        		
        		// Runs only after every detail bill has been scanned, with all ids of one entity
        		// type in a single call, for example two submitted trade bills of type X and one
        		// of type Y give two calls.
        		TmcOperateServiceHelper.execOperate("audit", entityNumber, ids.toArray(new Object[0]),opOption);
        	}
        }
    }
}
