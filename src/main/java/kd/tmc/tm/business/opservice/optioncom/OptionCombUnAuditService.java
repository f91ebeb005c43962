/*
 * On unaudit, splits each combination's trades into two groups. Trades flagged composeaudit that
 * are in audited status are gathered for an unaudit operation, and all other trades get their
 * composeno cleared. The cleared trades are updated first in one call. The gathered trades are
 * then unaudited together on tm_forex_options, with a variable marking the operation as started by
 * a combination.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**  
 *  
 * @Description: 反审核组合的各期权的状态与组合保持一致
 * <p>
 * 
 */
public class OptionCombUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("assettype");
		select.add("entrys.tradeno");
		return select;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		List<Long> tradeIdList4Unaudit = new ArrayList<>(16);
		//关联的期权交易
		List<DynamicObject> tradeBills = new ArrayList<>(16);
		
		for (DynamicObject bill : dataEntities) {
			String assetType = bill.getString("assettype");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
			List<Long> tradeIdList = entrys.stream().map(entry -> entry.getDynamicObject("tradeno").getLong("id")).collect(Collectors.toList());
			DynamicObject[] tradeList = TmcDataServiceHelper.load(assetType.replace("_l", ""),
					"id,billstatus,composeno,composeaudit,auditor,auditdate,modifier,modifytime", new QFilter[]{new QFilter("id", "in", tradeIdList)});
			for (DynamicObject tradeDO : tradeList) {
				boolean composeaudit = tradeDO.getBoolean("composeaudit");
				String billstatus = tradeDO.getString("billstatus");
				// For example, a composeaudit trade in audited status goes to the unaudit list and
				// keeps its composeno here. A composeaudit trade still in submitted status, or any
				// trade without the flag, is unlinked.
				if (composeaudit && TcBillStatusEnum.AUDIT.getValue().equals(billstatus)) {
					tradeIdList4Unaudit.add(tradeDO.getLong("id"));
				} else {
					tradeDO.set("composeno", null);
					tradeBills.add(tradeDO);
				}
			}
		}
		if (!tradeBills.isEmpty()){
			SaveServiceHelper.update(tradeBills.toArray(new DynamicObject[0]));
		}

		if (!tradeIdList4Unaudit.isEmpty()) {
			OperateOption opOption = OperateOption.create();
			// The variable is set as the string "true", the same way the audit service sets its
			// combtrade_audit variable.
			opOption.setVariableValue("combtrade_unaudit", "true");
			TmcOperateServiceHelper.execOperate("unaudit", "tm_forex_options",
					tradeIdList4Unaudit.toArray(new Object[0]), opOption);
		}
	}
}
