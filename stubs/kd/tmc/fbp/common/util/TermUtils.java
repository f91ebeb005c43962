// Stand-in for the framework library's term utilities. A term is one or more counts with a unit,
// any case: "1Y" a year, "6M" six months, "1W" a week (seven days), "3D" three days, "1Y6M".
// A date moves by a term in years, then months (a month end stays in the month: Jan 31 + 1M is
// the month's last day), then days.
package kd.tmc.fbp.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

public final class TermUtils {

    private static final Pattern PART = Pattern.compile("(\\d+)([YMWD])");

    private TermUtils() {
    }

    /** The term's years, months and days under the keys "y", "m" and "d"; "1W" gives d = 7. */
    public static Map<String, Integer> getYMD(String term) {
        String text = term == null ? "" : term.trim().toUpperCase();
        Matcher matcher = PART.matcher(text);
        int y = 0;
        int m = 0;
        int d = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            int count = Integer.parseInt(matcher.group(1));
            switch (matcher.group(2)) {
                case "Y":
                    y += count;
                    break;
                case "M":
                    m += count;
                    break;
                case "W":
                    d += 7 * count;
                    break;
                default:
                    d += count;
            }
            end = matcher.end();
        }
        if (end == 0 || end != text.length()) {
            throw new KDBizException(String.format("%s is not a term such as 1Y, 6M, 1W or 3D.", term));
        }
        Map<String, Integer> ymd = new HashMap<>();
        ymd.put("y", y);
        ymd.put("m", m);
        ymd.put("d", d);
        return ymd;
    }

    /** The date one term after the given date. */
    public static Date getDateByTerm(String term, Date date) {
        Map<String, Integer> ymd = getYMD(term);
        return TcDateUtils.toDate(TcDateUtils.toLocalDate(date).plusYears(ymd.get("y")).plusMonths(ymd.get("m")).plusDays(ymd.get("d")));
    }

    /** The date one term after the base date, e.g. "1d" gives the next day. */
    public static Date getNextDateByBaseDate4ymd(String term, Date baseDate) {
        return getDateByTerm(term, baseDate);
    }
}
