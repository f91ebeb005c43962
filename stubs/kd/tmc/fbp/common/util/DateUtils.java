// Stand-in for the framework library's general date utilities; the same day-based dates as
// TcDateUtils, which does the work.
package kd.tmc.fbp.common.util;

import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date getCurrentDate() {
        return TcDateUtils.getCurrentDate();
    }

    public static String formatString(Date date, String pattern) {
        return TcDateUtils.formatString(date, pattern);
    }

    public static Date stringToDate(String text, String pattern) {
        return TcDateUtils.stringToDate(text, pattern);
    }
}
