/*
 * Prices a bond per 100 of face value from its issue record and its cash flow plan. The accrual
 * methods take the last and next pay dates and the next coupon amount. They return a per-hundred
 * accrual on natural days, or an issue-wide amount on the bond's day-count basis. The theoretical
 * dirty price discounts the remaining flows with each row's factor. The clean price removes the
 * accrual, and the forward dirty price strips coupons paid before settlement and grows the rest at
 * the funding rate. Discount-bond variants need only a maturity factor.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 债券估值。价格（全价 DP、净价 CP）按每百元面值计：现金流金额 / 发行总额（totalissueamt）× 100。票面利息（accrual）按每百元面值计，
 * 理论票面利息（accrual_Theory）为发行总额的应计利息金额。现金流计划按支付日升序，贴现因子取现金流上的 cfdiscfactor。
 * 方向为卖出（sell）时应计利息和理论全价取负数。
 */
public class BondBizHelper {

    private static final String PROJECT = "tmc-tm-common";

    /**
     * Decimal places for every division and final rounding; all rounding is HALF_UP.
     */
    private static final int SCALE = 10;

    /**
     * 贴现式债券没有票面利息。
     */
    public static BigDecimal getAccrual_Zero() {
        return BigDecimal.ZERO;
    }

    /**
     * 贴现式债券没有理论应计利息。
     */
    public static BigDecimal getAccrual_Theory_Zero() {
        return BigDecimal.ZERO;
    }

    /**
     * 贴现式债券的理论全价 = 100 × 到期贴现因子。
     */
    public static BigDecimal getDP_Theory_Zero(BigDecimal maturityDF) {
        // A maturity discount factor of 0.95 gives a price of 95.
        return Constants.ONE_HUNDRED.multiply(maturityDF);
    }

    /**
     * 贴现式债券没有应计利息，理论净价等于理论全价。
     */
    public static BigDecimal getCP_Theory_Zero(BigDecimal maturityDF) {
        return getDP_Theory_Zero(maturityDF);
    }

    /**
     * 票面利息（每百元面值）= 下一付息额 / 发行总额 × 100 × (上一付息日至该日天数) / (上一付息日至下一付息日天数)，按自然日。
     * 例如付息额 30,000、发行总额 1,000,000、付息期 182 天已过 91 天：3 × 91 / 182 = 1.5。
     */
    public static BigDecimal getAccrual_FixAndFloat(DynamicObject bondIssue, String direct, Date date, Date lastPayDate, Date nextPayDate,
            BigDecimal nextPayAmount) {
        BigDecimal perHundred = toPerHundred(nextPayAmount, bondIssue.getBigDecimal("totalissueamt"));
        // The fraction is clamped, so a date before lastPayDate gives 0, and a date past
        // nextPayDate gives the whole coupon, never more.
        BigDecimal accrual = perHundred.multiply(fraction(TcDateUtils.getDiffDays(lastPayDate, date), TcDateUtils.getDiffDays(lastPayDate, nextPayDate)));
        // Rounds before applying the direction sign, so buy and sell results differ only in sign.
        return sign(direct, accrual.setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 理论票面利息（发行总额的应计利息）= 下一付息额 × (上一付息日至该日天数) / (上一付息日至下一付息日天数)，天数按债券的计息基础。
     */
    public static BigDecimal getAccrual_Theory_FixAndFloat(DynamicObject bondIssue, String direct, Date date, Date lastPayDate,
            Date nextPayDate, BigDecimal nextPayAmount) {
        BasisEnum basis = getBasis(bondIssue);
        DynamicObject[] calendars = getCalendars(bondIssue);
        // Elapsed and period days use the same basis and calendars, which keeps the ratio
        // consistent, for example 91/182 = 0.5 on Actual/365.
        int elapsed = TradeBusinessHelper.getBasis_BetweenDay(lastPayDate, date, basis, calendars);
        int period = TradeBusinessHelper.getBasis_BetweenDay(lastPayDate, nextPayDate, basis, calendars);
        // The result is an amount on the whole issue, not per hundred; the price methods convert
        // it with toPerHundred.
        return sign(direct, nextPayAmount.multiply(fraction(elapsed, period)).setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 估值日是否已到或已过下一付息日（估值日已过最后一笔付息，没有未来现金流）。
     */
    public static boolean isAfter(DynamicObject bondIssue, Date referDate, Date nextPayDate) {
        // Equal dates count as after, so on the pay date itself this returns true; bondIssue does
        // not affect the result.
        return !referDate.before(nextPayDate);
    }

    /**
     * 理论全价：估值日之后各笔现金流（利息和本金）的现值之和，每百元面值。估值日已过下一付息日时为0。
     */
    public static BigDecimal getDP_Theory_FixAndFloat(DynamicObject bondIssue, String direct, boolean isAfter, Date referDate,
            BigDecimal totalAmt, DynamicObjectCollection cashFlows) {
        BigDecimal pv = BigDecimal.ZERO;
        // When isAfter is true the loop is skipped and the price is 0.
        if (!isAfter) {
            for (DynamicObject row : cashFlows) {
                BigDecimal df = row.getBigDecimal("cfdiscfactor");
                // Counts only flows strictly after referDate that have a factor, coupons and
                // principal alike. Example: total issue 100,000, with flows 3,000 at 0.99 and
                // 103,000 at 0.95, gives 100,820 and a price of 100.82.
                if (row.getDate("cfpaydate").after(referDate) && df != null) {
                    pv = pv.add(row.getBigDecimal("cfpayamount").multiply(df));
                }
            }
        }
        return sign(direct, toPerHundred(pv, totalAmt));
    }

    /**
     * 理论净价 = 理论全价 - 理论票面利息 / 发行总额 × 100。
     */
    public static BigDecimal getCP_Theory_FixAndFloat(String direct, BigDecimal totalAmt, BigDecimal dpTheory, BigDecimal accrualTheory) {
        // The accrual is converted to per hundred before subtracting: 15,000 on 1,000,000 is 1.5,
        // so a dirty price of 101.5 gives a clean price of 100.
        return dpTheory.subtract(toPerHundred(accrualTheory, totalAmt));
    }

    /**
     * 理论全价 = 理论净价 + 理论票面利息 / 发行总额 × 100。
     */
    public static BigDecimal getDPByCP_Theory_FixAndFloat(String direct, BigDecimal totalAmt, BigDecimal cpTheory, BigDecimal accrualTheory) {
        // Exact inverse of getCP_Theory_FixAndFloat for the same total and accrual.
        return cpTheory.add(toPerHundred(accrualTheory, totalAmt));
    }

    /**
     * 资金利率（%）：定价规则贴现收益曲线上估值日至结算日的利率。结算日不晚于估值日时为0。
     */
    public static BigDecimal getFundRate(DynamicObject bondIssue, Date referDate, Long priceRuleId, Date settleDate) {
        // Settlement on or before the valuation date needs no funding, so the curve is not read at
        // all.
        if (!settleDate.after(referDate)) {
            return BigDecimal.ZERO;
        }
        DynamicObject priceRule = TmcDataServiceHelper.loadSingle(priceRuleId, "md_pricerule");
        Long curveId = null;
        // Takes the first yield row of discount type that has a curve set; later rows are ignored.
        for (DynamicObject row : priceRule.getDynamicObjectCollection("yield")) {
            if (YieldTypeEnum.disc.getValue().equals(row.getString("type")) && row.getDynamicObject("yields") != null) {
                curveId = row.getDynamicObject("yields").getLong("id");
                break;
            }
        }
        // Asks for the discount curve's furrate value as of referDate, over referDate to
        // settleDate.
        BigDecimal rate = curveId == null ? null
                : MarketDataHelper.yieldCurve(curveId, YieldTypeEnum.disc, ReturnValTypeEnum.furrate, referDate, referDate, settleDate);
        // Both a missing curve and a curve that returns no rate end in a KDBizException with a
        // localized message.
        if (rate == null) {
            throw new KDBizException(ResManager.loadKDString("定价规则没有可用的贴现收益曲线，无法计算资金利率。", "BondBizHelper_0", PROJECT,
                    new Object[0]));
        }
        return rate;
    }

    /**
     * 远期全价：估值日理论全价（理论净价 + 理论票面利息 / 发行总额 × 100）减去估值日至结算日之间现金流按资金利率贴现到估值日的现值，
     * 再按资金利率计息到结算日：FDP = (DP - Σ c / (1 + r × t_c)) × (1 + r × t)，t 为天数 / 年基础天数。
     */
    public static BigDecimal calFDP(DynamicObject bondIssue, Date referDate, Date settleDate, DynamicObjectCollection cashFlows,
            BigDecimal accrualTheory, BigDecimal cpTheory, BigDecimal fundRate) {
        BigDecimal totalAmt = bondIssue.getBigDecimal("totalissueamt");
        // Rebuilds the dirty price from the clean price, so the result stays consistent with
        // getDPByCP_Theory_FixAndFloat.
        BigDecimal dp = cpTheory.add(toPerHundred(accrualTheory, totalAmt));
        BasisEnum basis = getBasis(bondIssue);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referDate);
        // The year length comes from referDate's year and the bond's basis, for example 365 on
        // Actual/365.
        BigDecimal yearDays = BigDecimal.valueOf(TradeBusinessHelper.getBasis_YearDay(calendar.get(Calendar.YEAR), basis));
        // Converts a percentage to a decimal: 2.5 becomes 0.025.
        BigDecimal rate = fundRate.divide(Constants.ONE_HUNDRED);
        DynamicObject[] calendars = getCalendars(bondIssue);
        BigDecimal income = BigDecimal.ZERO;
        for (DynamicObject row : cashFlows) {
            Date payDate = row.getDate("cfpaydate");
            // The window is (referDate, settleDate]; a coupon paid on the settlement date itself
            // is removed.
            if (payDate.after(referDate) && !payDate.after(settleDate)) {
                BigDecimal t = BigDecimal.valueOf(TradeBusinessHelper.getBasis_BetweenDay(referDate, payDate, basis, calendars))
                        .divide(yearDays, SCALE, RoundingMode.HALF_UP);
                // Each coupon is taken per hundred and discounted at simple interest, c / (1 + r ×
                // t).
                income = income.add(toPerHundred(row.getBigDecimal("cfpayamount"), totalAmt)
                        .divide(BigDecimal.ONE.add(rate.multiply(t)), SCALE, RoundingMode.HALF_UP));
            }
        }
        BigDecimal t = BigDecimal.valueOf(TradeBusinessHelper.getBasis_BetweenDay(referDate, settleDate, basis, calendars))
                .divide(yearDays, SCALE, RoundingMode.HALF_UP);
        // The coupon value takes the dirty price's sign before subtraction, so a negative sell
        // price is not pushed further down. Example: 101.5 with no coupons, 2% over 73 days on
        // Actual/365 (t = 0.2) gives 101.5 × 1.004 = 101.906.
        return dp.subtract(dp.signum() < 0 ? income.negate() : income).multiply(BigDecimal.ONE.add(rate.multiply(t))).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 远期净价 = 远期全价 - 结算日票面利息。
     */
    public static BigDecimal calFCP(BigDecimal fdp, BigDecimal accrual) {
        // The accrual must be per hundred, for example from getAccrual_FixAndFloat at the
        // settlement date, to match the units of fdp.
        return fdp.subtract(accrual);
    }

    private static BigDecimal toPerHundred(BigDecimal amount, BigDecimal totalAmt) {
        // Example: 30,000 on 1,000,000 gives 3. A zero total makes divide throw
        // ArithmeticException.
        return amount.multiply(Constants.ONE_HUNDRED).divide(totalAmt, SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal fraction(long elapsed, long period) {
        // A zero or negative period returns 0 and avoids division by zero.
        if (period <= 0) {
            return BigDecimal.ZERO;
        }
        // Clamps elapsed to [0, period]; elapsed 200 over a period of 182 gives 1.
        return BigDecimal.valueOf(Math.min(Math.max(elapsed, 0), period)).divide(BigDecimal.valueOf(period), SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal sign(String direct, BigDecimal amount) {
        // Only the exact sell code negates the amount; null or any other direction leaves it as it
        // is.
        return TradeDirectionEnum.sell.getValue().equals(direct) ? amount.negate() : amount;
    }

    /**
     * 债券发行的计息基础，没有时按 Actual/365。
     */
    private static BasisEnum getBasis(DynamicObject bondIssue) {
        // Checks that the property exists on the object's type first, so issue objects whose type
        // lacks basis do not fail; an unknown code also falls back.
        if (bondIssue.getDynamicObjectType().getProperties().containsKey("basis")) {
            BasisEnum basis = BasisEnum.getEnum(bondIssue.getString("basis"));
            if (basis != null) {
                return basis;
            }
        }
        return BasisEnum.Actual_365;
    }

    private static DynamicObject[] getCalendars(DynamicObject bondIssue) {
        if (bondIssue.getDynamicObjectType().getProperties().containsKey("calendars")) {
            DynamicObjectCollection calendars = bondIssue.getDynamicObjectCollection("calendars");
            // A missing or empty calendar collection gives an empty array rather than null.
            if (EmptyUtil.isNoEmpty(calendars)) {
                return calendars.toArray(new DynamicObject[0]);
            }
        }
        return new DynamicObject[0];
    }
}
