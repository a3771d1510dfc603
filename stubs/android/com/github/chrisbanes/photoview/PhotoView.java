// Stand-in for the PhotoView library's PhotoView, which no registry serves here: an image view
// that shows its bitmap fitted to the view (ImageView's default FIT_CENTER), without zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
