/*
 * Gives the number of days in a month by asking a cleared Calendar, set to that month's first day,
 * for its actual maximum.
 */
package dorbevik.com.available.calendar;

import java.util.Calendar;

public class CalendarUtils {
    /**
     * month is 0-based (0 to 11).
     */
    public static int getDaysInMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
