/*
 * Supplies one SimpleMonthView per month and maps each position to a year and 0-based month,
 * counted from the start date's year plus the styled firstMonth offset. Selected and booked days
 * are kept as whole CalendarDay lists. Each bind filters them to day numbers for that page's month
 * and passes them, with the year, month and week start, to the view. The adapter is the day-click
 * listener for every page it creates and forwards taps to the DatePickerListener. The page count
 * runs through December 2100, trimmed by the styled first and last month.
 */
package dorbevik.com.available.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import dorbevik.com.available.R;

public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.ViewHolder> implements SimpleMonthView.OnDayClickListener {

    private static final int MONTHS_IN_YEAR = 12;
    private final TypedArray typedArray;
    /**
     * Holds the start date: its YEAR is the base year for positions and its MONTH the default
     * firstMonth.
     */
    private final Calendar calendar;
    private final Integer firstMonth;
    private final Integer lastMonth;
    private final Context mContext;

    private List<CalendarDay> mSelectedDays = new ArrayList<CalendarDay>();
    private List<CalendarDay> mBookedDays = new ArrayList<CalendarDay>();

    /**
     * DayPickerView updates this on each layout, and every page receives it at bind time.
     */
    public int mCalendarHeight=0;

    private DatePickerListener datePickerListener;

    //To enable Date selection
    private boolean isCalendarClickable = false;

    //Whether month and dates are shown
    private boolean isMonthVisible = true;

    /**
     * Applies the adapter's clickable and visibility flags once, at creation, so later flag
     * changes reach only holders created afterwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleMonthView simpleMonthView;

        public ViewHolder(View itemView, SimpleMonthView.OnDayClickListener listener) {
            super(itemView);
            simpleMonthView = (SimpleMonthView) itemView;
            simpleMonthView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            //enables date selection
            simpleMonthView.setClickable(isCalendarClickable);

            simpleMonthView.setOnDayClickListener(listener);

            //shows or hides month and dates
            simpleMonthView.setMonthVisible(isMonthVisible);
        }

    }

    public SimpleMonthAdapter(Context context, DatePickerListener datePickerListener, TypedArray typedArray, Date startDate) {
        this.typedArray = typedArray;
        calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        firstMonth = typedArray.getInt(R.styleable.DayPickerView_firstMonth, calendar.get(Calendar.MONTH));
        // For a January start this default is (0 - 1) % 12 = -1 in Java, which getItemCount treats
        // as no trimming at the end.
        lastMonth = typedArray.getInt(R.styleable.DayPickerView_lastMonth,
                (calendar.get(Calendar.MONTH) - 1) % MONTHS_IN_YEAR);
        mContext = context;
        this.datePickerListener = datePickerListener;
    }

    @NonNull
    @Override
    public SimpleMonthAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SimpleMonthView view = new SimpleMonthView(mContext, typedArray);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleMonthAdapter.ViewHolder holder, int position) {
        SimpleMonthView v = holder.simpleMonthView;

        HashMap<String, Integer> drawingParams = new HashMap<String, Integer>();
        int month;
        int year;


        // Example with firstMonth 3 and position 10: (10 + 3) % 12 = 1, February, and the year is
        // startYear + 13 / 12, the year after the start.
        int monthStart = (position % MONTHS_IN_YEAR + firstMonth) % MONTHS_IN_YEAR;
        month = monthStart;
        year = position / MONTHS_IN_YEAR + calendar.get(Calendar.YEAR)
                + ((firstMonth + (position % MONTHS_IN_YEAR)) / MONTHS_IN_YEAR);

        // Lists are filtered again on every bind, so a replaced list appears once pages are
        // rebound.
        List<Integer> selectedDates = getDates(year, month, mSelectedDays);
        v.setSelectedDays(selectedDates);

        List<Integer> bookedDates = getDates(year, month, mBookedDays);
        v.setBookedDays(bookedDates);

        v.reuse();

        drawingParams.put("year", year);
        drawingParams.put("month", month);
        // Week start follows the Calendar instance's default locale.
        drawingParams.put("week_start", calendar.getFirstDayOfWeek());
        v.CalendarHeight = mCalendarHeight;

        v.setMonthParams(drawingParams);
        v.invalidate();
    }

    /**
     * Linear scan returning day numbers whose year and month equal the page's; it returns an empty
     * list when none match and keeps duplicates.
     */
    private List<Integer> getDates(int year, int month, List<CalendarDay> calenderDays) {
        List<Integer> selectedDates = new ArrayList<Integer>();
        for (CalendarDay day : calenderDays) {
            if (day.year == year && day.month == month) selectedDates.add(day.day);
        }
        return selectedDates;
    }

    @Override
    public int getItemCount() {
        // With the default 2016 start, 12 * 85 = 1020 pages, January 2016 through December 2100,
        // when neither trim applies.
        int itemCount = 12 * (2100 - calendar.get(Calendar.YEAR) + 1);
        // Adjust the count for unwanted months
        if (firstMonth != -1) {
            // Drops the months before firstMonth in the first year.
            itemCount -= firstMonth;
        }
        if (lastMonth != -1) {
            // Drops the months after lastMonth in the final year; for example, lastMonth 5 removes
            // 12 - 5 - 1 = 6.
            itemCount = itemCount - (MONTHS_IN_YEAR - lastMonth - 1);
        }
        return itemCount;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCalendarClickable(boolean calendarClickable) {
        isCalendarClickable = calendarClickable;
    }

    public void setController(DatePickerListener controller) {
        this.datePickerListener = controller;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<CalendarDay> getSelectedDays() {
        return mSelectedDays;
    }


    public void setSelectedDates(List<CalendarDay> mSelectedDays) {
        // Keeps the caller's list by reference and rebinds every page so the highlights refresh.
        this.mSelectedDays = mSelectedDays;
        notifyDataSetChanged();
    }

    public void setBookedDates(List<CalendarDay> mBookedDays) {
        this.mBookedDays = mBookedDays;
        notifyDataSetChanged();
    }

    //Shows or hides month and dates
    public void setMonthVisible(boolean monthVisible) {
        isMonthVisible = monthVisible;
    }

    @Override
    public void onDayClick(SimpleMonthView view, CalendarDay calenderDay) {
        // A tap is dropped when the view reports no day or no listener is set yet.
        if (calenderDay != null && datePickerListener != null) {
            datePickerListener.onDayOfMonthSelected(calenderDay.year, calenderDay.month, calenderDay.day);
        }
    }
}
