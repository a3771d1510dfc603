/*
 * Callbacks a calendar host implements for day taps and first-layout readiness.
 */
package dorbevik.com.available.calendar;

public interface DatePickerListener {
    public void onDayOfMonthSelected(int year, int month, int day);

    void onCalendarReady();
}
