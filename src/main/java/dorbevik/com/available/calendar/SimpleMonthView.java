/*
 * Draws one month as a grid of seven columns and six rows under a header, using colours and text
 * sizes read from the styled attributes, with defaults scaled by screen density. The caller sets
 * year, month and week start through setMonthParams, along with the selected and booked day
 * numbers and the listener, then calls reuse for a new layout. Drawing and touch both derive a
 * day's cell from the same offset of the first weekday, so a tap maps back to the day drawn under
 * it. Height comes from CalendarHeight when it is positive, or else from the header height.
 */
package dorbevik.com.available.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import dorbevik.com.available.R;

/**
 * Draws one month: its name (unless hidden), the week day names and a grid of day numbers. Selected days get a
 * filled circle, booked days a ring, today a coloured number. A tap on a day number is reported
 * to the OnDayClickListener while the view is clickable.
 */
public class SimpleMonthView extends View {

    public interface OnDayClickListener {
        void onDayClick(SimpleMonthView view, CalendarDay day);
    }

    /**
     * When positive it fixes the measured height. Otherwise the height is the header plus six rows
     * of three quarters of the header, e.g. 56 + 6 * 56 * 3 / 4 = 308 px.
     */
    public int CalendarHeight = 0;

    private final Paint monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int colorCurrentDay, colorSelectedBackground, colorSelectedText, colorBookedBackground,
            colorBookedText, colorNormalDay;
    /**
     * Holds the month name, whose baseline sits at 45% of this height, and the week day names at
     * 90%. Touches above this line are ignored.
     */
    private final int headerHeight;

    private OnDayClickListener onDayClickListener;
    private boolean isMonthVisible = true;
    /**
     * Day-of-month numbers. The setters store the caller's list itself, so later changes to that
     * list show on the next draw.
     */
    private List<Integer> selectedDays = new ArrayList<Integer>();
    private List<Integer> bookedDays = new ArrayList<Integer>();
    private int year;
    private int month;
    /**
     * Calendar day-of-week constant for the first column, replaced by a "week_start" entry when
     * one is passed.
     */
    private int weekStart = Calendar.SUNDAY;

    public SimpleMonthView(Context context, TypedArray typedArray) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        colorCurrentDay = typedArray.getColor(R.styleable.DayPickerView_colorCurrentDay, Color.rgb(30, 136, 229));
        colorSelectedBackground = typedArray.getColor(R.styleable.DayPickerView_colorSelectedDayBackground, Color.rgb(67, 160, 71));
        colorSelectedText = typedArray.getColor(R.styleable.DayPickerView_colorSelectedDayText, Color.WHITE);
        colorBookedBackground = typedArray.getColor(R.styleable.DayPickerView_colorBookedDayBackground, Color.rgb(251, 140, 0));
        colorBookedText = typedArray.getColor(R.styleable.DayPickerView_colorBookedDayText, Color.BLACK);
        colorNormalDay = typedArray.getColor(R.styleable.DayPickerView_colorNormalDay, Color.DKGRAY);
        monthPaint.setColor(typedArray.getColor(R.styleable.DayPickerView_colorMonthName, Color.BLACK));
        monthPaint.setTextSize(typedArray.getDimension(R.styleable.DayPickerView_textSizeMonth, 18 * density));
        monthPaint.setFakeBoldText(true);
        monthPaint.setTextAlign(Paint.Align.CENTER);
        dayNamePaint.setColor(typedArray.getColor(R.styleable.DayPickerView_colorDayName, Color.GRAY));
        dayNamePaint.setTextSize(typedArray.getDimension(R.styleable.DayPickerView_textSizeDayName, 12 * density));
        dayNamePaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(typedArray.getDimension(R.styleable.DayPickerView_textSizeDay, 16 * density));
        dayPaint.setTextAlign(Paint.Align.CENTER);
        headerHeight = typedArray.getDimensionPixelSize(R.styleable.DayPickerView_headerMonthHeight, (int) (56 * density));
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    public void setMonthVisible(boolean monthVisible) {
        isMonthVisible = monthVisible;
    }

    public void setSelectedDays(List<Integer> days) {
        selectedDays = days;
    }

    public void setBookedDays(List<Integer> days) {
        bookedDays = days;
    }

    /**
     * Only asks for a new layout pass, so that new params and day lists are measured and drawn
     * again.
     */
    public void reuse() {
        requestLayout();
    }

    public void setMonthParams(HashMap<String, Integer> params) {
        // "year" and "month" must be present, since unboxing a missing entry throws
        // NullPointerException.
        year = params.get("year");
        month = params.get("month");
        if (params.containsKey("week_start")) weekStart = params.get("week_start");
    }

    private int firstDayOffset() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. A month starting on Wednesday (4) with
        // a Monday (2) start gives (4 - 2 + 7) % 7 = 2, the third column. Adding 7 keeps it
        // non-negative: a Sunday first day with a Monday start gives 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
    }

    private int rowHeight() {
        // Six rows are always reserved, since a month can touch six weeks. The floor of 1 keeps
        // the touch division finite when the height is still 0 before layout.
        return Math.max(1, (getHeight() - headerHeight) / 6);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = CalendarHeight > 0 ? CalendarHeight : headerHeight + 6 * headerHeight * 3 / 4;
        // The width is taken from the spec's size in every measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        String monthName = new DateFormatSymbols().getMonths()[month] + " " + year;
        // A calendar that labels its months itself hides the month name.
        if (isMonthVisible) canvas.drawText(monthName, getWidth() / 2f, headerHeight * 0.45f, monthPaint);
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        for (int column = 0; column < 7; column++) {
            // getShortWeekdays is indexed 1 to 7 with index 0 empty. With weekStart Monday (2),
            // column 0 reads index (1 + 0) % 7 + 1 = 2 and column 6 wraps to 1, Sunday.
            String name = dayNames[(weekStart - 1 + column) % 7 + 1];
            canvas.drawText(name, cellWidth * (column + 0.5f), headerHeight * 0.9f, dayNamePaint);
        }
        Calendar today = Calendar.getInstance();
        int rowHeight = rowHeight();
        int offset = firstDayOffset();
        for (int day = 1; day <= CalendarUtils.getDaysInMonth(month, year); day++) {
            // Cell index counts blank leading cells. With offset 2, day 10 is cell 11: column 4,
            // row 1.
            int cell = offset + day - 1;
            float x = cellWidth * (cell % 7 + 0.5f);
            float y = headerHeight + rowHeight * (cell / 7 + 0.5f);
            // 40% of the smaller cell side keeps neighbouring circles apart.
            float radius = Math.min(cellWidth, rowHeight) * 0.4f;
            int textColor = colorNormalDay;
            if (selectedDays.contains(day)) {
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(colorSelectedBackground);
                canvas.drawCircle(x, y, radius, circlePaint);
                textColor = colorSelectedText;
            }
            // The ring is drawn after the fill, so a day both selected and booked shows both and
            // keeps the selected text colour.
            if (bookedDays.contains(day)) {
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(radius / 5);
                circlePaint.setColor(colorBookedBackground);
                canvas.drawCircle(x, y, radius, circlePaint);
                if (!selectedDays.contains(day)) textColor = colorBookedText;
            }
            // Today's colour applies only while no selected or booked colour was chosen.
            if (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
                    && today.get(Calendar.DAY_OF_MONTH) == day && textColor == colorNormalDay) {
                textColor = colorCurrentDay;
            }
            dayPaint.setColor(textColor);
            // Ascent is negative, so subtracting half of ascent plus descent centres the digits
            // vertically on y.
            canvas.drawText(String.valueOf(day), x, y - (dayPaint.descent() + dayPaint.ascent()) / 2, dayPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while not clickable lets the touch pass to the views behind.
        if (!isClickable()) return false;
        // Only the lift of the finger counts. A zero width would otherwise divide by zero below.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() > headerHeight && getWidth() > 0) {
            int column = (int) (event.getX() * 7 / getWidth());
            int row = (int) ((event.getY() - headerHeight) / rowHeight());
            // This inverts the drawing math: column 4, row 1 with offset 2 gives 7 + 4 - 2 + 1 =
            // 10.
            int day = row * 7 + column - firstDayOffset() + 1;
            // Blank cells before day 1 or after the last day produce out-of-range numbers and are
            // ignored.
            if (day >= 1 && day <= CalendarUtils.getDaysInMonth(month, year) && onDayClickListener != null) {
                onDayClickListener.onDayClick(this, new CalendarDay(year, month, day));
            }
        }
        // Consuming every event, the initial press included, is what lets the later ACTION_UP
        // reach this view.
        return true;
    }
}
