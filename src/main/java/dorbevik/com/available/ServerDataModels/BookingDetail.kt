/*
 * Holds one booking of a job: the shared job fields from JobDetailBase plus the booking's id,
 * booked date, private notes, status and the job owner's rating. It is built either from a backend
 * JSON object or from a Parcel. writeToParcel and the Parcel constructor must handle the fields in
 * the same order. bookedDayOrdinal derives a display day from bookedDate each time it is read.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.getDayOfMonthSuffix
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableString

data class BookingDetail(
    override var jobId: Long = -1,

    override var name: String = "",

    override var occupation: String = "",
    override var description: String = "",

    override var dates: JSONArray = JSONArray(),

    override var time: String? = null,

    override var location: String? = null,

    override var base64PictureData: String? = null,

    override var rate:String = "",

    override var isClosed: Boolean = false,

    override var jobOwnerId:Long = -1,

    override var jobOwnerName:String = "",

    override var isPicturePresent: Boolean = false,

    var bookingId: Long = -1,

    var bookedDate: Date = Date(0),

    var privateNotes: String? = null,

    var bookingStatusId: Int = -1,
    var bookingStatus: String = "",

    var jobOwnerRating: Int? = null

    ) : JobDetailBase(), Parcelable {

    /**
     * Shared job fields are filled first through baseInitFromJson, then the booking fields.
     * getLong, getString and getInt throw JSONException when a key is absent, so booking_id,
     * booked_date, booking_status_id and booking_status are required.
     */
    constructor(jsonObject: JSONObject) : this() {
        baseInitFromJson(jsonObject)

        bookingId = jsonObject.getLong("booking_id")
        val dateString = jsonObject.getString("booked_date")
        bookedDate = dateFromBackendDateString(dateString)

        privateNotes = getNullableString(jsonObject, "private_notes")
        bookingStatusId = jsonObject.getInt("booking_status_id")
        bookingStatus = jsonObject.getString("booking_status")
        jobOwnerRating = getNullableInt(jsonObject, "job_owner_rating")
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Changing one side alone
     * misaligns every later field.
     */
    constructor(source: Parcel) : this() {
        jobId = source.readLong()
        name = source.readString()
        occupation = source.readString()
        description = source.readString()
        // dates crosses the Parcel as JSON text and is parsed into a new JSONArray here.
        dates = JSONArray(source.readString())
        time = source.readString()
        location = source.readString()
        base64PictureData = source.readString()
        rate = source.readString()
        // Booleans are written as 1 or 0, and any other int reads as false.
        isClosed = 1 == source.readInt()
        jobOwnerId = source.readLong()
        jobOwnerName = source.readString()
        isPicturePresent = 1 == source.readInt()
        bookingId = source.readLong()
        bookedDate = source.readSerializable() as Date
        privateNotes = source.readString()
        bookingStatusId = source.readInt()
        bookingStatus = source.readString()
        // readValue pairs with writeValue, so a null rating comes back as null rather than zero.
        jobOwnerRating = source.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * Computed on every read in the default time zone; for example, a date on the 21st gives "21"
     * followed by what getDayOfMonthSuffix returns for 21.
     */
    val bookedDayOrdinal : String
        get() {
            val cal = Calendar.getInstance()

            cal.time = bookedDate

            val suffix = getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH))

            return "${cal.get(Calendar.DAY_OF_MONTH)}$suffix"
        }

    private fun setBookedDayOrdinal(string: String) {
        // Noop
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(jobId)
        writeString(name)
        writeString(occupation)
        writeString(description)
        writeString(dates.toString())
        writeString(time)
        writeString(location)
        writeString(base64PictureData)
        writeString(rate)
        writeInt((if(isClosed) {1} else {0}))
        writeLong(jobOwnerId)
        writeString(jobOwnerName)
        writeInt((if(isPicturePresent) {1} else {0}))
        writeLong(bookingId)
        // Sent through Java serialization and cast back to Date on read.
        writeSerializable(bookedDate)
        writeString(privateNotes)
        writeInt(bookingStatusId)
        writeString(bookingStatus)
        writeValue(jobOwnerRating)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookingDetail> = object : Parcelable.Creator<BookingDetail> {
            override fun createFromParcel(source: Parcel): BookingDetail = BookingDetail(source)
            override fun newArray(size: Int): Array<BookingDetail?> = arrayOfNulls(size)
        }
    }
}
