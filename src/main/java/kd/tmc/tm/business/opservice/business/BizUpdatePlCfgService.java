/*
 * Recalculates the execution rate and profit-and-loss amount on business bills that follow
 * treasury trades, and for most handled operations saves a PL confirmation document. process keeps
 * only bills accepted by PlHelper.isEnableCommonForPlConfirm. It maps each trade's product type to
 * an entity name and hands the bill to an updater for that product, which branches on the bill's
 * operate value. Updaters write execexrate and plamt, often only for audited bills, then call
 * setBaseInfo_PlForBizUpdate and save the PL document built from the bill. Every kept bill is
 * saved again in one batch at the end. Market rates come from getExRate and getExRateOption, which
 * fetch the trade's price-rule quote through getForexQuoteInfo and choose its buy or sell price.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * 更新PL金额(汇率)
 */
public class BizUpdatePlCfgService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		// Every bill or tradebill field the updaters read, including nested tradebill fields such
		// as fxquote, pair and deliveryway, is listed here so that it is loaded with the bills.
		List<String> sic = super.getSelector();
		sic.add("billstatus");
		sic.add("isplconfirm");
		sic.add("execexrate");
		sic.add("plamt");
		sic.add("settleamount");
		sic.add("baseexrate");
		sic.add("baseplamt");
		sic.add("tradebill");
		// 组织tradebill字段
		sic.add("tradebill.protecttype");
		// 市场报价
		sic.add("tradebill.pricerule");
		sic.add("tradebill.deliveryway");
		sic.add("tradebill.pair");
		sic.add("tradebill.fxquote");
		sic.add("tradebill.tradedirect");
		sic.add("tradebill.currency");
		sic.add("tradebill.sellcurrency");
		sic.add("tradebill.adjustsettledate");
		sic.add("tradebill.tradetype");
		sic.add("tradebill.exchangerate");
		sic.add("tradebill.settlecurrency");
		sic.add("tradebill.premiumcurrency");
		sic.add("tradebill.premium");
		sic.add("tradebill.amount");
		sic.add("tradebill.reccurrency");
		sic.add("tradebill.rateswaptype");
		sic.add("tradebill.settledate");
		
		// 业务信息
		sic.add("bizrecordid");
		sic.add("operate");
		sic.add("bizdate");
		sic.add("basecurrency");
		sic.add("plcurrency");
		// 业务事项
		sic.add("bizamt1");
		sic.add("bizamt2");
		// PL算法
		sic.add("exratecalmtd");
		// 远期真实交割日
		sic.add("deliverydate"); 
		// 即期基准价
		sic.add("spotrate_dey");
		// 付款现金流
		sic.add("cashflow_pay");
		// 收款现金流
		sic.add("cashflow_rec");
		// 掉期支持
		sic.add("fxquotetype");
		sic.add("settlecurrency");
		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Only bills passing the PL-confirm check are collected here; the rest are neither
		// recalculated nor saved.
		List<DynamicObject> needUpdate = new ArrayList<>(dataEntities.length);
	    for (DynamicObject bill : dataEntities){
	    	if(PlHelper.isEnableCommonForPlConfirm(bill)){
	    		// The bill is queued before dispatch, so it is still saved even when its product
	    		// or operation matches no branch below.
	    		needUpdate.add(bill);
				DynamicObject productType = ((DynamicObject) bill.get("tradebill")).getDynamicObject("protecttype");
				// The product-type number is turned into an entity name. Names outside the listed
				// cases reach default and get no PL processing.
				String entityType =  ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
				switch (entityType){
					case "tm_forex":
						updateForex(bill);
						break;
					case "tm_forex_forward":
					case "tm_forex_swaps":
						updateForexFwd(bill);
						break;
					case "tm_forex_options":
						updateForexOption(bill);
						break;
					case "tm_structdeposit":
						updateStructDeposit(bill);
						break;
					case "tm_rateswap":
						updateRateSwap(bill);
						break;
					default:
						break;
				}
	    	}
	    }
	    // 放到循环外更新
	    if(needUpdate.size()>0) {
	    	// Bills are saved once in a batch after the loop, while each updater has already saved
	    	// its own PL document per bill.
	    	SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
	    }
	}


	// 即期外汇
	protected void updateForex(DynamicObject bill){
		String billStatus = bill.getString("billstatus");
		DynamicObject tradeBill = bill.getDynamicObject("tradebill");
		Date Da = bill.getDate("bizdate");
		String op = bill.getString("operate");
		// valueOf throws IllegalArgumentException when operate does not name a BizOperateEnum
		// constant, which stops the whole batch.
		BizOperateEnum opEnum = BizOperateEnum.valueOf(op);

		switch (opEnum){
			// 平仓
			case flat:
				// Only an audited bill has its rate and PL amount recalculated; the PL document
				// below is built and saved in either case.
				Boolean enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
				if (enable) {
					// 平仓金额用数据库中原始汇率计算，平仓PL金额换算用实时汇率(Rate)/远期报价
					BigDecimal exRate = getExRate(tradeBill, Da, tradeBill.getDate("settledate"), Boolean.TRUE);
					Long bizRecordId = bill.getLong("bizrecordid");
					DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "exrate",
							new QFilter[] { new QFilter("id", "=", bizRecordId) });
					// The original rate stored on the business record is the reference for the PL
					// amount, and the fresh market rate is the comparison.
					BigDecimal plAmt = PlHelper.calPlAmtWithPlCurrency(bill, tradeBill, exRate, bizRecord.getBigDecimal("exrate"));
					bill.set("execexrate", exRate);
					bill.set("plamt", plAmt);
				}
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				// 生成PL单据并保存
				DynamicObject plInfo = PlHelper.getPlInfoForPlConfirm(bill);
				SaveServiceHelper.save(new DynamicObject[]{plInfo});
				break;
			default:{
			}
		}
	
	}
	
	// 远期掉期外汇
	protected void updateForexFwd(DynamicObject bill){
		String billStatus = bill.getString("billstatus");
		DynamicObject tradeBill = bill.getDynamicObject("tradebill");
		Date Da = bill.getDate("bizdate");
		String deliveryWay = tradeBill.getString("deliveryway");
		String exrateCalMtd = bill.getString("exratecalmtd");
		String op = bill.getString("operate");
		
		BizOperateEnum opEnum = BizOperateEnum.valueOf(op);

		switch (opEnum){
			// 平仓 平近端 平远端
			case flat:
			case flat_n:
			case flat_f:{
				Boolean enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
				if(enable){
					Long bizRecordId = bill.getLong("bizrecordid");
					// The rate date is the record's enddate, or its bizdate when no end date is
					// set.
					DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "exrate,bizdate,enddate",new QFilter[]{new QFilter("id","=",bizRecordId)} );
					Date Dm = bizRecord.getDate("enddate");
					if (EmptyUtil.isEmpty(Dm)) {
						Dm = bizRecord.getDate("bizdate");
					}
					// 平仓金额用数据库中原始汇率计算，平仓PL金额换算用实时汇率(Rate)/远期报价
					BigDecimal exRate = getExRate(tradeBill, Da, Dm, !BusinessBillHelper.isSwapFar(op));
					BigDecimal plAmt = PlHelper.calAmt_PL(bill, tradeBill, exRate, bizRecord.getBigDecimal("exrate"));
					// 仅处理报价货币不是币种1的情况
					plAmt = PlHelper.dealPlAmt_PlCurrencyNotSrc(bill, tradeBill, plAmt);
					// 远端要取反
					if (BusinessBillHelper.isSwapFar(op)) {
						plAmt = plAmt.negate();
					}
					bill.set("execexrate", exRate);
					bill.set("plamt", plAmt);
				}
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			// 平近端(提前)、远端(提前)
			case expiredey:
			case expiredey_f:
			case expiredey_n:{
				Boolean enable;
				// Non-deliverable forwards need an audited bill, while deliverable ones are always
				// recalculated.
				if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
					// 已审核才执行
					enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
				} else {
					// 交割远期，直接执行
					enable = Boolean.TRUE;
				}
				if (enable) {
					// 平仓价的汇率取实时汇率 平仓金额用数据库中建议汇率计算 平仓PL金额换算用实时汇率(Rate)/远期报价
					BigDecimal exRate = getExRate(tradeBill, Da, null, BusinessBillHelper.isSwapFar(op));
					Long bizRecordId = bill.getLong("bizrecordid");
					DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "exrate" ,new QFilter[]{new QFilter("id","=",bizRecordId)});
					BigDecimal plAmt = PlHelper.calPlAmtWithPlCurrency(bill, tradeBill, exRate, bizRecord.getBigDecimal("exrate"));
					// 远端要取反
					if (BusinessBillHelper.isSwapFar(op)) {
						plAmt = plAmt.negate();
					}
					bill.set("execexrate", exRate);
					bill.set("plamt", plAmt);
				}
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			// 即期交割
			case bdelivery:
			case bdelivery_n:
			case bdelivery_f:{
				// 平仓PL金额换算用即期基准价
				if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
					Date Dm = bill.getDate("deliverydate");
					BigDecimal exRate = getExRate(tradeBill, Da, Dm, BusinessBillHelper.isSwapFar(op)); // 远期报价
					BigDecimal beforeExrate = bill.getBigDecimal("spotrate_dey");		// 即期基准价
					BigDecimal plAmt = PlHelper.calAmt_PL(bill, tradeBill, exRate, beforeExrate); 	
					DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
					DynamicObject plCurrencySrc = tradeBill.getDynamicObject("sellcurrency");
					// When the PL currency differs from the sell currency, the amount is converted
					// with the same rate. If fxquote is "USD/CNY" and the sell currency is USD,
					// 100 becomes 700 at 7. If the sell currency is CNY instead, 700 becomes 100
					// by dividing at scale 10, rounding half up.
					if (!EmptyUtil.isAnyoneEmpty(plCurrency, plCurrencySrc) && plCurrency.getLong("id") != plCurrencySrc.getLong("id")) {
						// An empty rate gives a zero PL amount instead of dividing by zero.
						if (EmptyUtil.isEmpty(exRate)) {
							plAmt = BigDecimal.ZERO;
						} else if (plCurrencySrc.getString("number").equals(tradeBill.getString("fxquote").split("/")[0])) {
							plAmt = plAmt.multiply(exRate);
						} else {
							plAmt = plAmt.divide(exRate,10,4);
						}
					}
					// 远端要取反
					if (BusinessBillHelper.isSwapFar(op)) {
						plAmt = plAmt.negate();
					}
					bill.set("execexrate", exRate);
					bill.set("plamt", plAmt);
				}
				// 建议汇率计算 平仓金额用数据库中建议汇率计算，平仓PL金额换算用实时汇率(Rate)/远期报价
				if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
					if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
						Long bizRecordId = bill.getLong("bizrecordid");
						DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "exrate,bizdate,enddate" ,new QFilter[]{new QFilter("id","=",bizRecordId)});
						Date Dm = bizRecord.getDate("enddate");
						if (EmptyUtil.isEmpty(Dm)) {
							Dm = bizRecord.getDate("bizdate");
						}
						BigDecimal exRate = getExRate(tradeBill, Da, Dm, !BusinessBillHelper.isSwapFar(op));
						// 平仓金额用数据库中原始汇率计算，平仓PL金额换算用实时汇率(Rate)/远期报价
						BigDecimal plAmt = PlHelper.calAmt_PL(bill, tradeBill, exRate, bizRecord.getBigDecimal("exrate"));
						plAmt = PlHelper.dealPlAmt_PlCurrencyNotSrc(bill, tradeBill, plAmt);
						// 远端要取反
						if (BusinessBillHelper.isSwapFar(op)) {
							plAmt = plAmt.negate();
						}
						bill.set("execexrate", exRate);
						bill.set("plamt", plAmt);
					}
				}
				
				// Here the PL document is saved whichever calculation method applies, even when
				// neither branch changed the amounts.
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			// 递延 远期递延 远期修改
			case defer:case defer_f:case defer_n:
			case maudate: case maudate_f: case maudate_n:{
				// 平仓金额用数据库中原始汇率计算，平仓PL金额换算用实时汇率(Rate)/远期报价
				if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
					if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
						Long bizRecordId = bill.getLong("bizrecordid");
						DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "exrate,bizdate,enddate" ,new QFilter[]{new QFilter("id","=",bizRecordId)} );
						Date Dm = bizRecord.getDate("enddate");
						if (EmptyUtil.isEmpty(Dm)) {
							Dm = bizRecord.getDate("bizdate");
						}

						BigDecimal exRate = getExRate(tradeBill, Da, Dm, !BusinessBillHelper.isSwapFar(op));
						BigDecimal plAmt = PlHelper.calAmt_PL(bill, tradeBill, exRate, bizRecord.getBigDecimal("exrate"));
						plAmt = PlHelper.dealPlAmt_PlCurrencyNotSrc(bill, tradeBill, plAmt);
						// 远端要取反
						if (BusinessBillHelper.isSwapFar(op)) {
							plAmt = plAmt.negate();
						}
						bill.set("execexrate", exRate);
						bill.set("plamt", plAmt);
					}
					PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
					SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				}
				break;
			}
			default:{
			}
		}
	}
	
	// 外汇期权
	protected void updateForexOption(DynamicObject bill){
		String billStatus = bill.getString("billstatus");
		DynamicObject tradeBill = bill.getDynamicObject("tradebill");
		Date Da = bill.getDate("bizdate");
		String op = bill.getString("operate");

		BizOperateEnum opEnum = BizOperateEnum.valueOf(op);

		switch (opEnum){
			// 平仓
			case flat:{
				// An option close-out keeps the amounts already on the bill and only records the
				// PL document.
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			// 行权
			case exercise:{
				// 非交割 已审核才执行
				Boolean enable = Boolean.TRUE;
				String deliveryWay = tradeBill.getString("deliveryway");
				if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
					enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
				} 
				if (enable) {
					// The rate is fetched for the bill's delivery date and stored before the
					// settlement and PL helpers run, because both receive the bill itself.
					BigDecimal exRate = getExRateOption(tradeBill, Da, bill.getDate("deliverydate"));
					bill.set("execexrate", exRate);
					BigDecimal settleAmt = BusinessBillHelper.calSettleAmount_ForexOptionForBusinessBill(tradeBill, bill);
					bill.set("settleamount", settleAmt);
					Map<String, Object> result =  PlHelper.calPlAmt_Ex_ForexOptionForBusinessBill(tradeBill, bill);
					// The helper's map keys are bill field names, so it decides which PL fields
					// are overwritten.
					for (Map.Entry<String, Object> e : result.entrySet()) {
						bill.set(e.getKey(), e.getValue());
					}
				}
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			// 放弃
			case giveup:{
				// Give-up uses the trade's adjusted settle date and runs without a status check.
				BigDecimal exRate = getExRateOption(tradeBill, Da, tradeBill.getDate("adjustsettledate"));
				Map<String, Object> result =  PlHelper.calPlAmt_GiveUp_ForexOptionForBusinessBill(tradeBill, bill);
				for (Map.Entry<String, Object> e : result.entrySet()) {
					bill.set(e.getKey(), e.getValue());
				}
				// execexrate is set after the map entries are copied, so it wins over any
				// execexrate the helper returned.
				bill.set("execexrate", exRate);
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			default:
		}
	}
	
	// 结构性存款
	protected void updateStructDeposit(DynamicObject bill){
		DynamicObject tradeBill = bill.getDynamicObject("tradebill");
		String op = bill.getString("operate");
		BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
		switch (opEnum){
			// 兑付
			case pay:{
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[]{PlHelper.getPlInfoForPlConfirm(bill)});
				break;
			}
			default:
		}
	}
		
	// 利率掉期
	protected void updateRateSwap(DynamicObject bill){
		DynamicObject tradeBill = bill.getDynamicObject("tradebill");
		String billStatus = bill.getString("billstatus");
		// 业务事项 支付利息/支付本金
		String op = bill.getString("operate");
		BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
		switch (opEnum){
			// 支付利息/支付本金
			case interestpay :
			case capitalpay : {
				// 掉期类型-利率
				String swapType = tradeBill.getString("rateswaptype");
				// A rate swap is recalculated only when audited; a currency swap below has no
				// status check.
				if (SwapTypeEnum.rate.getValue().equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
					BigDecimal plAmt = PlHelper.calPlAmt_Rate_RateSwapForBusinessBill(bill);
					bill.set("plamt", plAmt);
				}
				// 掉期类型-货币
				if (SwapTypeEnum.currency.getValue().equals(swapType)) {
					// A cash flow counts as present when its id is non-zero.
					Boolean isPay = EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay"));
					Boolean isRec = EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec"));
					DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
					// Only two cases are skipped: a pay-only flow whose PL currency equals the pay
					// currency, and a receive-only flow whose PL currency differs from it. A bill
					// with both flows, or neither, always passes when a PL currency is set.
					if (plCurrency != null && (!isPay || isRec || plCurrency.getLong("id") != tradeBill.getDynamicObject("currency").getLong("id"))
								&& (isPay || !isRec || plCurrency.getLong("id") == tradeBill.getDynamicObject("currency").getLong("id"))) {
						// 查找报价信息--取买价卖价 即期报价
						DynamicObject temp = QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime",
								new QFilter[] { new QFilter("id", "=", tradeBill.getDynamicObject("pricerule").getLong("id")) });
						Long fqId = temp.getLong("forexquote.id");
						DynamicObject payCurrency = tradeBill.getDynamicObject("currency");
						DynamicObject recCurrency = tradeBill.getDynamicObject("reccurrency");
						// The pair is pay currency over receive currency, for example "USD/CNY".
						String pair = payCurrency.getString("number") + "/" + recCurrency.getString("number");
						// 执行日
						Date bizdate = bill.getDate("bizdate");
						// No rate date is given, so the quote is taken for the execution date
						// alone.
						ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(fqId, pair, bizdate, null);
						BigDecimal rate;
						// If the PL currency is the base of the returned quote, the sell price is
						// used; otherwise the buy price. A missing quote yields a zero rate.
						if (fqInfo == null) {
							rate = BigDecimal.ZERO;
						} else if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
							rate = fqInfo.getSellPrice();
						} else {
							rate = fqInfo.getBuyPrice();
						}
						bill.set("execexrate", rate);
						BigDecimal plAmt = PlHelper.calPlAmt_Currency_RateSwapForBusinessBill(bill);
						bill.set("plamt", plAmt);
					}
				}
				// The PL document is saved for every interest or principal payment, whether or not
				// the amounts were recalculated.
				PlHelper.setBaseInfo_PlForBizUpdate(bill, tradeBill);
				SaveServiceHelper.save(new DynamicObject[] { PlHelper.getPlInfoForPlConfirm(bill) });
				break;
			}
			default:
		}
	}


	/**
	 * 获取报价信息(含当日汇率)
	 * @param tradebill 交易单
	 * @param issueTime 报价时间
	 * @param Dm 汇率日期
	 */
	public ForexQuoteInfo getForexQuoteInfo(DynamicObject tradebill,Date issueTime,Date Dm) {
		// The trade's price rule is loaded to reach its forex quote id. The quote is then
		// requested for the trade's fxquote at issueTime, with Dm as the rate date, which may be
		// null.
		DynamicObject priceRule = TmcDataServiceHelper.loadSingle(tradebill.getDynamicObject("pricerule").getLong("id"),"md_pricerule","forexquote.issuetime");
		Long fqId =  priceRule.getDynamicObject("forexquote").getLong("id");
		String fxQuote = tradebill.getString("fxquote");
		// 查找报价信息--取买价卖价
		return MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(fqId, fxQuote, issueTime, Dm);
	}

	/**
	 * 获取业务数据(含当日汇率)
	 * @param tradebill 交易单
	 * @param issueTime 报价时间
	 * @param Dm 汇率日期
	 * @param isSameDirBuy true--取与交易方向同样的买卖方向 false--取与交易方向相反的买卖方向
	 */
	public BigDecimal getExRate(DynamicObject tradebill,Date issueTime,Date Dm,boolean isSameDirBuy) {
		ForexQuoteInfo info = getForexQuoteInfo(tradebill, issueTime, Dm);
		// A missing quote yields zero, which callers store as the execution rate.
		if (info == null) {
			return BigDecimal.ZERO;
		}
		String fxQuote = tradebill.getString("fxquote");
		String pair = tradebill.getString("pair");
		String dir = tradebill.getString("tradedirect");
		// 与交易方向相同
		if (isSameDirBuy) {
			// Because && binds before ||, the buy price is chosen for a buy quoted in its own pair
			// or a sell quoted in the reversed pair. For example, a sell on pair "CNY/USD" against
			// fxquote "USD/CNY" takes the buy price, and a buy on that reversed pair takes the
			// sell price.
			if (dir.equals(TradeDirectionEnum.buy.getValue()) && pair.equals(fxQuote) ||
				dir.equals(TradeDirectionEnum.sell.getValue()) && !pair.equals(fxQuote)) {
				return info.getBuyPrice();
			} else {
				return info.getSellPrice();
			}
		} else {
			// 与交易方向相反
			if (dir.equals(TradeDirectionEnum.buy.getValue()) && pair.equals(fxQuote) ||
				dir.equals(TradeDirectionEnum.sell.getValue()) && !pair.equals(fxQuote)) {
				return info.getSellPrice();
			} else {
				return info.getBuyPrice();
			}
		}
	}

	/**
	 * 获取业务数据(含当日汇率)
	 * @param tradebill 交易单
	 * @param issueTime 报价时间
	 * @param Dm 汇率日期
	 */
	public BigDecimal getExRateOption(DynamicObject tradebill,Date issueTime,Date Dm) {
		ForexQuoteInfo info = getForexQuoteInfo(tradebill, issueTime, Dm);
		// A missing quote gives a zero rate before any direction logic runs.
		if(EmptyUtil.isEmpty(info)) {
			return BigDecimal.ZERO;
		}
		String fxQuote = tradebill.getString("fxquote");
		String pair = tradebill.getString("pair");
		String dir = tradebill.getString("tradedirect");
		String tradeType = tradebill.getString("tradetype");

		BigDecimal sellPrice = BigDecimal.ZERO;
		BigDecimal buyPrice = BigDecimal.ZERO;
		if (info != null) {
			sellPrice = info.getSellPrice();
			buyPrice = info.getBuyPrice();
		}

		//当交易报价与期权报价相同时，取期权报价的买价卖价
		if (pair.equals(fxQuote)) {
			return ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType) ? sellPrice : buyPrice;
		}
		//当交易报价与期权报价相反时，取期权报价的卖价买价
		else {
			return ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType) ? sellPrice : buyPrice;
		}
	}

}
