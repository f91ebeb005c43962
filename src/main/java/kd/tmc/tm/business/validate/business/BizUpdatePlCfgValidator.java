/*
 * Checks, before a lifecycle bill's profit-and-loss data is updated, that the forex market quotes
 * its later calculations look up exist for the bill's business date. validate runs only for bills
 * where PlHelper.isEnableCommonForPlConfirm returns true. It maps the trade bill's product type to
 * an entity name and dispatches to a per-product method. That method uses the bill's operate
 * value, status, delivery way or rate method to decide whether to look up the trade bill's own
 * quote pair, and then looks up the base-currency/P&L-currency pair. The lookup results are
 * discarded, so a check fails only through an exception, which validate turns into an error
 * message on that bill.
 */
package kd.tmc.tm.business.validate.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.PlHelper;

public class BizUpdatePlCfgValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The methods below read fields from this list, and the dotted names pull fields of the
        // referenced trade bill; the initial capacity of 40 matches the 40 entries added.
        List<String> selector = new ArrayList<>(40);
        selector.add("billstatus");
        selector.add("isplconfirm");
        selector.add("execexrate");
        selector.add("plamt");
        selector.add("settleamount");
        selector.add("baseexrate");// 汇率
        selector.add("baseplamt");
        selector.add("tradebill");
        selector.add("tradebill.protecttype");
        selector.add("tradebill.pricerule");
        selector.add("tradebill.deliveryway");
        selector.add("tradebill.pair");
        selector.add("tradebill.fxquote");
        selector.add("tradebill.tradedirect");
        selector.add("tradebill.currency");
        selector.add("tradebill.sellcurrency");
        selector.add("tradebill.adjustsettledate");
        selector.add("tradebill.tradetype");
        selector.add("tradebill.exchangerate");
        selector.add("tradebill.settlecurrency");
        selector.add("tradebill.premiumcurrency");
        selector.add("tradebill.premium");
        selector.add("tradebill.amount");
        selector.add("tradebill.reccurrency");
        selector.add("tradebill.rateswaptype");
        selector.add("tradebill.settledate");
        selector.add("bizrecordid");
        selector.add("operate");
        selector.add("bizdate");
        selector.add("basecurrency");
        selector.add("plcurrency");
        selector.add("bizamt1");
        selector.add("bizamt2");
        selector.add("exratecalmtd");
        selector.add("deliverydate");// 行权日期
        selector.add("spotrate_dey");// 当期即期参考汇率
        selector.add("cashflow_pay");// 利率互换-付款现金流
        selector.add("cashflow_rec");// 利率互换-收款现金流
        selector.add("fxquotetype");
        selector.add("settlecurrency");
        return selector;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 参数没开启，则先不校验
            if (PlHelper.isEnableCommonForPlConfirm(bill)){
                // The trade bill and its product type are dereferenced without null checks, so
                // both must be filled before this validator runs.
                DynamicObject productType = bill.getDynamicObject("tradebill").getDynamicObject("protecttype");
                // The product number is mapped to an entity name, and only the names in the switch
                // below get quote checks; for example a swap ("tm_forex_swaps") shares the forward
                // rules.
                String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
                try {
                    switch (entityType) {
                        case "tm_forex":
                            validateForex(bill);
                            break;
                        case "tm_forex_forward":
                        case "tm_forex_swaps":
                            validateForexFwd(bill);
                            break;
                        case "tm_forex_options":
                            validateForexOption(bill);
                            break;
                        case "tm_structdeposit":
                            validateStructDeposit(bill);
                            break;
                        case "tm_rateswap":
                            validateRateSwap(bill);
                            break;
                        // Any other product entity passes without a quote check.
                        default:
                            break;
                    }
                }catch (Exception e){
                    addErrorMessage(dataEntity, e.getMessage());
                }
            }
        }
    }

    /**
     * 外汇即期
     * @param bill
     */
    protected void validateForex(DynamicObject bill){
        String billStatus = bill.getString("billstatus");
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        Date bizdate = bill.getDate("bizdate");
        String op = bill.getString("operate");
        // valueOf throws for an unknown operate name; validate catches that exception and reports
        // it as an error.
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case flat:// 平仓 审核状态下校验交易单报价
                if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                    // The business date is passed as the quote issue time, and null is passed as
                    // the delivery date.
                    validateForexQuote(tradeBill, bizdate, null);
                }
                // The base/P&L pair is checked for a close-out whatever the bill status.
                validateBasePlForexQuote(bill, tradeBill);
                break;
            default:
                break;
        }
    }

    /**
     * 外汇远期、外汇掉期校验
     */
    protected void validateForexFwd(DynamicObject bill){
        String billStatus = bill.getString("billstatus");
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        Date bizdate = bill.getDate("bizdate");
        String deliveryWay = tradeBill.getString("deliveryway");
        String exrateCalMtd = bill.getString("exratecalmtd");
        String op = bill.getString("operate");
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case flat:
            case flat_n:
            case flat_f:
                // 平仓 审核状态下校验交易单报价
                if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                    validateForexQuote(tradeBill, bizdate, null);
                }
                validateBasePlForexQuote(bill, tradeBill);
                break;
            case expiredey: // 到期交割
            case expiredey_n:
            case expiredey_f:
                // Deliverable trades have the trade quote checked in any status. Non-deliverable
                // trades have it checked only once the bill is audited.
                Boolean enable = Boolean.TRUE;
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    // 不可交收，仅审核状态下校验交易单报价
                    enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }
                if (enable){
                    validateForexQuote(tradeBill, bizdate, null);
                }
                validateBasePlForexQuote(bill, tradeBill);
                break;
            case bdelivery:// 提前交割
            case bdelivery_n:
            case bdelivery_f:
                // A bill using SrcMinusFwdPips has the trade quote checked in any status. A bill
                // using Rate has it checked only when audited. Any other method skips the trade
                // quote but still gets the base/P&L check.
                if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)){
                    // 在原汇率基础上减掉远汇差价
                    validateForexQuote(tradeBill, bizdate, null);
                }
                if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd) && TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                    validateForexQuote(tradeBill, bizdate, null);
                }
                validateBasePlForexQuote(bill, tradeBill);
                break;
            case defer:// 展期
            case maudate:// 到期业务（调整业务日期）
            case defer_f:
            case defer_n:
            case maudate_f:
            case maudate_n:
                // For rollovers and maturity-date changes, both checks run only for
                // RatePlusFwdPips. Any other rate method leaves the bill unchecked.
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)){
                    // 在原汇率基础上加上远汇差价（点）
                    if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                        validateForexQuote(tradeBill, bizdate, null);
                    }
                    validateBasePlForexQuote(bill, tradeBill);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 外汇期权
     */
    protected void validateForexOption(DynamicObject bill){
        String billStatus = bill.getString("billstatus");
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        Date bizdate = bill.getDate("bizdate");
        String op = bill.getString("operate");
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            // An option close-out checks only the base/P&L pair, never the trade quote.
            case flat:
                validateBasePlForexQuote(bill, tradeBill);
                break;
            case exercise: // 行权
                Boolean enable = Boolean.TRUE;
                String deliveryWay = tradeBill.getString("deliveryway");
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    // 不可交收，仅审核状态下校验交易单报价
                    enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }
                if (enable){
                    // Exercise looks the quote up against the bill's own exercise date as the
                    // delivery date.
                    validateForexQuote(tradeBill, bizdate, bill.getDate("deliverydate"));
                }
                validateBasePlForexQuote(bill, tradeBill);
                break;
            case giveup: // 放弃
                // Giving up an option checks the trade quote in any status, using the trade bill's
                // adjusted settle date as the delivery date.
                validateForexQuote(tradeBill, bizdate, tradeBill.getDate("adjustsettledate"));
                validateBasePlForexQuote(bill, tradeBill);
                break;
            default:
                break;
        }
    }

    /**
     * 结构性存款
     */
    protected void validateStructDeposit(DynamicObject bill){
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        String op = bill.getString("operate");
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            // For structured deposits only the pay operation is checked, and only for the base/P&L
            // pair.
            case pay:
                validateBasePlForexQuote(bill, tradeBill);
                break;
            default:
                break;
        }
    }

    /**
     * 利率互换
     * @param bill
     */
    protected void validateRateSwap(DynamicObject bill){
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        String op = bill.getString("operate");
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case interestpay:
            case capitalpay: {
                String swapType = tradeBill.getString("rateswaptype");
                // Only currency swaps get the pay/receive pair check; other swap types go straight
                // to the base/P&L check.
                if (SwapTypeEnum.currency.getValue().equals(swapType) ) {
                    Boolean isPay = EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay"));
                    Boolean isRec = EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec"));
                    DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
                    // The pair lookup is skipped in two cases. One is when only the pay cash flow
                    // is non-empty and the P&L currency equals the trade's pay currency. The other
                    // is when only the receive cash flow is non-empty and the P&L currency differs
                    // from the pay currency. If both or neither cash flow is set, the lookup runs
                    // whenever a P&L currency exists.
                    if (plCurrency != null && (!isPay || isRec
                            || plCurrency.getLong("id") != tradeBill.getDynamicObject("currency").getLong("id"))
                            && (isPay || !isRec
                            || plCurrency.getLong("id") == tradeBill.getDynamicObject("currency").getLong("id")))  {
                        // Reads the price rule's forex quote id by the trade bill's price rule id.
                        DynamicObject temp = QueryServiceHelper.queryOne("md_pricerule",
                                "forexquote.id,forexquote.issuetime",
                                new QFilter[] { new QFilter("id", "=", tradeBill.getDynamicObject("pricerule").getLong("id")) });
                        Long fqId = temp.getLong("forexquote.id");
                        // 交易单 付款币种/收款币种
                        DynamicObject payCurrency = tradeBill.getDynamicObject("currency");
                        DynamicObject recCurrency = tradeBill.getDynamicObject("reccurrency");
                        // The pair is ordered pay/receive, for example "USD/CNY" for paying USD
                        // and receiving CNY.
                        String pair = payCurrency.getString("number") + "/" + recCurrency.getString("number");
                        Date bizdate = bill.getDate("bizdate");
                        MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(fqId, pair, bizdate, null);
                    }
                }
                // This runs for every interest or capital payment, whatever the swap type.
                validateBasePlForexQuote(bill, tradeBill);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 校验交易单报价
     * @param tradebill
     * @param issueTime
     * @param deliveryDate
     */
    public void validateForexQuote(DynamicObject tradebill, Date issueTime, Date deliveryDate){
        // Only the forex quote reference of the trade bill's price rule is loaded; its id selects
        // the quote source.
        DynamicObject priceRule = TmcDataServiceHelper.loadSingle(tradebill.getDynamicObject("pricerule").getLong("id"),
                "md_pricerule", "forexquote.issuetime");
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = tradebill.getString("fxquote");
        // Callers pass the bill's business date as issueTime. deliveryDate is null except for
        // option exercise and give-up.
        MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(fqId, fxQuote, issueTime, deliveryDate);
    }

    /**
     * 校验业务单本币及确认损益币种 的 市场报价
     * @param bill
     * @param tradeBill
     */
    public static void validateBasePlForexQuote(DynamicObject bill,DynamicObject tradeBill){
        DynamicObject localCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        // If either currency is empty, no quote is looked up.
        if (EmptyUtil.isNoEmpty(localCurrency) && EmptyUtil.isNoEmpty(plCurrency)){
            // When the P&L currency is the base currency, no conversion is needed and the lookup
            // is skipped.
            if (plCurrency.getLong("id") != localCurrency.getLong("id")){
                DynamicObject priceRule = TmcDataServiceHelper.loadSingle(tradeBill.getDynamicObject("pricerule").getLong("id"),
                        "md_pricerule", "forexquote.issuetime");
                Date bizdate = bill.getDate("bizdate");
                // The pair is ordered base/P&L, for example "CNY/USD" for a CNY base currency and
                // a USD P&L currency.
                String pair = localCurrency.getString("number") + "/" + plCurrency.getString("number");
                DynamicObject forexQuote = priceRule.getDynamicObject("forexquote");
                MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(forexQuote.getLong("id"), pair, bizdate, null);
            }
        }
    }
}
