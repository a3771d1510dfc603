/*
 * Shared top-level helpers that parse backend timestamps and dates, read nullable JSON fields,
 * downsample and Base64-encode bitmaps, and run small Activity UI actions such as toasts, dialogs,
 * hiding the keyboard and circular pictures. Most Kotlin extension functions have a plain twin
 * under a @JvmName. Both compile to the same static signature, such as copyToClipboard(Context,
 * String), so without the rename the JVM declarations would clash. Screen-sized image loading runs
 * in order: decodeImageForDeviceScreenSize reads the bounds, asks calculateInSampleSize for a
 * factor, then decodes.
 */
package dorbevik.com.available.Utility

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

import dorbevik.com.available.R
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus

/**
 * Returns only the first run of digits, so "id-0042x7" gives 42. It gives null when there is no
 * digit, or when the run is too large for a Long.
 */
fun getLong(fromString: String): Long? {
    return Regex("\\d+").find(fromString)?.value?.toLongOrNull()
}

/**
 * Measures the span against the current time with one-second granularity, so a date five minutes
 * old reads as a localized "5 minutes ago".
 */
fun timeAgoSinceDate(date:Date): String {
    return DateUtils.getRelativeTimeSpanString(date.time, Date().time, DateUtils.SECOND_IN_MILLIS).toString()
}

fun getDayOfMonthSuffix(n: Int): String {
    // This range is checked before n % 10, which would otherwise turn 11, 12 and 13 into "11st",
    // "12nd" and "13rd".
    if (n in 11..13) {
        return "th"
    }
    when (n % 10) {
        1 -> return "st"
        2 -> return "nd"
        3 -> return "rd"
        else -> return "th"
    }
}

/**
 * Sorts the dates and prints the month name only when the month differs from the previous date's,
 * so Mar 3, Apr 1 and Mar 5 become "Mar 3, 5, Apr 1".
 */
fun getDatesDisplayString(datesArray: Array<Date>):String{
    val builder = StringBuilder()
    val calendar = Calendar.getInstance()
    var currentMonth = -1
    for (date in datesArray.sortedArray()) {
        calendar.time = date
        if (calendar.get(Calendar.MONTH) != currentMonth) {
            currentMonth = calendar.get(Calendar.MONTH)
            builder.append("${DateFormat.format("MMM d", date)}, ")
        } else {
            currentMonth = calendar.get(Calendar.MONTH)
            builder.append("${DateFormat.format("d", date)}, ")
        }
    }
    // Drops the trailing ", " left by the loop. An empty array builds nothing, and dropLast on it
    // gives "".
    return builder.dropLast(2).toString()
}

@JvmName("datesDisplayString")
fun Array<Date>.getDatesDisplayString(): String = getDatesDisplayString(this)

/**
 * Multiplies by the screen density and truncates, so 16 dp at density 2.75 gives 44 px.
 */
fun getPixelForDp(dp: Int, resources: Resources): Int{
    return ((resources.displayMetrics.density) * dp).toInt()
}

fun Context.copyToClipboard(text: String){
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    var clip = ClipData.newPlainText("clipboard data", text)
    clipboard.setPrimaryClip(clip)
}

@JvmName("clipboardCopy")
fun copyToClipboard(context: Context, text: String) = context.copyToClipboard(text)

/**
 * The first decode only fills options.outWidth and options.outHeight without allocating pixels.
 * Those bounds must be set before calculateInSampleSize reads them.
 */
fun decodeImageForDeviceScreenSize(byteArray: ByteArray, context: Context): Bitmap{
    val options = BitmapFactory.Options().apply {
        // First decode with inJustDecodeBounds=true to check dimensions
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)


    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, context)

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false
    return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
}

fun getBase64StringForBitmap(bitmap: Bitmap, compressQuality:Int=50):String{
    val byteArrayOutputStream = ByteArrayOutputStream()
    // JPEG has no alpha channel, so transparent areas are not kept in the encoded image.
    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, byteArrayOutputStream) // Lower quality leads to smaller size
    val byteArray = byteArrayOutputStream.toByteArray()
    // NO_WRAP keeps the output on one line with no inserted line breaks.
    return Base64.encodeToString(byteArray, Base64.NO_WRAP)
}


/**
 * Doubles the factor while half of each side, divided by the factor, still reaches the screen
 * size. For a 3000x6000 image on a 1080x2340 screen, halves of 1500 and 3000 give 2. The image
 * then decodes at 1500x3000, never smaller than the screen.
 */
fun calculateInSampleSize(
    options: BitmapFactory.Options,
    context: Context
): Int {
    // Raw height and width of image
    val height: Int = options.outHeight
    val width: Int = options.outWidth
    var inSampleSize = 1
    // Targets are the screen's size in pixels
    val reqHeight = context.resources.displayMetrics.heightPixels
    val reqWidth = context.resources.displayMetrics.widthPixels

    // Images that already fit the screen keep a factor of 1 and decode at full size.
    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight
            && halfWidth / inSampleSize >= reqWidth
        ) {
            inSampleSize *= 2
        }
    }

    return  inSampleSize
}

fun dateTimeFromBackendUtcTimestamp(dataAsString:String): Date{
    // SimpleDateFormat reads any fraction as milliseconds, so the six-digit microsecond fraction is
    // cut to its first three digits: ".123456" is 123 ms.
    val backendDateFormatWithMicroseconds = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    backendDateFormatWithMicroseconds.timeZone = TimeZone.getTimeZone("UTC")
    // take(23) keeps exactly "yyyy-MM-ddTHH:mm:ss.SSS", so any zone suffix is ignored. Text that
    // does not match throws ParseException.
    val  date= backendDateFormatWithMicroseconds.parse(dataAsString.take(23))
    return date
}

fun dateFromBackendTimestamp(dateString: String):Date{
    // No time zone is set, so the device zone is used, unlike the UTC parse above; the fraction is
    // cut to milliseconds as there.
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    // Parsing the same string here and in dateTimeFromBackendUtcTimestamp gives Dates that differ
    // by the device's UTC offset.
    return parser.parse(dateString.take(23))
}

@JvmName("timestampToDate")
fun String.dateFromBackendTimestamp(): Date = dateFromBackendTimestamp(this)

fun dateFromBackendDateString(dateString: String):Date{
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Timezone shouldn't matter here since data is represented as date, not datetime
    return dateFormat.parse(dateString)
}

@JvmName("dateStringToDate")
fun String.dateFromBackendDateString(): Date = dateFromBackendDateString(this)

fun backendDateString(fromDate: Date): String{
    return DateFormat.format("yyyy-MM-dd", fromDate).toString()
}

@JvmName("dateToBackendDateString")
fun Date.backendDateString(): String = backendDateString(this)



fun JSONObject.getNullableBoolean(name: String): Boolean? {
    // isNull is true both for a missing key and for JSON null. Any other value that getBoolean
    // cannot read as a boolean throws JSONException.
    return if(this.isNull(name)){ null }else{ this.getBoolean(name) }
}


fun JSONObject.getNullableInt(name: String): Int? {
    // getInt coerces numbers and numeric strings, so 3.9 reads as 3.
    return if(this.isNull(name)){null}else{this.getInt(name)}
}

@JvmName("nullableInt")
fun getNullableInt(jsonObject: JSONObject, name: String): Int? = jsonObject.getNullableInt(name)


fun JSONObject.getNullableLong(name: String): Long? {
    // Like getNullableInt, but the value is coerced to a Long.
    return if(this.isNull(name)){null}else{this.getLong(name)}
}

@JvmName("nullableLong")
fun getNullableLong(jsonObject: JSONObject, name: String): Long? = jsonObject.getNullableLong(name)


fun JSONObject.getNullableString(name:String): String?{
    return if(this.isNull(name)){ null }else{ this.getString(name) }
}

@JvmName("nullableString")
fun getNullableString(jsonObject: JSONObject, name: String): String? = jsonObject.getNullableString(name)


fun JSONObject.getNullableJSONArray(name: String): JSONArray?{
    return if(this.isNull(name)){ null }else{ this.getJSONArray(name) }
}

@JvmName("nullableJSONArray")
fun getNullableJSONArray(jsonObject: JSONObject, name: String): JSONArray? = jsonObject.getNullableJSONArray(name)


inline fun <reified T> jsonArrayToArrayList(jsonObject: JSONObject, name: String): ArrayList<T>?{
    // A missing or null key gives null, while an empty array gives an empty list.
    val jsonArray: JSONArray = jsonObject.getNullableJSONArray(name)?: return null
    val arrayList = arrayListOf<T>()
    for(i in 0 until jsonArray.length()){
        // org.json reads small numbers as Integer, so they are widened when T is Long. Other
        // types are cast as they come, and a wrong T fails there.
        val item: T = jsonArray.get(i).let { if (T::class == Long::class && it is Number) it.toLong() else it } as T
        arrayList.add(item)
    }
    return arrayList
}

@JvmName("jsonArrayToList")
inline fun <reified T> JSONObject.jsonArrayToArrayList(name: String): ArrayList<T>? = jsonArrayToArrayList(this, name)


fun Activity.showErrorToast(message: String){
    val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
    // toast.view can be null for text toasts on newer Android. The safe calls then skip the
    // styling, and a default toast is shown.
    toast.view?.background = ContextCompat.getDrawable(this, R.drawable.toast_background)
    toast.view?.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
    toast.show()
}

@JvmName("errorToast")
fun showErrorToast(activity: Activity, message: String) = activity.showErrorToast(message)


fun Activity.showErrorDialog(message: String){
    // setCancelable(false) blocks back-press and outside-touch dismissal, so only the Close
    // button, whose listener is empty, closes the dialog.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setTitle("Error")
        .setPositiveButton("Close"){_, _ ->}
        .setCancelable(false)
        .show()
}

@JvmName("errorDialog")
fun showErrorDialog(activity: Activity, message: String) = activity.showErrorDialog(message)


fun Activity.hideKeyboard(){

    val inputMethodManager =
        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(this)
    }
    // A View created here is never attached, so it only stands in to supply a token.
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
}

@JvmName("keyboardHide")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()


fun ImageView.fromPictureDetail(picDetail: PictureDetail, alternateTextTV: TextView?){
    // Any status other than AVAILABLE or NOT_AVAILABLE leaves both the image and the text view
    // unchanged.
    if(picDetail.pictureStatus == PictureStatus.AVAILABLE){
        val imageData = Base64.decode(picDetail.base64ImageData, Base64.DEFAULT)
        // The decoded bitmap is made circular as it is, without downsampling or scaling.
        val stockBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val imageDrawable = RoundedBitmapDrawableFactory.create(this.resources, stockBitmap)
        imageDrawable.isCircular = true
        this.setImageDrawable(imageDrawable)
    }else if(picDetail.pictureStatus == PictureStatus.NOT_AVAILABLE){
        // Builds a 100x100 bitmap filled with one color. It is drawn as a circle and stands in for
        // the missing picture.
        val bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(ResourcesCompat.getColor(this.resources,R.color.colorImageBackground, null))
        val imageDrawable = RoundedBitmapDrawableFactory.create(this.resources, bitmap)
        imageDrawable.isCircular = true
        this.setImageDrawable(imageDrawable)
        // The alternate text is set only in this branch. An AVAILABLE picture leaves the text
        // view's earlier content in place.
        alternateTextTV?.let {
            it.text = picDetail.alternateText
        }
    }
}

@JvmName("pictureFromDetail")
fun fromPictureDetail(imageView: ImageView, picDetail: PictureDetail, alternateTextTV: TextView?) =
    imageView.fromPictureDetail(picDetail, alternateTextTV)
