/*
 * A vertically paging month calendar: a RecyclerView that snaps to one full-size month page at a
 * time and is backed by SimpleMonthAdapter. Here position 0 is January of startDate's year. The
 * constructor reads the styled attributes, and init wires up the layout manager, snap helper,
 * scroll listener, adapter and spacing. A one-shot layout listener captures the first bound month
 * view; until then the selected and booked setters do nothing and the month-day getters return
 * null. When a scroll settles, the visible position becomes a year and 0-based month and goes to
 * the OnCalendarListener, while onLayout keeps the adapter's page height current.
 */
package dorbevik.com.available.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.Months;

import dorbevik.com.available.R;

public class DayPickerView extends RecyclerView {

    private DatePickerListener mController;
    protected SimpleMonthAdapter mAdapter;
    private int mCalendarHeight;
    /**
     * Styled attributes are handed to the adapter and to every month view, so they must be
     * obtained before init runs setUpAdapter.
     */
    private TypedArray typedArray;

    protected Context mContext;
    private RecyclerView.OnScrollListener onScrollListener;
    private OnCalendarListener monthListener;
    /**
     * Fixed origin for month positions; scroll reports, gotoDate and both month-day getters count
     * months from here.
     */
    private LocalDate startDate = new LocalDate(2016, 1, 1);
    /**
     * Null until the first layout binds a page; a non-null value acts as the readiness flag for
     * the setters and getters.
     */
    private SimpleMonthView mCurrentMonthView;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the view stays empty: no attributes, adapter or listeners are set
        // up.
        if (isInEditMode())
            return;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayPickerView);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        init(context);
    }

    public void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // Attaching a SnapHelper throws if a fling listener is already set, so any existing one is
        // cleared first, for example when init runs a second time.
        setOnFlingListener(null);
        // Snaps one item per fling; since month views fill the parent, each fling settles on a
        // single whole month.
        new PagerSnapHelper().attachToRecyclerView(this);
        mContext = context;
        // Must be created before setUpListView, which registers it.
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
                // Reports only once scrolling has fully stopped and a listener is set, so a fling
                // across several months yields one callback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && monthListener != null) {
                    int position = getCurrentPosition();
                    mCurrentMonthView = (SimpleMonthView) recyclerView.findViewHolderForAdapterPosition(position).itemView;
                    updateOnScroll();
                }
            }
        };

        // When reached from the constructor, mController is still null, so the adapter starts
        // without one until setController pushes it in.
        setUpListView();
        setUpAdapter();
        setAdapter(mAdapter);
        addItemDecoration(new RecyclerViewMargin());

        // One-shot listener. It captures the first month view, which unlocks the setters and
        // getters below, and then removes itself; while the calendar has no month laid out (it is
        // hidden) it waits for a later layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewHolder holder = findViewHolderForAdapterPosition(getCurrentPosition());
                if (holder == null) {
                    return;
                }

                mCurrentMonthView = (SimpleMonthView) holder.itemView;

                // onCalendarReady fires only if setController ran before this first successful
                // layout; the listener is removed either way, so a controller set later never gets
                // this callback.
                if (mController != null) {
                    mAdapter.notifyDataSetChanged();
                    mController.onCalendarReady();
                }

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The height is copied into the adapter so pages bound afterwards receive it; at adapter
        // creation it is still 0.
        mCalendarHeight = getHeight();
        if (mAdapter != null) mAdapter.mCalendarHeight = mCalendarHeight;
    }

    private void updateOnScroll() {
        if (mCurrentMonthView != null) {
            int position = getCurrentPosition();
            // Example: position 14 gives 2016 + 14 / 12 = 2017 and month 14 % 12 = 2, which is
            // March as a 0-based month.
            int year = startDate.getYear() + (position / 12);
            int month = position % 12;
            monthListener.onMonthScrolled(year, month);
        }
    }

    private int getCurrentPosition() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        // Prefers the page that is fully on screen; mid-scroll this is -1, so it falls back to the
        // last partly visible page, which is still -1 if nothing is laid out.
        int currentPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (currentPosition < 0) currentPosition = linearLayoutManager.findLastVisibleItemPosition();
        return currentPosition;
    }

    protected void setUpAdapter() {
        // Created only once; a repeat call just rebinds the existing adapter.
        if (mAdapter == null) {
            mAdapter = new SimpleMonthAdapter(getContext(), mController, typedArray, startDate.toDate());
            mAdapter.mCalendarHeight = mCalendarHeight;
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void setUpListView() {
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(onScrollListener);
        setFadingEdgeLength(0);
    }

    /**
     * Forwarded to the adapter, which delivers day taps to the controller.
     */
    public void setController(DatePickerListener controller) {
        mController = controller;
        mAdapter.setController(mController);
    }

    public void setMonthListener(OnCalendarListener monthListener) {
        this.monthListener = monthListener;
    }

    public void setCalendarClickable(boolean isClickable) {
        mAdapter.setCalendarClickable(isClickable);
    }

    public void setMonthVisible(boolean isMonthVisible) {
        mAdapter.setMonthVisible(isMonthVisible);
    }

    public void gotoDate(LocalDate date) {
        // Counts whole months from startDate; for example, 2017-03-20 gives 14, the March 2017
        // page, reached without animation.
        int months = Months.monthsBetween(startDate, date).getMonths();
        scrollToPosition(months);
    }

    public List<CalendarDay> getSelectedDays() {
        return mAdapter.getSelectedDays();
    }

    public void setSelectedDays(List<CalendarDay> selectedDays) {
        // Ignored until the first page has been captured, so call it after onCalendarReady.
        if (mCurrentMonthView != null) {
            mAdapter.setSelectedDates(selectedDays);
        }
    }

    public void setBookedDays(List<CalendarDay> bookedDays) {
        if (mCurrentMonthView != null) {
            mAdapter.setBookedDates(bookedDays);
        }
    }

    public LocalDate getCurrentMonthFirstDay() {
        if (mCurrentMonthView != null) {
            int position = getCurrentPosition();
            int year = startDate.getYear() + (position / 12);
            int month = position % 12;
            // LocalDate months are 1-based, hence month + 1.
            return new LocalDate(year, month + 1, 1);
        }

        return null;
    }

    public LocalDate getCurrentMonthLastDay() {
        if (mCurrentMonthView != null) {
            int position = getCurrentPosition();
            int year = startDate.getYear() + (position / 12);
            int month = position % 12;
            // The last day comes from CalendarUtils, given the 0-based month and the year.
            return new LocalDate(year, month + 1, CalendarUtils.getDaysInMonth(month, year));
        }
        return null;
    }
}
