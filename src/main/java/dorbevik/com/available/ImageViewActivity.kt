/*
 * Shows AvailableDataModel.imageViewActivityBitmap in a zoomable PhotoView, so callers must set
 * that bitmap before starting the activity; the back button simply finishes it.
 */
package dorbevik.com.available

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.github.chrisbanes.photoview.PhotoView

import dorbevik.com.available.ServerDataModels.AvailableDataModel

class ImageViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)

        findViewById<PhotoView>(R.id.photoView).setImageBitmap(AvailableDataModel.imageViewActivityBitmap)
        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
}
