// Stand-in for the market data application's forex quote service, reading md_forexquote rows from
// the store. A quote source holds entry rows: fxquote ("BASE/PRICE"), issuetime, term, buyprice,
// sellprice, middleprice. A row without a term is a spot quote; a row with a term ("1M", "1Y")
// is the forward quote for the date one term after its issue time.
// The quote of a pair is the spot row of the pair, in the asked orientation or else the other one,
// with the latest issue time on or before the given date (no date: the latest; no issue time:
// always valid). With a maturity date, the prices are interpolated linearly in calendar days
// between the spot row (at its issue time) and the forward rows of the same issue time, and held
// flat outside them; so with no forward rows the spot prices stand.
package kd.tmc.fbp.common.helper.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;

public final class MarketDataServiceHelper {

    private static final String[] PRICES = {"buyprice", "sellprice", "middleprice"};

    private MarketDataServiceHelper() {
    }

    /** The quote of the pair on the date (null: the latest), forward to the maturity date if one is given; throws when there is none. */
    public static ForexQuoteInfo getForexQuoteInfo(Long fqId, String pair, Date date, Date maturity) {
        ForexQuoteInfo info = getForexQuoteInfoWithoutThrow(fqId, pair, date, maturity);
        if (info == null) {
            throw new KDBizException(String.format("The forex quote %s has no quote of %s.", fqId, pair));
        }
        return info;
    }

    /** As getForexQuoteInfo, the quotes taken as issued on or before issueTime. */
    public static ForexQuoteInfo getForexQuoteInfoWithIssueTime(Long fqId, String pair, Date issueTime, Date maturity) {
        return getForexQuoteInfo(fqId, pair, issueTime, maturity);
    }

    /** As getForexQuoteInfo, but null when the source or the pair has no quote. */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(long fqId, String pair, Date date, Date maturity) {
        DynamicObject[] sources = BusinessDataServiceHelper.load("md_forexquote", "entryentity", new QFilter[]{new QFilter("id", "=", fqId)});
        String[] currencies = pair == null ? new String[0] : pair.trim().split("/");
        if (sources.length == 0 || currencies.length != 2) {
            return null;
        }
        String inverse = currencies[1].trim() + "/" + currencies[0].trim();
        DynamicObject spot = latestSpot(sources[0], pair.trim(), date);
        if (spot == null) {
            spot = latestSpot(sources[0], inverse, date);
        }
        if (spot == null) {
            return null;
        }
        BigDecimal[] prices = maturity == null ? prices(spot) : forwardPrices(sources[0], spot, maturity);
        return new ForexQuoteInfo(spot.getString("fxquote").trim(), spot.getDate("issuetime"), prices[0], prices[1], prices[2]);
    }

    private static DynamicObject latestSpot(DynamicObject source, String fxquote, Date date) {
        DynamicObject latest = null;
        for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
            Date issued = row.getDate("issuetime");
            if (!fxquote.equals(row.getString("fxquote").trim()) || !row.getString("term").trim().isEmpty()
                    || issued != null && date != null && issued.after(date)) {
                continue;
            }
            Date latestIssued = latest == null ? null : latest.getDate("issuetime");
            if (latest == null || issued != null && (latestIssued == null || !issued.before(latestIssued))) {
                latest = row;
            }
        }
        return latest;
    }

    private static BigDecimal[] prices(DynamicObject row) {
        BigDecimal[] prices = new BigDecimal[PRICES.length];
        for (int i = 0; i < PRICES.length; i++) {
            prices[i] = row.getBigDecimal(PRICES[i]);
        }
        return prices;
    }

    /** Spot and forward points of the spot row's issue, by days from it, interpolated at the maturity. */
    private static BigDecimal[] forwardPrices(DynamicObject source, DynamicObject spot, Date maturity) {
        Date base = spot.getDate("issuetime") != null ? spot.getDate("issuetime") : TcDateUtils.getCurrentDate();
        List<Integer> days = new ArrayList<>();
        List<BigDecimal[]> points = new ArrayList<>();
        days.add(0);
        points.add(prices(spot));
        for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
            String term = row.getString("term").trim();
            if (!term.isEmpty() && spot.getString("fxquote").trim().equals(row.getString("fxquote").trim())
                    && Objects.equals(spot.getDate("issuetime"), row.getDate("issuetime"))) {
                int day = TcDateUtils.getDiffDays(base, TermUtils.getDateByTerm(term, base));
                int at = 0;
                while (at < days.size() && days.get(at) < day) {
                    at++;
                }
                days.add(at, day);
                points.add(at, prices(row));
            }
        }
        int t = TcDateUtils.getDiffDays(base, maturity);
        if (t <= 0) {
            return points.get(0);
        }
        for (int i = 1; i < days.size(); i++) {
            int t1 = days.get(i);
            if (t <= t1) {
                int t0 = days.get(i - 1);
                BigDecimal[] result = new BigDecimal[PRICES.length];
                for (int k = 0; k < PRICES.length; k++) {
                    BigDecimal p0 = points.get(i - 1)[k];
                    BigDecimal p1 = points.get(i)[k];
                    result[k] = p0.add(p1.subtract(p0).multiply(BigDecimal.valueOf(t - t0)).divide(BigDecimal.valueOf(t1 - t0), 10, RoundingMode.HALF_UP));
                }
                return result;
            }
        }
        return points.get(points.size() - 1);
    }
}
