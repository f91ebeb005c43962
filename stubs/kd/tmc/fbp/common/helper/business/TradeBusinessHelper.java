// Stand-in for the framework library's trade date and day-count helper.
// Working days come from work calendars (WorkCalendarHelper: bd_workcalendar rows); without a
// calendar every day is a working day. Calendars are passed as the rows of a bill's multi base data
// property (each holding the calendar under "fbasedataid") or as calendar rows themselves.
// Adjustment: forward = the first working day on or after the date, backward = the last working
// day on or before it, no_adjust = the date. A delay of n moves n working days (back when n < 0).
// Day counts: every basis of BasisEnum counts actual calendar days. Year fractions: Actual_360 =
// days / 360, Actual_365 = days / 365, ICMA_Actual_actual = for each regular coupon period of the
// period list (FreqPeriodListBean) the days it shares with the accrual / (periods a year x its
// days), and without a period list days / 365 or 366 summed over the calendar years (ISDA).
// Fractions are rounded to 10 places, half up.
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

public final class TradeBusinessHelper {

    /** The longest run of days searched for a working day. */
    private static final int MAX_SEARCH_DAYS = 3660;

    private TradeBusinessHelper() {
    }

    /** The date adjusted to a working day of the calendars by the method. */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum method) {
        return adjust(new WorkDays(workCalendars), date, method);
    }

    /** As callAdjustSettleDate over a map of date -> working day (WorkCalendarHelper.getDateTypeMap); a date the map lacks counts as a working day. */
    public static Date callAdjustSettleDateForCache(Map<Date, Boolean> dateTypes, Date date, AdjustMethodEnum method) {
        return adjust(new WorkDays(dateTypes), date, method);
    }

    /** The date delay working days on (back when negative), then adjusted by the method (which only moves it when delay is 0). */
    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int delay, AdjustMethodEnum method) {
        WorkDays workDays = new WorkDays(workCalendars);
        return adjust(workDays, delay(workDays, date, delay), method);
    }

    /** The date delay working days on (back when negative); 0 gives the date. With no holidays, a Friday less 2 is the Wednesday. */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int delay) {
        return delay(new WorkDays(workCalendars), date, delay);
    }

    /** The working days after from up to and including to (negative when to is earlier); the inverse of callSettleDelayDate. */
    public static int callSettleDelayDay(DynamicObjectCollection workCalendars, Date from, Date to) {
        WorkDays workDays = new WorkDays(workCalendars);
        Date start = TcDateUtils.truncateDate(from);
        Date end = TcDateUtils.truncateDate(to);
        int sign = end.before(start) ? -1 : 1;
        int count = 0;
        for (Date day = start; !day.equals(end); ) {
            day = TcDateUtils.getNextDay(day, sign);
            if (workDays.isWorkDay(day)) {
                count += sign;
            }
        }
        return count;
    }

    /** The days from start to end under the basis (every basis counts calendar days). */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars) {
        requireBasis(basis);
        return TcDateUtils.getDiffDays(start, end);
    }

    /** The days of the year under the basis; for ICMA actual/actual 366 in a leap year, else (and for year 0, no year) 365. */
    public static int getBasis_YearDay(int year, BasisEnum basis) {
        switch (requireBasis(basis)) {
            case Actual_360:
                return 360;
            case Actual_365:
                return 365;
            default:
                return year > 0 && LocalDate.of(year, 1, 1).isLeapYear() ? 366 : 365;
        }
    }

    /**
     * The year fraction from start to end under the basis. other: every caller passes null and it
     * is given no meaning here. freq: the coupon frequency of the ICMA period list (its own when null).
     */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars, Object other,
                                          PayFrequeEnum freq, FreqPeriodListBean periodList) {
        int days = getBasis_BetweenDay(start, end, basis, workCalendars);
        if (basis != BasisEnum.ICMA_Actual_actual) {
            return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(getBasis_YearDay(0, basis)), 10, RoundingMode.HALF_UP);
        }
        BigDecimal fraction = BigDecimal.ZERO;
        if (periodList == null) {
            for (LocalDate from = TcDateUtils.toLocalDate(start), to = TcDateUtils.toLocalDate(end); from.isBefore(to); ) {
                LocalDate yearEnd = LocalDate.of(from.getYear() + 1, 1, 1);
                LocalDate until = yearEnd.isBefore(to) ? yearEnd : to;
                fraction = fraction.add(BigDecimal.valueOf(until.toEpochDay() - from.toEpochDay())
                        .divide(BigDecimal.valueOf(from.lengthOfYear()), 16, RoundingMode.HALF_UP));
                from = until;
            }
            return fraction.setScale(10, RoundingMode.HALF_UP);
        }
        PayFrequeEnum frequency = freq != null ? freq : periodList.getFreqEnum();
        BigDecimal perYear = frequency.getMonth() > 0 ? BigDecimal.valueOf(12).divide(BigDecimal.valueOf(frequency.getMonth()), 16, RoundingMode.HALF_UP)
                : BigDecimal.valueOf(365).divide(BigDecimal.valueOf(frequency.getDay()), 16, RoundingMode.HALF_UP);
        List<Date> dates = periodList.getPeriodDates();
        long from = TcDateUtils.toLocalDate(start).toEpochDay();
        long to = TcDateUtils.toLocalDate(end).toEpochDay();
        for (int i = 0; i + 1 < dates.size(); i++) {
            long p0 = TcDateUtils.toLocalDate(dates.get(i)).toEpochDay();
            long p1 = TcDateUtils.toLocalDate(dates.get(i + 1)).toEpochDay();
            // The first and last periods also take the days before and after the list.
            long lower = i == 0 ? Math.min(p0, from) : p0;
            long upper = i + 2 == dates.size() ? Math.max(p1, to) : p1;
            long shared = Math.min(upper, to) - Math.max(lower, from);
            if (shared > 0 && p1 > p0) {
                fraction = fraction.add(BigDecimal.valueOf(shared).divide(perYear.multiply(BigDecimal.valueOf(p1 - p0)), 16, RoundingMode.HALF_UP));
            }
        }
        return fraction.setScale(10, RoundingMode.HALF_UP);
    }

    private static BasisEnum requireBasis(BasisEnum basis) {
        if (basis == null) {
            throw new KDBizException("The day-count basis is not set.");
        }
        return basis;
    }

    private static Date adjust(WorkDays workDays, Date date, AdjustMethodEnum method) {
        if (date == null || method == null || method == AdjustMethodEnum.no_adjust) {
            return date;
        }
        int step = method == AdjustMethodEnum.backward ? -1 : 1;
        Date day = TcDateUtils.truncateDate(date);
        for (int i = 0; !workDays.isWorkDay(day); i++) {
            if (i > MAX_SEARCH_DAYS) {
                throw new KDBizException("The work calendars have no working day near " + TcDateUtils.formatString(date, "yyyy-MM-dd") + ".");
            }
            day = TcDateUtils.getNextDay(day, step);
        }
        return day;
    }

    private static Date delay(WorkDays workDays, Date date, int delay) {
        Date day = TcDateUtils.truncateDate(date);
        int step = delay < 0 ? -1 : 1;
        for (int left = Math.abs(delay), i = 0; left > 0; i++) {
            if (i > MAX_SEARCH_DAYS) {
                throw new KDBizException("The work calendars have no working day near " + TcDateUtils.formatString(date, "yyyy-MM-dd") + ".");
            }
            day = TcDateUtils.getNextDay(day, step);
            if (workDays.isWorkDay(day)) {
                left--;
            }
        }
        return day;
    }

    /** Working days of some calendars, read from them a window at a time, or of a given map. */
    private static final class WorkDays {

        private final Long[] calendarIds;
        private final Map<Date, Boolean> dateTypes;

        WorkDays(Collection<DynamicObject> calendars) {
            List<Long> ids = new ArrayList<>();
            if (calendars != null) {
                for (DynamicObject row : calendars) {
                    DynamicObject calendar = row.getDataEntityType().getProperty("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
                    if (calendar != null) {
                        ids.add(calendar.getLong("id"));
                    }
                }
            }
            this.calendarIds = ids.toArray(new Long[0]);
            this.dateTypes = new HashMap<>();
        }

        WorkDays(Map<Date, Boolean> dateTypes) {
            this.calendarIds = null;
            this.dateTypes = dateTypes == null ? new HashMap<>() : dateTypes;
        }

        boolean isWorkDay(Date day) {
            if (calendarIds != null && calendarIds.length > 0 && !dateTypes.containsKey(day)) {
                dateTypes.putAll(WorkCalendarHelper.getDateTypeMap(calendarIds, TcDateUtils.getLastDay(day, 62), TcDateUtils.getNextDay(day, 62)));
            }
            Boolean work = dateTypes.get(day);
            return work == null || work;
        }
    }
}
