/*
 * Audits spot forex operation bills for two operations, flat and expiredey, against the trade
 * stored in tm_forex. verifyBeforeDo rejects either operation unless the trade's billstatus is the
 * survival status, then runs the inherited down-bill check. auditBusinessBill dispatches on the
 * bill's operate value to flat_Forex or expiredDey_Forex. Both handlers first save a copy of the
 * trade's cash flows under the operation bill's id, rework the buy and sell legs, save a business
 * record, and finally update the trade through dealTradeBill_Forex. Expiry also adds one new cash
 * flow per leg, dated the bill's delivery date at the trade's spot rate.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;

/**
 * 即期外汇业务操作单 - 审核
 */
public class ForexSpotBizBillAuditService extends AbstractBizBillAuditService{

	/**
	 * Trade entity loaded for the status check and passed to the down-bill check.
	 */
	private String entityName = "tm_forex";

	@Override
	public String getBizBillTypeId(String op) {
		// Any operate code other than expiredey or flat gives null.
		if(BizOperateEnum.expiredey.getValue().equals(op)) {
			return BizBillTypeEnum.c_expiredey.getId();
		} else if(BizOperateEnum.flat.getValue().equals(op)) {
			return BizBillTypeEnum.f_flat.getId();
		}
		return null;
	}

	@Override
	public Map<String, Object> verifyBeforeDo(Long id, String op) {
		Map<String, Object> result = new HashMap<>(16);

		// Only flat and expiredey need the survival check; other operations go straight to the
		// down-bill check.
		if(BizOperateEnum.expiredey.getValue().equals(op) || BizOperateEnum.flat.getValue().equals(op) ) {
			DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus,bizrestamt,source");
			String billstatus = bill.getString("billstatus");
			// On failure the result holds flag false and a localized tip, and the early return
			// skips the down-bill check.
			if(!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
				return result;
			}
		}
		// Writes into the same result map that is returned to the caller.
		checkUnAuditDownBizBill(entityName, id,result);
		return result;
	}

	@Override
	public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
		String operate = bill.getString("operate");
		// Enum.valueOf throws if operate is null or not a constant name; constants other than flat
		// and expiredey leave the trade untouched.
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch(bizOp) {
		case flat: flat_Forex(tradebill, bill); break;
		case expiredey: expiredDey_Forex(tradebill, bill); break;
		default: break;
		}
	}

	protected void flat_Forex(DynamicObject tradebill, DynamicObject bill) {
		// The trade's cash flows are copied under this operation bill's id and saved before any
		// leg is changed or deleted.
		QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
		DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{ filter_cashflow }, bill.getLong("id"));
		SaveServiceHelper.save(bak);

		List<DynamicObject> saveCol = new ArrayList<>(2);
		Set<Long> delCol = new HashSet<>(2);
		List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
		List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

		// Sign for buy-leg amounts: +1 on a buy trade, -1 on a sell trade; sell legs use the
		// opposite sign.
		BigDecimal buyAmtDir = BigDecimal.ONE;
		if(TradeDirectionEnum.sell.getValue().equals( tradebill.getString("tradedirect") )) {
			buyAmtDir = buyAmtDir.negate();
		}

		// Both legs share saveCol and delCol, so one save and one delete below cover buy and sell
		// together; flat passes false as the last flag where expiry passes true.
		splitCashFlow(tradebill, bill, "buy", saveCol, delCol, writeBackCol_buy, false);
		splitCashFlow(tradebill, bill, "sell", saveCol, delCol, writeBackCol_sell, false);

		for(DynamicObject cashflow : writeBackCol_buy) {
			// Example: on a sell trade with restamt1 1000, each buy write-back flow gets
			// cfpayamount -1000.
			BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
			cashflow.set("cfpayamount", amt_new);
		}

		for(DynamicObject cashflow : writeBackCol_sell) {
			// Example: on the same sell trade with restamt2 800, each sell write-back flow gets
			// +800.
			BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
			cashflow.set("cfpayamount", amt_new);
		}

		// Empty collections skip the save and delete calls.
		if(saveCol.size() > 0) {
			SaveServiceHelper.save(saveCol.toArray(new DynamicObject[0]));
		}
		if(delCol.size() > 0) {
			// Removed legs are deleted by id from tm_cashflow after the kept flows are saved.
			DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{ new QFilter("id", "in" ,delCol)});
		}

		// The record is saved before genPlBizRecord and dealTradeBill_Forex receive it.
		DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.flat.getValue());
		SaveServiceHelper.save(new DynamicObject[]{ bizRecord });

		genPlBizRecord(tradebill, bill, bizRecord);

		dealTradeBill_Forex(tradebill, bill, BizOperateEnum.flat.getValue(), bizRecord);
	}

	protected void expiredDey_Forex(DynamicObject tradebill, DynamicObject bill) {
		QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
		DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{ filter_cashflow }, bill.getLong("id"));
		SaveServiceHelper.save(bak);

		Set<Long> delCol = new HashSet<>(2);
		List<DynamicObject> updateCol = new ArrayList<>(10);
		List<DynamicObject> insertCol = new ArrayList<>(2);
		List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
		List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

		BigDecimal buyAmtDir = BigDecimal.ONE;
		if(TradeDirectionEnum.sell.getValue().equals( tradebill.getString("tradedirect") )) {
			buyAmtDir = buyAmtDir.negate();
		}

		// Each leg gets its own list here, unlike flat, because each leg is renumbered on its own
		// below.
		List<DynamicObject> buyCol = new ArrayList<>(10);
		splitCashFlow(tradebill, bill, "buy", buyCol, delCol, writeBackCol_buy, true);
		for(DynamicObject cashflow : writeBackCol_buy) {
			BigDecimal amt_new = bill.getBigDecimal("restamt1");
			cashflow.set("cfpayamount", amt_new.multiply(buyAmtDir));
		}
		// New buy flow: bizamt1 with the buy sign, on the delivery date, at the trade's spot rate;
		// bizamt1 500 on a sell trade gives -500.
		DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy", tradebill.getDynamicObject("currency")
				, bill.getBigDecimal("bizamt1").multiply(buyAmtDir), bill.getDate("deliverydate")
				, tradebill.getBigDecimal("spotrate"), null, Boolean.TRUE, null);
		insertCol.add(newCashflowBuy);
		buyCol.add(newCashflowBuy);
		// Renumbering runs with the new flow included so the numbers span the whole leg; the flow
		// is then removed so it is saved once through insertCol and not again through updateCol.
		reSetCashFlowNo(buyCol);
		buyCol.remove(newCashflowBuy);
		updateCol.addAll(buyCol);

		List<DynamicObject> sellCol = new ArrayList<>(10);
		splitCashFlow(tradebill, bill, "sell", sellCol, delCol, writeBackCol_sell, true);
		for(DynamicObject cashflow : writeBackCol_sell) {
			BigDecimal amt_new = bill.getBigDecimal("restamt2");
			cashflow.set("cfpayamount", amt_new.multiply(buyAmtDir.negate()));
		}

		// Sell flow uses sellcurrency, bizamt2 and the opposite sign; bizamt2 400 on a buy trade
		// gives -400.
		DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell", tradebill.getDynamicObject("sellcurrency")
				, bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate()), bill.getDate("deliverydate")
				, tradebill.getBigDecimal("spotrate"), null, Boolean.TRUE, null);
		insertCol.add(newCashflowSell);
		sellCol.add(newCashflowSell);
		reSetCashFlowNo(sellCol);
		sellCol.remove(newCashflowSell);
		updateCol.addAll(sellCol);

		// New flows are inserted first, then existing flows are updated and removed legs deleted.
		if(insertCol.size() > 0) {
			SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
		}
		if(updateCol.size() > 0) {
			SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
		}
		if(delCol.size() > 0) {
			DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{ new QFilter("id", "in" ,delCol)});
		}

		DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.expiredey.getValue());
		SaveServiceHelper.save(new DynamicObject[]{ bizRecord });

		genPlBizRecord(tradebill, bill, bizRecord);

		dealTradeBill_Forex(tradebill, bill, BizOperateEnum.expiredey.getValue(), bizRecord);
	}
}
