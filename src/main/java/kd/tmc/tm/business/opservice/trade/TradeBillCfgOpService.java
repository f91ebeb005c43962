/*
 * Confirms trade bills: the handler wrapper does the main work in process, and afterProcess adds
 * automatic delivery for forex spot trades. For each spot trade that settles the same day, when
 * the org's TM parameter allows it, autoDelivery pushes the trade into a business operation bill
 * through a fixed conversion rule. It then fills that bill from the trade's earliest business
 * record, optionally computes the exchange gain or loss in local currency, and runs save, submit
 * and audit on it. The finished bill may then be settled, depending on a second org parameter.
 * getSelector lists the trade fields that the handlers and this delivery path read.
 */
package kd.tmc.tm.business.opservice.trade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.opservice.trade.cfg.TradeBillCfgHandlerWrapper;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.PlHelper;

public class TradeBillCfgOpService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(TradeBillCfgOpService.class);
	/**
	 * Delegate that carries out the confirmation in process; each op service instance holds its
	 * own wrapper.
	 */
	private TradeBillCfgHandlerWrapper handlerWrapper = new TradeBillCfgHandlerWrapper();
	
	@Override
	public List<String> getSelector() {
		// Extends the base field list so these trade properties are available to the handlers and
		// to afterProcess; some names, such as forwrate, currency and tradetype, are added more
		// than once.
		List<String> sic = super.getSelector();
        sic.add("org");
        sic.add("bizdate");
        sic.add("protecttype");
        sic.add("settledate");
        sic.add("sellcurrency");
        sic.add("deliveryway");
        sic.add("settlecurrency");
        sic.add("pair");
        // Dotted names load sub-properties of the pricing rule reference rather than the whole
        // rule.
        sic.add("pricerule.forexquote");
        sic.add("pricerule.yield");
        sic.add("isdaterange");
        sic.add("adjsettledate_start");
        sic.add("adjsettledate_end");
        sic.add("adjustsettledate");
        sic.add("fxquote");
        sic.add("tradedirect");
        sic.add("workcalendar");
        sic.add("settledelay");
        sic.add("spotrate");
        sic.add("amount");
        sic.add("currency");
        //远期
        sic.add("forwrate");
        sic.add("bizrestamt");
        sic.add("forwrate");
        sic.add("adjustsettledate");
        sic.add("adjustsettledate_far");
        sic.add("farbizrestamt");

        sic.add("exchangerate");
        sic.add("deliveryway");
        sic.add("settlecurrency");
        sic.add("tradedirect");
        sic.add("tradetype");
        sic.add("tradetype");
        sic.add("premiumcurrency");
        sic.add("premium");
        sic.add("swaptype");
        sic.add("enddate");
        sic.add("reccurrency");
        sic.add("rateswaptype");
        sic.add("currency");
        sic.add("buysettledate");
        sic.add("plamt");
        sic.add("baseplamt");
        sic.add("plcurrency");
        sic.add("intdate");
        sic.add("basis");
        sic.add("zoneobsdate");
        sic.add("intdate");
        //利率互换
        sic.add("ratetype");
        sic.add("firstfixedrate");
        sic.add("bizop");
        //利率互换
        sic.add("recratetype");
        sic.add("recfirstfixedrate");
        sic.add("recbizop");
        //债券回购
        sic.add("initpriextype");
        sic.add("adjustedenddate");
        sic.add("basecurrency");
        sic.add("market");
        sic.add("contractrate");        
        //生命周期服务
        sic.add("lifecycle");
        sic.add("lifecycle.seq");
        sic.add("swapdir_entry");
        sic.add("isdaterange_entry");
        sic.add("currency_entry");
        sic.add("amount_entry");
        sic.add("rate_entry");
        sic.add("startdate_entry");
        sic.add("enddate_entry");
        sic.add("adjdeliverydate_entry");
        sic.add("currency");
        sic.add("amount");
        sic.add("sellamount");
        sic.add("optiontype");
        sic.add("buyamount_far");
        sic.add("sellamount_far");
        sic.add("recamount");
        sic.add("payrule"); //付款规则
        sic.add("voucher_pl");//汇损
        sic.add("voucherpl");
        sic.add("buy_currency");
        sic.add("buy_amount");
        sic.add("sell_currency");
        sic.add("sell_amount");
        sic.add("far_buy_currency");
        sic.add("far_buy_amount");
        sic.add("far_sell_currency");
        sic.add("far_sell_amount");

        return sic;
	}
	
	public void process(DynamicObject[] dataEntities) throws KDException {
		// All confirmation logic for the batch runs inside the wrapper; this class only adds the
		// forex spot delivery afterwards.
		handlerWrapper.process(dataEntities);
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The product gate reads only the first bill, so the whole batch is either handled as
        // forex spot or skipped.
        DynamicObject protectType = dataEntities[0].getDynamicObject("protecttype");
        String protectNumber = protectType.getString("number");
        // 仅处理外汇即期产品
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(protectNumber)) {
            return;
        }
        for (DynamicObject tradeBill : dataEntities) {
            // Only trades with a settlement delay of 0 are delivered here; trades that settle
            // later are left for other processing.
            if (0 == tradeBill.getInt("settledelay")) {
                // The parameter is read per bill from that bill's org, so bills of different orgs
                // in one batch can behave differently.
                boolean forexSpotAutoDelivery = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "forexspotautodelivery");
                // 启用自动交割
                if(forexSpotAutoDelivery) {
                    DynamicObject bizBill = autoDelivery(tradeBill);
                    // 业务操作单据自动结算
                    boolean bizBillAutoSettel = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "bizbillautosettle");
                    if (bizBillAutoSettel) {
                        // Settlement runs on the bill returned by autoDelivery, which by then has
                        // already been saved, submitted and audited.
                        TmcOperateServiceHelper.execOperate("settle", "tm_businessbill", new DynamicObject[]{bizBill}, OperateOption.create());
                    }
                }
            }
        }
	}

    /**
     * 外汇即期按照交易方向自动交割
     * @param tradeBill 外汇交易即期单据
     * @return 外汇交易业务操作单
     */
    private DynamicObject autoDelivery(DynamicObject tradeBill){
        // 外汇即期产生的操作单自动提交审核
        String ConvertRuleId = "1010928675316958208";
        // One source row, the trade's primary key, is pushed from tm_forex to tm_businessbill
        // using the fixed rule id.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("tm_forex");
        args.setTargetEntityNumber("tm_businessbill");
        List<ListSelectedRow> selectedRows = new ArrayList<>(1);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(tradeBill.getPkValue());
        selectedRows.add(row);
        args.setSelectedRows(selectedRows);
        args.setRuleId(ConvertRuleId);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // 转换成功， 提交审核。
        if(result.isSuccess()) {
            logger.info("外汇即期【{}】推到期交割操作单成功", tradeBill.get("billno"));

            // Referenced base data in the generated bill is resolved through loadRefence while the
            // target objects are built.
            IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
            MainEntityType mainType =  MetadataServiceHelper.getDataEntityType("tm_businessbill");
            List<DynamicObject> bizBills = result.loadTargetDataObjects(refDataProvider, mainType);
            // Only one row is pushed, and only the first generated bill is used.
            DynamicObject bizBill = bizBills.get(0);

            // The bill is marked as an expiry delivery operation and takes the trade's product
            // type.
            bizBill.set("billtype_id", BizBillTypeEnum.c_expiredey.getId());
            bizBill.set("operate", BizOperateEnum.expiredey.getValue());
            bizBill.set("protecttype", tradeBill.get("protecttype"));

            QFilter filter = new QFilter("tradebillid", "=", tradeBill.getLong("id"));
            // The records are sorted by createtime, so bizRecords[0] is the earliest record of
            // this trade. With no record, the index access throws ArrayIndexOutOfBoundsException.
            DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", "id,bizdate,enddate,exrate,restamt,currency,desc,createtime,srcbizbill", new QFilter[]{filter}, "createtime");
            DynamicObject oneRecord = bizRecords[0];

            bizBill.set("bizrecordid", oneRecord.get("id"));
            bizBill.set("restamt_src", oneRecord.get("restamt")); // 出帐余额
            bizBill.set("exrate_src", oneRecord.get("exrate")); // 原出帐汇率
            bizBill.set("date_src", oneRecord.get("bizdate")); // 交易日
            bizBill.set("enddate_src", oneRecord.get("enddate")); //到期日
            bizBill.set("bizdate_src", tradeBill.get("bizdate")); //单据交易日期

            // The rest amount and rate are read back from the bill, so they are exactly the values
            // just copied from the record.
            BigDecimal restAmt = bizBill.getBigDecimal("restamt_src");
            BigDecimal exRate = bizBill.getBigDecimal("exrate_src");

            String pair = tradeBill.getString("pair");
            String fxQuote = tradeBill.getString("fxquote");
            BigDecimal bizAmt2;
            // When pair equals fxquote, the rest amount is multiplied by the rate, e.g. 1000 × 7.1
            // = 7100. Otherwise it is divided at scale 10 with rounding mode 4 (half up), e.g.
            // 7100 ÷ 7.1 = 1000.0000000000. An empty rate gives zero instead of a division.
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{pair,fxQuote}) && pair.equals(fxQuote)) {
                bizAmt2 = restAmt.multiply(exRate);
            } else {
                if (EmptyUtil.isEmpty(exRate)) {
                    bizAmt2 = BigDecimal.ZERO;
                } else {
                    bizAmt2 = restAmt.divide(exRate, 10, 4);
                }
            }

            // bizamt1 carries the rest amount and bizamt2 the counter amount. The rest amounts are
            // zeroed because the whole balance is delivered.
            bizBill.set("bizamt1", restAmt);
            bizBill.set("bizamt2", bizAmt2);
            // 期末余额设置为零
            bizBill.set("restamt1", BigDecimal.ZERO);
            bizBill.set("restamt2", BigDecimal.ZERO);
            //交易日期 、交割日期
            Date deliveryDate = tradeBill.getDate("settledate");
            bizBill.set("bizdate", deliveryDate);
            bizBill.set("deliverydate", deliveryDate);


            DynamicObject buyCurrency;
            DynamicObject sellCurrency;

            String dir = tradeBill.getString("tradedirect");

            // A buy trade receives its currency and pays sellcurrency; any other direction swaps
            // the two.
            if (TradeDirectionEnum.buy.getValue().equals(dir)) {
                buyCurrency = tradeBill.getDynamicObject("currency");
                sellCurrency = tradeBill.getDynamicObject("sellcurrency");
            } else {
                buyCurrency = tradeBill.getDynamicObject("sellcurrency");
                sellCurrency = tradeBill.getDynamicObject("currency");
            }
            bizBill.set("reccurrency", buyCurrency);
            bizBill.set("paycurrency", sellCurrency);
            bizBill.set("fq", tradeBill.getString("fxquote"));//设置fxquote字段

            // The org's accounting info supplies the local base currency. Without a
            // baseCurrencyID, the delivery stops with a business exception.
            Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(tradeBill.getDynamicObject("org").getLong("id"));
            // 业务操作单 双边  本位币 都需要有
            Long localCurrencyId = (Long)map.get("baseCurrencyID");
            if (EmptyUtil.isEmpty(localCurrencyId)) {
                throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
            } else {
                DynamicObject localCurrency = TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
                bizBill.set("basecurrency", localCurrency);

                // 需要展示汇损面板时，按定价规则计算汇损
                if (PlHelper.isShowVoucherPlPanel(tradeBill, localCurrency.getLong("id"))) {
                    if (tradeBill.getDynamicObject("pricerule") == null) {
                        throw new KDBizException(ResManager.loadKDString("交易%s未设置定价规则，请检查。", "BizBillEdit_3", "tmc-tm-formplugin", new Object[]{tradeBill.getString("billno")}));
                    }
                    DynamicObject priceRule = QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime", new QFilter[]{new QFilter("id", "=", tradeBill.getDynamicObject("pricerule").getLong("id"))});

                    bizBill.set("show_voucher_pl_panel",true);
                    setVoucherPl_bizBill(tradeBill,priceRule,localCurrency,bizBill);
                }
            }

            // 拉起WF
            OperateOption saveOp = OperateOption.create();
            saveOp.setVariableValue("WF", "TRUE");
            TmcOperateServiceHelper.execOperate("save", "tm_businessbill", new DynamicObject[]{bizBill}, saveOp);

            OperateOption submitOp = OperateOption.create();
            submitOp.setVariableValue("WF", "TRUE");
            TmcOperateServiceHelper.execOperate("submit", "tm_businessbill", new DynamicObject[]{bizBill}, submitOp);

            OperateOption auditOp = OperateOption.create();
            auditOp.setVariableValue("WF", "TRUE");
            TmcOperateServiceHelper.execOperate("audit", "tm_businessbill", new DynamicObject[]{bizBill}, auditOp);

            return bizBill;
        }
        // On a failed push, the error text comes from the result message first, then from the
        // first bill report, and finally a generic message naming the trade's billno.
        if (EmptyUtil.isNoEmpty(result.getMessage())) {
            throw new KDBizException(result.getMessage());
        }
        if (EmptyUtil.isNoEmpty(result.getBillReports())) {
            throw new KDBizException(((SourceBillReport) result.getBillReports().get(0)).toString());
        }
        throw new KDBizException(ResManager.loadKDString("%s生成到期交割操作单时发生异常。",
                "TradeBillCfgOpService_5", "tmc-tm-business", new Object[]{tradeBill.getString("billno")}));
    }

    /**
     * Computes the exchange gain or loss of the delivery in local currency. It values the bought
     * and sold amounts with the pricing rule's forex quotes on the bill date, stores both quotes
     * and rates on the bill, and sets voucher_pl to the difference.
     */
    private void setVoucherPl_bizBill(DynamicObject tradeBill,DynamicObject priceRule,DynamicObject localCurrency,DynamicObject bizBill) {

        BigDecimal buyAmt,sellAmt;
        DynamicObject buyCurrency,sellCurrency;
        // The direction is compared with the literal "buy". The amount mapping mirrors the receive
        // and pay currencies chosen in autoDelivery.
        if("buy".equals(tradeBill.getString("tradedirect"))) {
            // 交易方向为买入时，买入金额等于 （业务)操作单-  收入金额,卖出金额 等于业务单支出金额。
            buyAmt = bizBill.getBigDecimal("bizamt1");
            sellAmt = bizBill.getBigDecimal("bizamt2");
            // 买入币种
            buyCurrency = tradeBill.getDynamicObject("currency");
            // 卖出币种
            sellCurrency = tradeBill.getDynamicObject("sellcurrency");
        }else {
            // 交易方向为卖出时，买入金额等于 （业务)操作单-  支出金额,卖出金额 等于业务单收入金额。
            buyAmt = bizBill.getBigDecimal("bizamt2");
            sellAmt = bizBill.getBigDecimal("bizamt1");
            // 买入币种
            buyCurrency = tradeBill.getDynamicObject("sellcurrency");
            // 卖出币种
            sellCurrency = tradeBill.getDynamicObject("currency");
        }


        // 根据币种精度，设置买卖金额精度，四舍五入
        int buyAmtPrecision = buyCurrency.getInt("amtprecision");
        // Amounts are rounded half up to each currency's precision, e.g. 1000.005 with precision 2
        // becomes 1000.01.
        buyAmt = buyAmt.setScale(buyAmtPrecision, BigDecimal.ROUND_HALF_UP);
        int sellAmtPrecision = sellCurrency.getInt("amtprecision");
        sellAmt = sellAmt.setScale(sellAmtPrecision, BigDecimal.ROUND_HALF_UP);

        // 买入币种number
        String buyCurrencyNumber = buyCurrency.getString("number");
        // 卖出币种number
        String sellCurrencyNumber = sellCurrency.getString("number");


        BigDecimal buyExRate,sellExRate,buyExAmt,sellExAmt;
        Date bizDate = bizBill.getDate("bizdate");
        // 获取 外汇牌价信息。 关联外汇牌价。
        ForexQuoteInfo buyCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"),
                buyCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        String buyCurFxQuote = buyCurFqInfo.getFxquote();

        // If the buy currency is the base of the returned quote, the amount is multiplied by the
        // buy price, e.g. 100 USD × 7.1 = 710 local. Otherwise it is divided by the sell price at
        // scale 10 half up, e.g. 2000 JPY under CNY/JPY at 20 gives 100 CNY.
        if(buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
            // 基准币，按照买价
            buyExRate = buyCurFqInfo.getBuyPrice();
            buyExAmt = buyAmt.multiply(buyExRate);
        }else {
            // 标价币，按照实际汇率的倒数
            buyExRate = buyCurFqInfo.getSellPrice();
            buyExAmt = buyAmt.divide(buyExRate,10,4);
        }

        // The sell side is valued the same way against its own "sell currency/local currency"
        // quote.
        ForexQuoteInfo sellCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"),
                sellCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        String sellCurFxQuote = sellCurFqInfo.getFxquote();
        if(sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
            // 基准币，按照买价
            sellExRate = sellCurFqInfo.getBuyPrice();
            sellExAmt = sellAmt.multiply(sellExRate);
        }else {
            // 标价币，按照实际汇率的倒数
            sellExRate = sellCurFqInfo.getSellPrice();
            sellExAmt = sellAmt.divide(sellExRate,10,4);
        }

        bizBill.set("buy_local_fq",buyCurFxQuote);
        bizBill.set("buy_local_exrate",buyExRate);
        bizBill.set("sell_local_fq",sellCurFxQuote);
        bizBill.set("sell_local_exrate",sellExRate);
        // Gain or loss is the bought local value minus the sold local value, e.g. 710 − 700 = 10.
        // A negative result is a loss.
        BigDecimal plAmt = buyExAmt.subtract(sellExAmt);
        bizBill.set("voucher_pl",plAmt);
    }
}
