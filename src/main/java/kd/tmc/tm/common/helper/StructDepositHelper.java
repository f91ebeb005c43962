/*
 * Computes observation prices and projected returns for structured deposits from a model's field
 * values; nothing is written back. getHookPrice fetches today's quote, and getZone maps a price to
 * a return zone. The break-type methods use that zone directly. The accumulation-type methods
 * combine zone rates with observed and remaining observation days taken from getObsDates.
 * getPeriodDays and callPredictIntest turn a rate into interest. Any path that needs a live price
 * throws KDBizException when the pricing rule has no forex quote or there is no hook mark.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ObsFrequeEnum;

/**
 * 结构性存款（tm_structdeposit）的观察与预估收益。
 * <p>收益区间（zone）按序排列，每行有下限 pricex、上限 pricey、年化收益率 rate（%）和是否障碍区间 obstacle：首行没有下限，
 * 末行没有上限，价格 p 落在 pricex &lt; p ≤ pricey 的区间；不落在任何区间时收益率为0。挂钩标的（hookmark）的观察价格取定价规则外汇报价中
 * 该币对的当日行情，取价方式（pricemethod）为 buy / sell 时取买入价 / 卖出价，否则取中间价；行情为反向币对时取倒数。</p>
 * <ul>
 * <li>敲出型（break）：按观察价格所在区间的收益率预估，落在障碍区间即敲出。</li>
 * <li>区间累计型（total）：predictmark 为已观察到价格落在非障碍区间的天数，预估收益率 =（区间内收益率 × 区间内天数 + 区间外收益率 ×
 * 区间外天数）/ 观察总天数，其中剩余观察日按当前价格是否在区间内计入。观察日为观察明细的观察日期（按月、季、半年、年观察时），
 * 否则为首次观察日至到期观察日之间的每一天（daytype 为 workday 时只算工作日）。</li>
 * </ul>
 */
public class StructDepositHelper {

    /**
     * This is the project name under which the localized message key is looked up.
     */
    private static final String PROJECT = "tmc-tm-common";

    /**
     * 计息天数：起息日（intdate）至调整后到期日（adjustsettledate），按计息基础和工作日历。
     */
    public static int getPeriodDays(ModelAgent model) {
        // basis must hold the name of a BasisEnum constant. valueOf throws on a null or unknown
        // value.
        BasisEnum basis = BasisEnum.valueOf((String) model.getValue("basis"));
        // When the model has no work calendars, an empty array is passed.
        return TradeBusinessHelper.getBasis_BetweenDay((Date) model.getValue("intdate"), (Date) model.getValue("adjustsettledate"),
                basis, getWorkCalendars(model).toArray(new DynamicObject[0]));
    }

    /**
     * 预估利息 = 本金 × 利率 / 100 × 计息天数 / 年基础天数（起息日所在年份），按币种精度四舍五入。例如 1,000,000 × 2.5 / 100 × 73 / 365 = 5,000。
     */
    public static BigDecimal callPredictIntest(ModelAgent model, BigDecimal rate, BigDecimal days) {
        BasisEnum basis = BasisEnum.valueOf((String) model.getValue("basis"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) model.getValue("intdate"));
        // The year base comes from the year of intdate, so a period that crosses a year end still
        // uses the start year's base.
        int yearDays = TradeBusinessHelper.getBasis_YearDay(calendar.get(Calendar.YEAR), basis);
        // A null rate gives zero interest. The amount must be set. The division keeps 10 decimals
        // before the currency rounding.
        BigDecimal interest = ((BigDecimal) model.getValue("amount")).multiply(rate == null ? BigDecimal.ZERO : rate).multiply(days)
                .divide(Constants.ONE_HUNDRED.multiply(BigDecimal.valueOf(yearDays)), 10, RoundingMode.HALF_UP);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Without a currency, the 10-decimal value is returned unrounded.
        return currency == null ? interest : interest.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 敲出型按给定的观察价格预估收益率：价格所在收益区间的收益率。
     */
    public static BigDecimal callBreakPredictRate(ModelAgent model, BigDecimal markPrice) {
        DynamicObject zone = getZone(model, markPrice);
        return zone == null ? BigDecimal.ZERO : zone.getBigDecimal("rate");
    }

    /**
     * 敲出型的预估收益率，见 callBreakPredictResult。
     */
    public static BigDecimal callBreakPredictRate(ModelAgent model, boolean isInitial) {
        return callBreakPredictResult(model, isInitial)[1];
    }

    /**
     * 敲出型的最新预测：[观察价格, 预估收益率]。isInitial 为 true（未提交的单据）且录入了期初价格（initialprice）时按期初价格，
     * 否则按挂钩标的的当日行情。
     */
    public static BigDecimal[] callBreakPredictResult(ModelAgent model, boolean isInitial) {
        BigDecimal initialPrice = (BigDecimal) model.getValue("initialprice");
        // When isInitial is false or there is no initial price, today's market price is used.
        BigDecimal markPrice = isInitial && EmptyUtil.isNoEmpty(initialPrice) ? initialPrice : getHookPrice(model);
        return new BigDecimal[]{markPrice, callBreakPredictRate(model, markPrice)};
    }

    /**
     * 价格是否落在障碍区间（敲出）。
     */
    public static boolean isBreakRateObstacle(ModelAgent model, BigDecimal markPrice) {
        DynamicObject zone = getZone(model, markPrice);
        // A price outside every zone is not treated as a knock-out.
        return zone != null && zone.getBoolean("obstacle");
    }

    /**
     * 区间累计型的重置利率取单据上的预估收益率（predictrate，由每日观察更新）；尚未预估时当场测算。
     */
    public static BigDecimal callTotalPredictRate(ModelAgent model) {
        BigDecimal predictRate = (BigDecimal) model.getValue("predictrate");
        // A stored predictrate takes priority. Only an empty one triggers a fresh calculation,
        // which needs a live quote.
        return EmptyUtil.isNoEmpty(predictRate) ? predictRate : callTotalPredictResult(model);
    }

    /**
     * 区间累计型测算预估收益率（见类说明），保留6位小数。观察总天数为0时取当前价格所在区间的收益率。
     */
    public static BigDecimal callTotalPredictResult(ModelAgent model) {
        List<Date> obsDates = getObsDates(model);
        BigDecimal price = getHookPrice(model);
        DynamicObject zone = getZone(model, price);
        // A zone that is found but marked obstacle counts as outside the range.
        boolean inZone = zone != null && !zone.getBoolean("obstacle");
        if (obsDates.isEmpty()) {
            // With no observation dates, the current zone's rate is returned even if that zone is
            // an obstacle.
            return zone == null ? BigDecimal.ZERO : zone.getBigDecimal("rate");
        }
        Date today = TcDateUtils.getCurrentDate();
        // Only dates strictly after today count as remaining, so today is not added here.
        long remaining = obsDates.stream().filter(d -> d.after(today)).count();
        BigDecimal observed = (BigDecimal) model.getValue("predictmark");
        BigDecimal inDays = (observed == null ? BigDecimal.ZERO : observed).add(BigDecimal.valueOf(inZone ? remaining : 0));
        BigDecimal totalDays = BigDecimal.valueOf(obsDates.size());
        // The cap keeps the number of out-of-range days from going negative.
        inDays = inDays.min(totalDays);
        // Inside the range, in-days earn the current zone's rate; otherwise they earn the highest
        // non-obstacle rate. Out-of-range days earn the lowest obstacle rate.
        BigDecimal inRate = inZone ? zone.getBigDecimal("rate") : getRate(model, false, true);
        BigDecimal outRate = getRate(model, true, false);
        // Example: 100 observation days, predictmark 40, 30 remaining days, price inside a 3% zone
        // and lowest obstacle rate 1%. Then inDays is 70, and the result is (3×70 + 1×30) / 100 =
        // 2.400000.
        return inRate.multiply(inDays).add(outRate.multiply(totalDays.subtract(inDays))).divide(totalDays, 6, RoundingMode.HALF_UP);
    }

    /**
     * 区间累计型：今天是否为观察日且当日价格落在非障碍区间（是则区间内天数加1）。
     */
    public static boolean isObsTotalPredictRate(ModelAgent model) {
        Date today = TcDateUtils.getCurrentDate();
        // The match must be exact with compareTo; getObsDates truncates its dates to the day.
        if (getObsDates(model).stream().noneMatch(d -> d.compareTo(today) == 0)) {
            return false;
        }
        DynamicObject zone = getZone(model, getHookPrice(model));
        return zone != null && !zone.getBoolean("obstacle");
    }

    /**
     * 价格所在的收益区间（首行不限下限、末行不限上限，下限不含、上限含），没有时为null。
     */
    private static DynamicObject getZone(ModelAgent model, BigDecimal price) {
        if (price == null) {
            return null;
        }
        DynamicObjectCollection zones = (DynamicObjectCollection) model.getValue("zone");
        for (int i = 0; i < zones.size(); i++) {
            DynamicObject zone = zones.get(i);
            BigDecimal lower = zone.getBigDecimal("pricex");
            BigDecimal upper = zone.getBigDecimal("pricey");
            // Zones are scanned in order and the first match wins. The first row ignores its lower
            // bound, the last row ignores its upper bound, and null bounds are open. With zones
            // (−,6.5], (6.5,7], (7,−), a price of 7 falls in the second zone and 7.0001 falls in
            // the third.
            boolean aboveLower = i == 0 || lower == null || price.compareTo(lower) > 0;
            boolean belowUpper = i == zones.size() - 1 || upper == null || price.compareTo(upper) <= 0;
            if (aboveLower && belowUpper) {
                return zone;
            }
        }
        return null;
    }

    /**
     * 障碍区间（obstacle 为 true）或非障碍区间的收益率，取最高（max）或最低的一个；没有这类区间时为0。
     */
    private static BigDecimal getRate(ModelAgent model, boolean obstacle, boolean max) {
        BigDecimal result = null;
        for (DynamicObject zone : (DynamicObjectCollection) model.getValue("zone")) {
            BigDecimal rate = zone.getBigDecimal("rate");
            // Zones with the other obstacle flag, or with a null rate, are skipped.
            if (zone.getBoolean("obstacle") != obstacle || rate == null) {
                continue;
            }
            if (result == null || (max ? rate.compareTo(result) > 0 : rate.compareTo(result) < 0)) {
                result = rate;
            }
        }
        return result == null ? BigDecimal.ZERO : result;
    }

    /**
     * 挂钩标的的当日观察价格。
     */
    private static BigDecimal getHookPrice(ModelAgent model) {
        DynamicObject priceRule = (DynamicObject) model.getValue("pricerule");
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        Object hookMark = model.getValue("hookmark");
        // hookmark may be a data object, in which case its number is used, or a plain string.
        String pair = hookMark instanceof DynamicObject ? ((DynamicObject) hookMark).getString("number") : (String) hookMark;
        if (forexQuote == null || EmptyUtil.isEmpty(pair)) {
            throw new KDBizException(ResManager.loadKDString("结构性存款的定价规则没有外汇报价或没有挂钩标的，无法取得观察价格。",
                    "StructDepositHelper_0", PROJECT, new Object[0]));
        }
        ForexQuoteInfo quote = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), pair, TcDateUtils.getCurrentDate(), null);
        String priceMethod = (String) model.getValue("pricemethod");
        BigDecimal price;
        if ("buy".equals(priceMethod)) {
            price = quote.getBuyPrice();
        } else if ("sell".equals(priceMethod)) {
            price = quote.getSellPrice();
        } else {
            price = quote.getMiddleprice();
        }
        // If the requested pair differs from the quote's own pair, the price is inverted: 7.2
        // becomes 1 / 7.2 = 0.1388888889.
        return pair.equals(quote.getFxquote()) ? price : BigDecimal.ONE.divide(price, 10, RoundingMode.HALF_UP);
    }

    /**
     * 区间累计型的观察日，升序。
     */
    private static List<Date> getObsDates(ModelAgent model) {
        List<Date> dates = new ArrayList<>();
        String obsFreq = (String) model.getValue("obsfreq");
        // Only the month, season, half-year and year frequencies read the observation entries.
        // Every other value, including null, uses the daily range below.
        if (ObsFrequeEnum.month.getValue().equals(obsFreq) || ObsFrequeEnum.season.getValue().equals(obsFreq)
                || ObsFrequeEnum.half_year.getValue().equals(obsFreq) || ObsFrequeEnum.year.getValue().equals(obsFreq)) {
            for (DynamicObject observe : (DynamicObjectCollection) model.getValue("observe")) {
                if (observe.getDate("obsdate") != null) {
                    dates.add(TcDateUtils.truncateDate(observe.getDate("obsdate")));
                }
            }
            // The dates are sorted because the order of the entries is not guaranteed to be
            // chronological.
            dates.sort(Date::compareTo);
            return dates;
        }
        Date first = (Date) model.getValue("firstobsdate");
        Date last = (Date) model.getValue("lastobsdate");
        if (first == null || last == null) {
            return dates;
        }
        boolean workDayOnly = "workday".equals(model.getValue("daytype"));
        DynamicObjectCollection workCalendars = getWorkCalendars(model);
        // Both ends are inclusive. The start is truncated to the day, and the end is compared as
        // stored.
        for (Date date = TcDateUtils.truncateDate(first); !date.after(last); date = TcDateUtils.getNextDay(date, 1)) {
            // A day counts as a workday when adjusting it forward under the calendars leaves it
            // unchanged.
            if (!workDayOnly || TradeBusinessHelper.callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.forward).equals(date)) {
                dates.add(date);
            }
        }
        return dates;
    }

    private static DynamicObjectCollection getWorkCalendars(ModelAgent model) {
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("workcalendar");
        // A null value becomes an empty collection, so callers never need a null check.
        return workCalendars == null ? new DynamicObjectCollection() : workCalendars;
    }
}
