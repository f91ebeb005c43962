/*
 * Reverses the audit of an interest-rate-swap lifecycle bill, choosing the work from the bill's
 * "operate" value: rate fixing goes to rateCfg, interest and principal payments go to pay, and any
 * other operation does nothing. Both handlers run the inherited cash-flow handling first. They
 * then allow the reversal only if this bill is the last entry in its tm_bizrecord, reload the
 * swap, and recompute its bizop/recbizop flags from the buy and sell cash flows through
 * RateSwapHelper.getBizOp. Finally they save the swap and remove the last lifecycle entry. pay
 * also moves a finished swap back to survival, writes back combined-trade bills and calls
 * deletePlBizRecord.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * 利率互换生命周期单反审核业务处理
 */
public class RateSwapBizBillUnAuditService extends AbstractBizBillUnAuditService {

	/**
	 * 反审核
	 * @param tradeBill  业务单据
	 * @param bill  生命周期单
	 */
	@Override
	public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
		//业务操作标识
		String operate = bill.getString("operate");
		// valueOf needs the exact constant name, so an operate value that matches no constant
		// throws IllegalArgumentException.
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch (bizOp){
			case ratecfg:
				rateCfg(tradeBill, bill);
				break;
			// Both payment kinds share pay, which receives bizOp so that getBizOp evaluates
			// against the real operation instead of ratecfg.
			case interestpay:
			case capitalpay:
				pay(tradeBill,bill, bizOp);
				break;
			default:
				break;
		}
	}

	private void rateCfg(DynamicObject tradebill, DynamicObject bill){
		// The base-class cash-flow handling runs before the lifecycle record is read or checked.
		super.dealCashFlow(tradebill, bill);

		String tip = ResManager.loadKDString("当前生命周期单不是最近操作。", "BusinessOpIsNotLast",
				"tmc-tm-business", new Object[0]);
		//根据生命周期id获取生命周期对象
		Long bizRecordId = bill.getLong("bizrecordid");
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
		DynamicObjectCollection entry = bizRecord.getDynamicObjectCollection("entryentity");

		// Only the most recent operation can be reversed: for entries referencing bills 11 then
		// 12, unauditing bill 11 throws the tip message, while bill 12 passes.
		if (entry.get(entry.size() - 1).getLong("bizbillid") != bill.getLong("id")) {
			throw new KDBizException(tip);
		}

		// The swap is reloaded from tm_rateswap so the flags are set and saved on a fresh copy;
		// reassigning the parameter leaves the caller's object as it was.
		tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");
		//设置当前生命周期业务操作标识
		Long payResetCFId = bill.getLong("cashflow_pay");
		// The pay leg uses the "buy" cash flows and drives bizop; the receive leg below uses
		// "sell" and drives recbizop. A null result from getBizOp clears the field.
		if (EmptyUtil.isNoEmpty(payResetCFId)) {
			QFilter filter = new QFilter("billid", QCP.equals, tradebill.getPkValue());
			QFilter filter_pay = new QFilter("cfdirection", QCP.equals, "buy");
			// Both cftype and the entry ids of this leg's cash flows are loaded for getBizOp.
			DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow","cftype,entrys.id", new QFilter[]{filter, filter_pay});
			BizOperateEnum payBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.ratecfg, payResetCFId, tempCashFlow,true);
			tradebill.set("bizop", payBizFlag == null ? null : payBizFlag.getValue());
		}
		Long recResetCFId = bill.getLong("cashflow_rec");
		if(EmptyUtil.isNoEmpty(recResetCFId)) {
			QFilter filter = new QFilter("billid", QCP.equals, tradebill.getPkValue());
			QFilter filter_rec = new QFilter("cfdirection", QCP.equals, "sell");
			DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow","cftype,entrys.id", new QFilter[]{filter, filter_rec});
			BizOperateEnum recBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.ratecfg, recResetCFId, tempCashFlow,true);
			tradebill.set("recbizop", recBizFlag == null ? null : recBizFlag.getValue());
		}
		// The swap is saved before the last lifecycle entry is removed, so the record changes only
		// after the swap flags are stored.
		SaveServiceHelper.save(new DynamicObject[]{tradebill});
		// Removing the last entry makes the previous operation the latest one, so it becomes the
		// next one that can be reversed.
		entry.remove(entry.size() - 1);
		SaveServiceHelper.save(new DynamicObject[]{bizRecord});
	}

	/**
	 * 利息支付本金支付
	 */
	private void pay(DynamicObject tradebill, DynamicObject bill,BizOperateEnum operateEnum) {
		super.dealCashFlow(tradebill, bill);

		String tip = ResManager.loadKDString("当前生命周期单不是最近操作。", "BusinessOpIsNotLast",
				"tmc-tm-business", new Object[0]);
		//根据生命周期id获取生命周期对象
		Long bizRecordId = bill.getLong("bizrecordid");
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
		DynamicObjectCollection entry = bizRecord.getDynamicObjectCollection("entryentity");

		if (entry.get(entry.size() - 1).getLong("bizbillid") != bill.getLong("id")) {
			throw new KDBizException(tip);
		}

		tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");
		//设置当前生命周期业务操作标识
		Long payResetCFId = bill.getLong("cashflow_pay");
		if (EmptyUtil.isNoEmpty(payResetCFId)) {
			QFilter filter = new QFilter("billid", QCP.equals, tradebill.getPkValue());
			QFilter filter_pay = new QFilter("cfdirection", QCP.equals, "buy");
			// Unlike rateCfg, only cftype is loaded for the payment reversal.
			DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow", "cftype", new QFilter[]{filter, filter_pay});
			BizOperateEnum payBizFlag = RateSwapHelper.getBizOp(operateEnum, payResetCFId, tempCashFlow,true);
			tradebill.set("bizop", payBizFlag == null ? null : payBizFlag.getValue());
		}
		Long recResetCFId = bill.getLong("cashflow_rec");
		if(EmptyUtil.isNoEmpty(recResetCFId)) {
			QFilter filter = new QFilter("billid", QCP.equals, tradebill.getPkValue());
			QFilter filter_rec = new QFilter("cfdirection", QCP.equals, "sell");
			DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow", "cftype",  new QFilter[]{filter, filter_rec});
			BizOperateEnum recBizFlag = RateSwapHelper.getBizOp(operateEnum, recResetCFId, tempCashFlow,true);
			tradebill.set("recbizop", recBizFlag == null ? null : recBizFlag.getValue());
		}

		//若为已完结状态，则改为存续
		if(TcBillStatusEnum.FINISH.getValue().equals(tradebill.getString("billstatus"))){
			// Reversing a payment reopens a finished swap, because the paid flow no longer counts.
			tradebill.set("billstatus", TcBillStatusEnum.SURVIVAL.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[]{tradebill});
		entry.remove(entry.size() - 1);
		SaveServiceHelper.save(new DynamicObject[]{bizRecord});

		// This applies both to a swap reopened just above and to one that was already in survival.
		if (tradebill.getString("billstatus").equals(TcBillStatusEnum.SURVIVAL.getValue())) {
			CombTradeBillWriteBackHelper.survivalWriteBack(new DynamicObject[] {tradebill});
		}
		// Runs after both saves and receives the record with its last entry already removed.
		deletePlBizRecord(tradebill, bill, bizRecord);
	}
}
