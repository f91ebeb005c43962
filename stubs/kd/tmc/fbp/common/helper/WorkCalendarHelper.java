// Stand-in for the work calendar service, reading bd_workcalendar rows from the store. A calendar
// has "weekend", the rest days of the week as ISO numbers ("6,7" = Saturday and Sunday; empty =
// none), and entry rows (date, workday) that make single dates holidays (workday false) or working
// days (workday true) against that rule. A date is a working day when it is one in every calendar.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

public final class WorkCalendarHelper {

    private WorkCalendarHelper() {
    }

    /** Each date from begin to end (both included) -> whether it is a working day in all the calendars. */
    public static Map<Date, Boolean> getDateTypeMap(Long[] calendarIds, Date begin, Date end) {
        Object[] ids = Arrays.stream(calendarIds).filter(Objects::nonNull).toArray();
        DynamicObject[] calendars = ids.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("bd_workcalendar", "weekend,entryentity", new QFilter[]{new QFilter("id", "in", ids)});
        List<List<Integer>> weekends = new ArrayList<>();
        List<Map<Date, Boolean>> exceptions = new ArrayList<>();
        for (DynamicObject calendar : calendars) {
            List<Integer> weekend = new ArrayList<>();
            for (String day : calendar.getString("weekend").split(",")) {
                if (!day.trim().isEmpty()) {
                    weekend.add(Integer.parseInt(day.trim()));
                }
            }
            weekends.add(weekend);
            Map<Date, Boolean> days = new HashMap<>();
            for (DynamicObject row : calendar.getDynamicObjectCollection("entryentity")) {
                days.put(TcDateUtils.truncateDate(row.getDate("date")), row.getBoolean("workday"));
            }
            exceptions.add(days);
        }
        Map<Date, Boolean> dateTypes = new HashMap<>();
        for (Date date = TcDateUtils.truncateDate(begin); !date.after(end); date = TcDateUtils.getNextDay(date, 1)) {
            int dayOfWeek = TcDateUtils.toLocalDate(date).getDayOfWeek().getValue();
            boolean work = true;
            for (int i = 0; i < weekends.size() && work; i++) {
                Boolean listed = exceptions.get(i).get(date);
                work = listed != null ? listed : !weekends.get(i).contains(dayOfWeek);
            }
            dateTypes.put(date, work);
        }
        return dateTypes;
    }
}
