// Stand-in for the HashtagView library's HashtagView, which no registry serves here: a flow layout
// showing one TextView per tag, with the tag's text as given, wrapping onto new rows as needed.
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;

public class HashtagView extends ViewGroup {

    // Gaps between tags in a row and between rows, in dp
    private static final int HORIZONTAL_SPACING_DP = 8;
    private static final int VERTICAL_SPACING_DP = 4;

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private Typeface typeface;

    public HashtagView(Context context) {
        this(context, null);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The HashtagView library styles its tags from the view's XML attributes, but this stub
        // reads none of them: the tags' spacing is fixed, converted here from dp to pixels (8dp at
        // density 2.0 gives 16px).
        float density = context.getResources().getDisplayMetrics().density;
        horizontalSpacing = Math.round(HORIZONTAL_SPACING_DP * density);
        verticalSpacing = Math.round(VERTICAL_SPACING_DP * density);
    }

    /** Shows these tags in place of any shown before. */
    public void setData(List<String> tags) {
        removeAllViews();
        for (String tag : tags) {
            TextView tagView = new TextView(getContext());
            tagView.setText(tag);
            if (typeface != null) {
                tagView.setTypeface(typeface);
            }
            addView(tagView);
        }
    }

    /** The typeface of the tags, those shown now and those set later. */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(typeface);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxRowWidth), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int widestRow = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int totalHeight = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            if (!rowEmpty && rowWidth + horizontalSpacing + childWidth > maxRowWidth) {
                // The tag doesn't fit beside the others, so it starts the next row
                widestRow = Math.max(widestRow, rowWidth);
                totalHeight += rowHeight + verticalSpacing;
                rowWidth = 0;
                rowHeight = 0;
                rowEmpty = true;
            }
            rowWidth += (rowEmpty ? 0 : horizontalSpacing) + childWidth;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            rowEmpty = false;
        }
        if (!rowEmpty) {
            widestRow = Math.max(widestRow, rowWidth);
            totalHeight += rowHeight;
        }

        int width = widestRow + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Same rows as onMeasure, now over the width actually given
        int maxRowWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (!rowEmpty && x - getPaddingLeft() + horizontalSpacing + childWidth > maxRowWidth) {
                x = getPaddingLeft();
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
                rowEmpty = true;
            }
            if (!rowEmpty) {
                x += horizontalSpacing;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            rowEmpty = false;
        }
    }
}
