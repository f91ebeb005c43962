// Stand-in for the market data application's yield curve service, over md_pricerule and
// md_yieldcurve rows in the store. A price rule's "yield" rows name, per market and type (disc for
// discounting, ref for reference-rate forecasting), a curve; a curve's entry rows hold zero rates
// in percent by term ("1M", "1Y") and, optionally, the date they were quoted on. On a reference
// date the curve is its rows of the latest quote date on or before it (rows without a date always
// count); a term's point lies at the reference date plus the term.
// Formulas (t in years = calendar days from the reference date / 365):
//   zero rate r(t): linear interpolation in t between the points, flat beyond the first and last;
//   discount factor df(d) = exp(-r(t) / 100 * t), and 1 on or before the reference date;
//   forward rate from d1 to d2 (simple, actual/365, percent) = (df(d1) / df(d2) - 1) / tau * 100,
//   tau = days from d1 to d2 / 365 (with d2 not after d1, the zero rate at d1).
// Results are rounded to 10 places, half up. A curve with no points gives no values (empty maps).
// The view argument (a form view) is taken and not read.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;

public final class MarketDataHelper {

    private MarketDataHelper() {
    }

    /** The discount factors of the dates on the price rule's disc curve of each market (no markets: its first disc curve). */
    public static PriceRuleInfo getDiscfactor(Object view, Date referDate, DynamicObject priceRule, Long[] marketIds, Date[] dates) {
        Long[] markets = marketIds == null || marketIds.length == 0 ? new Long[]{null} : marketIds;
        PriceRuleInfo.YieldCurveInfo[] curves = new PriceRuleInfo.YieldCurveInfo[markets.length];
        for (int i = 0; i < markets.length; i++) {
            Curve curve = Curve.of(priceRule, YieldTypeEnum.disc, markets[i], referDate);
            Map<Date, BigDecimal> dfMap = new HashMap<>();
            if (curve != null && dates != null) {
                for (Date date : dates) {
                    if (date != null) {
                        dfMap.put(date, round(curve.df(date)));
                    }
                }
            }
            curves[i] = new PriceRuleInfo.YieldCurveInfo(dfMap);
        }
        return new PriceRuleInfo(curves);
    }

    /** The discount factor of the date on the price rule's disc curve of the market. */
    public static Map<Date, BigDecimal> getDiscfactor(Object view, Date referDate, DynamicObject priceRule, Long marketId, Date date) {
        return getDiscfactor(view, referDate, priceRule, new Long[]{marketId}, new Date[]{date}).getYieldCurve()[0].getDfMap();
    }

    /** The forward rates from start to each end date on the price rule's curve of the type and market, by end date. */
    public static Map<Date, BigDecimal> getFurRateByYieldCurve(Object view, YieldTypeEnum type, DynamicObject priceRule, Long marketId,
                                                               Date referDate, Date start, Date[] ends) {
        Map<Date, List<Date>> dates = new HashMap<>();
        dates.put(start, ends == null ? Collections.emptyList() : Arrays.asList(ends));
        return getFurRateByBatchYieldCurve(view, type, priceRule, marketId, referDate, dates);
    }

    /** As getFurRateByYieldCurve for several start dates, each with its end dates; the rates by end date. */
    public static Map<Date, BigDecimal> getFurRateByBatchYieldCurve(Object view, YieldTypeEnum type, DynamicObject priceRule, Long marketId,
                                                                    Date referDate, Map<Date, List<Date>> dates) {
        Map<Date, BigDecimal> rates = new HashMap<>();
        Curve curve = Curve.of(priceRule, type, marketId, referDate);
        if (curve != null) {
            dates.forEach((start, ends) -> ends.forEach(end -> rates.put(end, round(curve.forward(start, end)))));
        }
        return rates;
    }

    /** The forward rate from start to end on the curve (md_yieldcurve id); null when the curve has no points on the date. */
    public static BigDecimal yieldCurve(Long curveId, YieldTypeEnum type, ReturnValTypeEnum valueType, Date referDate, Date start, Date end) {
        DynamicObject row = curveId == null ? null : TmcDataServiceHelper.loadSingle(curveId, "md_yieldcurve");
        Curve curve = Curve.read(row, referDate);
        return curve == null ? null : round(curve.forward(start, end));
    }

    private static BigDecimal round(double value) {
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP);
    }

    /** A zero curve on a reference date. */
    private static final class Curve {

        private final Date referDate;
        private final List<double[]> points = new ArrayList<>();

        private Curve(Date referDate) {
            this.referDate = TcDateUtils.truncateDate(referDate);
        }

        /** The curve of the price rule's first yield row of the type and market (any market when null). */
        static Curve of(DynamicObject priceRule, YieldTypeEnum type, Long marketId, Date referDate) {
            if (priceRule == null) {
                return null;
            }
            DynamicObject rule = TmcDataServiceHelper.loadSingle(priceRule.getPkValue(), "md_pricerule");
            for (DynamicObject yield : rule.getDynamicObjectCollection("yield")) {
                DynamicObject market = yield.getDynamicObject("market");
                if (type.getValue().equals(yield.getString("type"))
                        && (marketId == null || market != null && market.getLong("id") == marketId)) {
                    return read(yield.getDynamicObject("yields"), referDate);
                }
            }
            return null;
        }

        static Curve read(DynamicObject curveRow, Date referDate) {
            if (curveRow == null) {
                return null;
            }
            Date quoted = null;
            for (DynamicObject row : curveRow.getDynamicObjectCollection("entryentity")) {
                Date date = row.getDate("date");
                if (date != null && !date.after(referDate) && (quoted == null || date.after(quoted))) {
                    quoted = date;
                }
            }
            Curve curve = new Curve(referDate);
            for (DynamicObject row : curveRow.getDynamicObjectCollection("entryentity")) {
                Date date = row.getDate("date");
                if (date == null || date.equals(quoted)) {
                    double t = curve.years(TermUtils.getDateByTerm(row.getString("term"), curve.referDate));
                    curve.points.add(new double[]{t, row.getBigDecimal("rate").doubleValue() / 100});
                }
            }
            curve.points.sort((a, b) -> Double.compare(a[0], b[0]));
            return curve.points.isEmpty() ? null : curve;
        }

        double years(Date date) {
            return TcDateUtils.getDiffDays(referDate, date) / 365.0;
        }

        double zeroRate(double t) {
            double[] first = points.get(0);
            double[] last = points.get(points.size() - 1);
            if (t <= first[0]) {
                return first[1];
            }
            if (t >= last[0]) {
                return last[1];
            }
            for (int i = 1; i < points.size(); i++) {
                double[] p0 = points.get(i - 1);
                double[] p1 = points.get(i);
                if (t <= p1[0]) {
                    return p0[1] + (p1[1] - p0[1]) * (t - p0[0]) / (p1[0] - p0[0]);
                }
            }
            return last[1];
        }

        double df(Date date) {
            double t = years(date);
            return t <= 0 ? 1 : Math.exp(-zeroRate(t) * t);
        }

        /** The simple forward rate in percent. */
        double forward(Date start, Date end) {
            double tau = TcDateUtils.getDiffDays(start, end) / 365.0;
            if (tau <= 0) {
                return zeroRate(Math.max(years(start), 0)) * 100;
            }
            return (df(start) / df(end) - 1) / tau * 100;
        }
    }
}
