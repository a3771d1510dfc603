/*
 * Holds one calendar date as year, 0-based month and day of month, taken from the current time,
 * from a millisecond instant read in the device time zone, or from the three fields as given.
 * Equality and hashing use only these fields, and the text form prints the month 1-based, so month
 * 0, day 5 of a year Y reads "Y-1-5".
 */
package dorbevik.com.available.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar; month is 0-based as in java.util.Calendar.
 */
public class CalendarDay {
    public int year;
    public int month;
    public int day;

    public CalendarDay() {
        this(System.currentTimeMillis());
    }

    public CalendarDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Midnight of this day in the device time zone.
     */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the hour, minute, second and millisecond, which would otherwise
        // keep the current time of day.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CalendarDay)) return false;
        CalendarDay that = (CalendarDay) other;
        return year == that.year && month == that.month && day == that.day;
    }

    @Override
    public int hashCode() {
        // Days run from 1 to 31, so each valid date gives its own value: day 31 of one month can
        // only meet day 0 of the next.
        return (year * 12 + month) * 31 + day;
    }

    @Override
    public String toString() {
        return year + "-" + (month + 1) + "-" + day;
    }
}
