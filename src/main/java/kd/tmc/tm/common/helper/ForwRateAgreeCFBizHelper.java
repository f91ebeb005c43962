/*
 * Computes the settlement amount and discount factors for forward rate agreement cash flows,
 * reading trade fields through ModelAgent. getDFs asks market data for discount factors on the
 * given dates. getPayAmount builds a year fraction from TradeBusinessHelper day counts and applies
 * it to the gap between the given rate and the contract rate, with optional discounting and a sign
 * taken from the trade direction.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 远期利率协议（tm_forwrateagree）现金流的结算金额与贴现因子。计息期为起息日（startdate）至调整后到期日（adjustenddate），
 * 按交易的计息基础和工作日历计天数。
 */
public class ForwRateAgreeCFBizHelper {

    /**
     * 交易市场在各日期的贴现因子：今天为估值日，按交易的定价规则和市场（market）取收益曲线。
     */
    public static Map<Date, BigDecimal> getDFs(IFormView view, ModelAgent model, Date... dates) {
        DynamicObject priceRule = (DynamicObject) model.getValue("pricerule");
        DynamicObject market = (DynamicObject) model.getValue("market");
        // Requires pricerule and market on the model, and only the first yield curve returned is
        // used.
        return MarketDataHelper.getDiscfactor(view, TcDateUtils.getCurrentDate(), priceRule, new Long[]{market.getLong("id")}, dates)
                .getYieldCurve()[0].getDfMap();
    }

    /**
     * 按利率 rate 结算的金额：(rate - 合约利率) × 名义本金 / 100 × 计息天数 / 年基础天数，年基础天数与损益计算相同（按计息基础，
     * 年份传0）。付款规则为 advance（期初支付）时再贴现：÷ (1 + rate / 100 × 计息天数 / 年基础天数)。买入为正，卖出取负数。
     * 例如利率 3.5、合约利率 3.0、本金 1,000,000、90天、Actual/360：0.5 × 10,000 × 0.25 = 1,250，advance 时为 1,239.1574。
     */
    public static BigDecimal getPayAmount(BigDecimal rate, ModelAgent model) {
        BasisEnum basis = BasisEnum.getEnum((String) model.getValue("basis"));
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("workcalendar");
        // A missing work calendar is passed on as an empty array rather than null.
        DynamicObject[] calendars = workCalendars == null ? new DynamicObject[0] : workCalendars.toArray(new DynamicObject[0]);
        int days = TradeBusinessHelper.getBasis_BetweenDay((Date) model.getValue("startdate"), (Date) model.getValue("adjustenddate"),
                basis, calendars);
        // Year 0 is passed, so the base does not depend on the actual year of the period.
        int yearDays = TradeBusinessHelper.getBasis_YearDay(0, basis);
        // The year fraction is rounded to 10 decimals before it is used, for example 90 / 360 =
        // 0.2500000000.
        BigDecimal yearFraction = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(yearDays), 10, RoundingMode.HALF_UP);
        BigDecimal contractRate = (BigDecimal) model.getValue("contractrate");
        BigDecimal amount = rate.subtract(contractRate).multiply((BigDecimal) model.getValue("amount"))
                .divide(Constants.ONE_HUNDRED).multiply(yearFraction);
        if ("advance".equals(model.getValue("payrule"))) {
            // The discount uses the settlement rate, not the contract rate: 3.5 / 100 × 0.25 + 1 =
            // 1.00875, and 1,250 ÷ 1.00875 ≈ 1,239.1574.
            BigDecimal discount = rate.divide(Constants.ONE_HUNDRED).multiply(yearFraction).add(BigDecimal.ONE);
            amount = amount.divide(discount, 10, RoundingMode.HALF_UP);
        }
        // Any direction other than buy, including an empty one, negates the amount.
        return TradeDirectionEnum.buy.getValue().equals(model.getValue("tradedirect")) ? amount : amount.negate();
    }
}
