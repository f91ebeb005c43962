/*
 * Runs when option combinations are audited. Each combination's trades are loaded, and any trade
 * marked composeaudit that is still in submitted status is gathered. The combination is set to
 * finished when all of its loaded trades are finished. After the loop, all gathered trades from
 * every combination are audited in one operation, with a variable telling that operation it was
 * started by a combination.
 */
package kd.tmc.tm.business.opservice.optioncom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**  
 *  
 * @Description: 组合的各期权的状态与组合保持一致
 * <p>
 * 
 */
public class OptionCombAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("assettype");
		select.add("entrys.tradeno");
		return select;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		List<Long> tradeIdList4Audit = new ArrayList<>(16);
		for (DynamicObject bill : dataEntities) {
			String assetType = bill.getString("assettype");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
			List<Long> tradeList = entrys.stream().map(entry -> entry.getDynamicObject("tradeno").getLong("id")).collect(Collectors.toList());
			// The trade entity name is the asset type with every "_l" substring removed.
			DynamicObject[] tradeBills = TmcDataServiceHelper.load(assetType.replace("_l", ""), "id,billstatus,composeaudit,auditor,auditdate,modifier,modifytime",
					new QFilter[]{new QFilter("id", "in", tradeList)});
			// 是否生效
			boolean isFinish = true;
			for (DynamicObject tradeDO : tradeBills) {
				boolean composeaudit = tradeDO.getBoolean("composeaudit");
				String billstatus = tradeDO.getString("billstatus");
				if (composeaudit && TcBillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
					tradeIdList4Audit.add(tradeDO.getLong("id"));
				}
				// One unfinished trade is enough to leave the combination's status unchanged. If
				// no trades are loaded, the flag stays true and the combination becomes finished.
				if (!TcBillStatusEnum.FINISH.getValue().equals(billstatus)) {
					isFinish = false;
				}
			}
			if (isFinish) {
				bill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
			}
		}

		if (!tradeIdList4Audit.isEmpty()) {
			OperateOption opOption = OperateOption.create();
			opOption.setVariableValue("combtrade_audit", "true");
			// The audit is issued on tm_forex_options, whatever each combination's asset type was.
			TmcOperateServiceHelper.execOperate("audit", "tm_forex_options",
					tradeIdList4Audit.toArray(new Object[0]), opOption);
		}
	}
}
