/*
 * Models one job booking by pairing the shared job fields from JobDetailBase with the booked
 * user's booking data. It is built either from a server JSON object or restored from an Android
 * Parcel. The JSON constructor fills the base fields through baseInitFromJson and then reads the
 * booking keys. The Parcel constructor and writeToParcel must keep exactly the same field order,
 * because Parcel reads are positional.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableString

data class BookedUserDetail (
    override var jobId :Long = -1L,
    override var name: String = "",
    override var occupation: String = "",
    override var description: String = "",
    override var dates: JSONArray = JSONArray(),
    override var time: String? = null,
    override var location: String? = null,
    override var base64PictureData: String? = null,
    override var rate: String = "",
    override var isClosed: Boolean = false,
    override var jobOwnerId: Long = -1L,
    override var jobOwnerName: String = "",
    override var isPicturePresent: Boolean = false,
    var bookingId: Long = -1L,
    var bookedUserId: Long = -1L,
    var userFullname: String = "",
    var userLocation: String? = null,
    var bookingStatusId: Long = -1L,
    var bookingStatus: String = "",
    var workerRating: Int? = null)
    : JobDetailBase(), Parcelable {

    /**
     * Starts from the defaults, so any base field that baseInitFromJson leaves unset keeps its
     * default. getLong and getString throw JSONException when a key is missing, while
     * user_location and worker_rating are read through the nullable helpers.
     */
    constructor(jsonObject : JSONObject): this() {
        baseInitFromJson(jsonObject)

        this.bookingId = jsonObject.getLong("booking_id")
        this.bookedUserId = jsonObject.getLong("booked_user_id")
        this.userFullname = jsonObject.getString("user_fullname")
        this.userLocation = jsonObject.getNullableString("user_location")
        this.bookingStatusId = jsonObject.getLong("booking_status_id")
        this.bookingStatus = jsonObject.getString("booking_status")
        this.workerRating = jsonObject.getNullableInt("worker_rating")
    }

    /**
     * Arguments follow the primary constructor's order and mirror writeToParcel one for one. The
     * dates array travels as JSON text and is reparsed here, and each boolean travels as an int
     * compared with 1.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        JSONArray(source.readString()),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readLong(),
        source.readString(),
        1 == source.readInt(),
        source.readLong(),
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readLong(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as? Int
    )

    /**
     * workerRating is written with writeValue rather than writeInt so a null rating survives the
     * round trip, and the read side casts it back with as? Int.
     */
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
        writeInt((if (isClosed) 1 else 0))
        writeLong(jobOwnerId)
        writeString(jobOwnerName)
        writeInt((if (isPicturePresent) 1 else 0))
        writeLong(bookingId)
        writeLong(bookedUserId)
        writeString(userFullname)
        writeString(userLocation)
        writeLong(bookingStatusId)
        writeString(bookingStatus)
        writeValue(workerRating)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable mechanism looks up by
         * that name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<BookedUserDetail> {
            override fun createFromParcel(source: Parcel): BookedUserDetail = BookedUserDetail(source)
            override fun newArray(size: Int): Array<BookedUserDetail?> = arrayOfNulls(size)
        }
    }
}
