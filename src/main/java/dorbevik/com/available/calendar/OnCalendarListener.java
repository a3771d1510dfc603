/*
 * Receives the year and 0-based month of the page showing once scrolling stops.
 */
package dorbevik.com.available.calendar;

public interface OnCalendarListener {
    void onMonthScrolled(int year, int month);
}
