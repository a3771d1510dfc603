/*
 * Tracks a picture's load state, starting UNLOADED, with optional alt text, base64 data and update
 * time.
 */
package dorbevik.com.available.ServerDataModels

import java.util.Date

data class PictureDetail(
    var pictureStatus: PictureStatus = PictureStatus.UNLOADED,
    var alternateText: String? = null,
    var base64ImageData: String? = null,
    var lastUpdated: Date? = null
)
