/*
 * Holds one job-history entry for a user. It can be built from a backend JSON object or from an
 * Android Parcel, and it writes itself back to a Parcel so it can be passed between app
 * components. The JSON constructor starts from default values, then overwrites every field from
 * named keys. The Parcel constructor reads fields by position, in the same order that
 * writeToParcel writes them, so the two must be changed together. The dates field keeps the raw
 * JSON array of date strings, which are turned into Date values only when datesDisplayString is
 * read.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.getDatesDisplayString
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString

data class UserJobHistoryDetail(var jobHistoryTypeId: Long = -1L,
                                var jobId: Long = -1L,
                                var name: String = "",
                                var occupation: String = "",
                                var jobMonthYear: Date = Date(0),
                                var description: String = "",
                                var dates: JSONArray = JSONArray(),
                                var time: String? = null,
                                var location: String? = null,
                                var rate: String = "",
                                var jobOwnerId: Long? = null,
                                var jobOwnerName: String? = null,
                                var isPicturePresent: Boolean = false,
                                var bookingIdForPicture: Long? = null,
                                var jobOwnerRating: Int? = null,
                                var workerRating: Int? = null) : Parcelable {

    /**
     * Required keys are read with org.json getters, which throw JSONException when a key is
     * missing or has the wrong type, so a malformed object fails here instead of leaving the
     * defaults in place.
     */
    constructor(jsonObject: JSONObject) :
    this(jobHistoryTypeId = -1,
            jobId = -1L,
            name = "",
            occupation = "",
            jobMonthYear = Date(0),
            description = "",
            dates = JSONArray(),
            time = null,
            location = null,
            rate = "",
            jobOwnerId = null,
            jobOwnerName = null,
            isPicturePresent = false,
            bookingIdForPicture = null,
            jobOwnerRating = null,
            workerRating = null){
        this.jobHistoryTypeId = jsonObject.getLong("job_history_type_id")
        this.jobId = jsonObject.getLong("job_id")
        this.name = jsonObject.getString("job_name")
        this.occupation = jsonObject.getString("job_occupation")
        this.jobMonthYear = dateFromBackendDateString(jsonObject.getString("job_month_year"))
        this.description = jsonObject.getString("job_description")
        this.dates = jsonObject.getJSONArray("job_dates")
        this.time = jsonObject.getNullableString("job_time")
        this.location = jsonObject.getNullableString("job_location")
        this.rate = jsonObject.getString("rate")
        this.jobOwnerId = jsonObject.getNullableLong("job_owner_id")
        this.jobOwnerName = jsonObject.getNullableString("job_owner_fullname")
        this.isPicturePresent = jsonObject.getBoolean("is_picture_present")
        this.bookingIdForPicture = jsonObject.getNullableLong("booking_id_for_picture")
        this.jobOwnerRating = jsonObject.getNullableInt("job_owner_rating")
        this.workerRating = jsonObject.getNullableInt("worker_rating")
    }


    /**
     * This is recomputed on every read. Each entry of dates is read as a string and converted with
     * dateFromBackendDateString. An empty array passes an empty Date array to
     * getDatesDisplayString.
     */
    var datesDisplayString: String
        get() {
            val dateList = ArrayList<Date>()
            for (index in 0 until dates.length()) {
                val date = dates.getString(index)
                dateList.add(dateFromBackendDateString(date))
            }
            return dateList.toTypedArray().getDatesDisplayString()
        }
        /**
         * The setter body is empty, so any assignment inside the class has no effect and the value
         * always comes from dates.
         */
        private set(value) {}

    /**
     * The field order must match writeToParcel exactly. The dates array is rebuilt by parsing the
     * JSON text that was written, and nullable numbers come back as null because the safe casts
     * return null when null was written.
     */
    constructor(parcel: Parcel) :
    this(parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readSerializable() as Date,
            parcel.readString(),
            JSONArray(parcel.readString()),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int){

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(jobHistoryTypeId)
        parcel.writeLong(jobId)
        parcel.writeString(name)
        parcel.writeString(occupation)
        // Date is stored through Java serialization and cast back to Date when read.
        parcel.writeSerializable(jobMonthYear)
        parcel.writeString(description)
        // The array is stored as JSON text because Parcel has no JSONArray writer.
        parcel.writeString(dates.toString())
        parcel.writeString(time)
        parcel.writeString(location)
        parcel.writeString(rate)
        // writeValue is used because it can encode null, which writeLong cannot.
        parcel.writeValue(jobOwnerId)
        parcel.writeString(jobOwnerName)
        // The boolean is stored as 1 or 0 and read back as true for any non-zero byte.
        parcel.writeByte(if (isPicturePresent) 1 else 0)
        parcel.writeValue(bookingIdForPicture)
        parcel.writeValue(jobOwnerRating)
        parcel.writeValue(workerRating)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR object to rebuild instances, and arrays of instances, from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserJobHistoryDetail> {
        override fun createFromParcel(parcel: Parcel): UserJobHistoryDetail {
            return UserJobHistoryDetail(parcel)
        }

        override fun newArray(size: Int): Array<UserJobHistoryDetail?> {
            return arrayOfNulls(size)
        }
    }

}
