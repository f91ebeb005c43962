// Stand-in for the framework library's date utilities: dates are whole days (local midnight),
// day steps and differences are counted in calendar days.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.exception.KDBizException;

public final class TcDateUtils {

    private TcDateUtils() {
    }

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date at midnight of its day; null stays null. */
    public static Date truncateDate(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    /** The date days calendar days before the given one. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** The date days calendar days after the given one. */
    public static Date getNextDay(Date date, int days) {
        return toDate(toLocalDate(date).plusDays(days));
    }

    /** Calendar days from start to end: positive when end is later, e.g. 2024-01-01 to 2024-03-14 is 73. */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    /** The date in the pattern (SimpleDateFormat); null gives null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The text read with the pattern (SimpleDateFormat); null or blank text gives null. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format("%s is not a date of the form %s.", text, pattern));
        }
    }

    /** The day of the date in the default time zone. */
    public static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The day at midnight in the default time zone. */
    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
