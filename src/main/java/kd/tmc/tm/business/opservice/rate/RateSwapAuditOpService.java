/*
 * Fills in settlement and profit-and-loss fields on each interest rate swap bill during audit.
 * process passes every bill to setplinfo, which first copies the start date and receipt currency.
 * Only for a currency swap whose initial principal is actually exchanged, it then looks up the
 * spot rate and computes the PL amount and its base-currency value. Last, it either computes or
 * clears the book exchange PL. The steps share state only through bill fields: setSpotRate writes
 * fxquote and spotrate, which setPlAmt then reads, and plcurrency must be set before both.
 */
package kd.tmc.tm.business.opservice.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class RateSwapAuditOpService  extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the base selector with the fields the audit steps below read or write.
        List<String> selector = super.getSelector();
        selector.add("basecurrency");
        selector.add("plcurrency");
        selector.add("startdate");
        selector.add("currency");
        selector.add("reccurrency");
        selector.add("pricerule");
        selector.add("initpriextype");
        selector.add("reclocalfq");
        selector.add("reclocalexrate");
        selector.add("paylocalfq");
        selector.add("paylocalexrate");
        selector.add("voucherpl");
        selector.add("initexamount");
        selector.add("recinitexamount");
        selector.add("bizdate");
        selector.add("rateswaptype");
        selector.add("initpriextype");
        selector.add("buysettledate");
        selector.add("fxquote");
        selector.add("spotrate");
        selector.add("basefq");
        selector.add("baseexrate");
        selector.add("baseplamt");
        selector.add("plamt");
        selector.add("settledate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            setplinfo(bill);
        }
    }

    private void setplinfo(DynamicObject bill) {

        // 买入结算日 = 起息日
        bill.set("buysettledate", bill.get("startdate"));
        // 损益币种 = 收款币种
        bill.set("plcurrency", bill.get("reccurrency"));

        String swapType = bill.getString("rateswaptype");
        String initpriexType = bill.getString("initpriextype");

        // Bills that fail this test keep whatever fxquote, spotrate, plamt and base PL values they
        // already hold, since nothing below writes those fields for them.
        if (SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initpriexType)){
            // setSpotRate must run before setBasePlInfo, because setPlAmt inside it reads the
            // fxquote and spotrate that setSpotRate stores.
            setSpotRate(bill);
            setBasePlInfo(bill);
        }
        // Runs for every bill, so a bill that does not qualify has its voucher PL fields reset
        // rather than left stale.
        calVoucherPl(bill);
    }

    /**
     * 是否展示汇兑损益面板: 货币互换 + 实际交换期初本金 + 收付币种均不是本位币
     */
    private boolean isShowVoucherPlPanel(DynamicObject bill) {
        DynamicObject priceRule = bill.getDynamicObject("pricerule");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject payCurrency = bill.getDynamicObject("currency");
        DynamicObject recCurrency = bill.getDynamicObject("reccurrency");

        // Any missing reference returns false, which makes calVoucherPl clear the voucher fields
        // instead of querying quotes.
        if (EmptyUtil.isAnyoneEmpty(priceRule, baseCurrency, payCurrency, recCurrency)) {
            return false;
        }

        String swapType = bill.getString("rateswaptype");
        String initpriexType = bill.getString("initpriextype");
        long payCurrencyId = payCurrency.getLong("id");
        long recCurrencyId = recCurrency.getLong("id");
        long baseCurrencyId = baseCurrency.getLong("id");

        // For example, with base CNY, paying USD and receiving EUR returns true, while paying or
        // receiving CNY returns false.
        return SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initpriexType)
                && payCurrencyId != baseCurrencyId && recCurrencyId != baseCurrencyId;
    }

    /**
     * 使用本位币、定价规则的外汇报价，计算账面汇兑损益，如果面板显示，则设置值；如果不显示，设置为0/空
     */
    private void calVoucherPl(DynamicObject bill) {
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        if (isShowVoucherPlPanel(bill)) {
            setVoucherPl(bill, baseCurrency);
        } else {
            // 不满足时，重置值
            bill.set("reclocalfq", "");
            bill.set("reclocalexrate", BigDecimal.ZERO);
            bill.set("paylocalfq", "");
            bill.set("paylocalexrate", BigDecimal.ZERO);
            bill.set("voucherpl", BigDecimal.ZERO);
        }
    }

    /**
     * 根据规则，计算汇兑损益，并设置值
     * @param baseCurrency 本位币
     */
    private void setVoucherPl(DynamicObject bill, DynamicObject baseCurrency) {
        // 付款金额
        BigDecimal recAmt = bill.getBigDecimal("initexamount");
        // 收款金额（取绝对值）
        BigDecimal payAmt = bill.getBigDecimal("recinitexamount").abs();

        // 付款币
        DynamicObject recCurrency = bill.getDynamicObject("currency");
        // 收款币
        DynamicObject payCurrency = bill.getDynamicObject("reccurrency");
        String recCurrencyNumber = recCurrency.getString("number");
        String payCurrencyNumber = payCurrency.getString("number");

        Date bizDate = bill.getDate("bizdate");
        DynamicObject priceRule = bill.getDynamicObject("pricerule");

        // 1.付款币的本方汇率
        ForexQuoteInfo recCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"), recCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
        // The quote is requested as currency/base, but the returned pair may be quoted the other
        // way round, so its first code decides the direction.
        String recCurFxQuote = recCurFqInfo.getFxquote();
        BigDecimal recExRate;
        BigDecimal recExAmt;
        // For example, 100 against a USD/CNY quote with buy 7.1 gives 710, while a CNY/USD quote
        // with sell 0.14 gives 100 / 0.14 = 714.2857142857 at 10 decimals, rounded half-up.
        if (recCurrencyNumber.equals(recCurFxQuote.split("/")[0])) {
            // 取买价
            recExRate = recCurFqInfo.getBuyPrice();
            recExAmt = recAmt.multiply(recExRate);
        } else {
            recExRate = recCurFqInfo.getSellPrice();
            recExAmt = recAmt.divide(recExRate, 10, RoundingMode.HALF_UP);
        }

        // 2.收款币的本方金额
        ForexQuoteInfo payCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"), payCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
        String payCurFxQuote = payCurFqInfo.getFxquote();
        BigDecimal payExRate;
        BigDecimal payExAmt;
        // Same direction rule as above, applied to the absolute value of recinitexamount.
        if (payCurrencyNumber.equals(payCurFxQuote.split("/")[0])) {
            // 取买价
            payExRate = payCurFqInfo.getBuyPrice();
            payExAmt = payAmt.multiply(payExRate);
        } else {
            payExRate = payCurFqInfo.getSellPrice();
            payExAmt = payAmt.divide(payExRate, 10, RoundingMode.HALF_UP);
        }

        // 设置值
        bill.set("reclocalexrate", recExRate);
        bill.set("paylocalexrate", payExRate);
        bill.set("reclocalfq", recCurFxQuote);
        // voucherpl, set below, is the base value of initexamount minus the base value of the
        // absolute recinitexamount; for example, 710 - 700 = 10.
        bill.set("paylocalfq", payCurFxQuote);

        // 汇兑损益
        bill.set("voucherpl", recExAmt.subtract(payExAmt));
    }

    /**
     * Converts one side of the initial exchange into the PL currency at the bill's spot rate and
     * stores the total in plamt.
     */
    private void setPlAmt(DynamicObject bill){
        BigDecimal amt_pay = bill.getBigDecimal("initexamount");
        BigDecimal amt_rec = bill.getBigDecimal("recinitexamount");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject payCurrency = bill.getDynamicObject("currency");
        String fxquote = bill.getString("fxquote");
        BigDecimal spotrate = bill.getBigDecimal("spotrate");

        // If any input is empty, plamt is left as it was.
        if (!EmptyUtil.isAnyoneEmpty(spotrate, plCurrency, payCurrency, amt_pay, amt_rec)){
            //将非损益币种的金额按即期汇率折算为损益币种
            if(plCurrency.getLong("id") == payCurrency.getLong("id")){
                if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                    amt_rec = amt_rec.divide(spotrate, 10,RoundingMode.HALF_UP);
                } else {
                    amt_rec = amt_rec.multiply(spotrate);
                }
            } else {
                // For example, with fxquote USD/CNY, spotrate 7.1 and PL currency CNY, CNY is not
                // first, so 100 paid becomes 100 × 7.1 = 710.
                if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                    amt_pay = amt_pay.divide(spotrate, 10,RoundingMode.HALF_UP);
                } else {
                    amt_pay = amt_pay.multiply(spotrate);
                }
            }
            bill.set("plamt",amt_rec.add(amt_pay));
        }
    }

    /**
     * Computes plamt, then converts it into the base currency with the price rule's quote and
     * stores the quote, rate and amount.
     */
    private void setBasePlInfo(DynamicObject bill) {
        setPlAmt(bill);
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        // When the PL currency already is the base currency, no conversion is needed, so the three
        // base fields are cleared.
        if (EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency) || plCurrency.getLong("id") == baseCurrency.getLong("id")) {
            bill.set("basefq", null);
            bill.set("baseexrate", null);
            bill.set("baseplamt", null);
        } else {
            DynamicObject priceRule = bill.getDynamicObject("pricerule");
            if (EmptyUtil.isEmpty(priceRule)) {
                bill.set("basefq", null);
                bill.set("baseexrate", null);
                bill.set("baseplamt", null);
                return;
            }
            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                // A price rule without a forex quote stops the operation with a localized error
                // instead of clearing the fields.
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{ResManager.loadKDString("该定价规则没有设置外汇报价。", "RateSwapAuditOpService_0", "tmc-tm-business", new Object[0])});
            }
            String pair = baseCurrency.getString("number") + "/" + plCurrency.getString("number");
            Long fqId =  priceRule.getDynamicObject("forexquote").getLong("id");
            // The quote date here is settledate, whereas setVoucherPl uses bizdate.
            Date bizdate = bill.getDate("settledate");
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,bizdate,null);
            bill.set("basefq", fqInfo.getFxquote());
            BigDecimal amt_pl = bill.getBigDecimal("plamt");
            BigDecimal baseExrate;
            BigDecimal baseAmt;
            // Same direction rule as setVoucherPl: multiply by the buy price when the PL currency
            // is first in the returned quote, otherwise divide by the sell price to 10 decimals.
            if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
                baseExrate = fqInfo.getBuyPrice();
                baseAmt = amt_pl.multiply(baseExrate);
            } else {
                baseExrate = fqInfo.getSellPrice();
                baseAmt = amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
            }
            bill.set("baseexrate", baseExrate);
            bill.set("baseplamt", baseAmt);
        }
    }

    /**
     * Looks up the pay/receipt currency pair with no date argument and stores its quote string and
     * a spot rate.
     */
    private void setSpotRate(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
        DynamicObject priceRule = bill.getDynamicObject("pricerule");
        // Missing currencies or price rule leave fxquote and spotrate untouched, so setPlAmt then
        // works with whatever values the bill already holds.
        if (EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)) return;

        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{ResManager.loadKDString("该定价规则没有设置外汇报价。", "RateSwapAuditOpService_0", "tmc-tm-business", new Object[0])});
        }

        Long fqId =  priceRule.getDynamicObject("forexquote").getLong("id");
        String pair = currency.getString("number") + "/" + recCurrency.getString("number");
        ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null, null);
        bill.set("fxquote", fqInfo.getFxquote());

        // 即期汇率
        BigDecimal spotrate;
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        // The sell price is taken when the PL currency is first in the quote, and the buy price
        // otherwise; a null plcurrency also gets the buy price.
        if (plCurrency != null && plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
            spotrate = fqInfo.getSellPrice();
        } else {
            spotrate = fqInfo.getBuyPrice();
        }

        bill.set("spotrate", spotrate);
    }
}
