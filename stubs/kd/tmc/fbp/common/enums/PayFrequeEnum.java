// Stand-in for the framework library's payment frequencies; a bill stores the constant's name,
// the name is the term ("3m") and month/day give the length of one period.
package kd.tmc.fbp.common.enums;

import java.util.Calendar;
import java.util.Date;

public enum PayFrequeEnum {

    m1("1m", 1, 0),
    m2("2m", 2, 0),
    m3("3m", 3, 0),
    m4("4m", 4, 0),
    m5("5m", 5, 0),
    m6("6m", 6, 0),
    m7("7m", 7, 0),
    m8("8m", 8, 0),
    m9("9m", 9, 0),
    m10("10m", 10, 0),
    m11("11m", 11, 0),
    m12("12m", 12, 0);

    private final String name;
    private final int month;
    private final int day;

    PayFrequeEnum(String name, int month, int day) {
        this.name = name;
        this.month = month;
        this.day = day;
    }

    public String getName() {
        return name;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public static PayFrequeEnum getEnumByName(String name) {
        for (PayFrequeEnum freq : values()) {
            if (freq.name.equals(name)) {
                return freq;
            }
        }
        return null;
    }

    /** The date one period of the frequency after the given date. */
    public static Date getNextDateByPayfreq(Date date, PayFrequeEnum freq) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, freq.month);
        calendar.add(Calendar.DAY_OF_MONTH, freq.day);
        return calendar.getTime();
    }
}
