// Stand-in for the image cropper library's CropImageView, which no registry serves here: only the
// option enums that CropImage's builder takes. There is no crop view; CropImageActivity crops
// without any UI of its own.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** Whether the crop area shows guidelines; kept as an option, there is no crop area to show. */
    public enum Guidelines {
        /**
         * Only ON here, while the library's Guidelines also has OFF and ON_TOUCH.
         */
        ON
    }

    /** The shape of the result: the whole rectangle, or an oval with transparent corners. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
