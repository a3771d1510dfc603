/*
 * Item decoration that adds a fixed 30-pixel gap below every calendar page; RecyclerView reserves
 * this offset outside each item's bounds.
 */
package dorbevik.com.available.calendar;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewMargin extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = 30;
    }
}
