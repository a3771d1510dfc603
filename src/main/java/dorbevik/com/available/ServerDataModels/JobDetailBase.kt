/*
 * Parses a job's server JSON into abstract properties that subclasses back with storage, and
 * converts the job's dates between backend date strings and Date objects. baseInitFromJson copies
 * each JSON key into those properties. datesArray and datesDisplayString recompute from the dates
 * JSONArray on every read, and setDates writes that array back from Dates, so both derived values
 * follow any later setDates call.
 */
package dorbevik.com.available.ServerDataModels

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.getDatesDisplayString
import dorbevik.com.available.Utility.getNullableString

/**
 * Holds job detail data that is shared by the job detail models.
 */
abstract class JobDetailBase {
    abstract var jobId: Long
    abstract var name: String
    abstract var occupation: String
    abstract var description: String
    abstract var dates: JSONArray
    abstract var time: String?
    abstract var location: String?
    abstract var base64PictureData: String?
    abstract var rate: String
    abstract var isClosed: Boolean
    abstract var jobOwnerId: Long
    abstract var jobOwnerName: String
    abstract var isPicturePresent: Boolean

    /** Sets the fields of the child class with the data supplied in the JSONObject */
    open fun baseInitFromJson(jsonObject: JSONObject) {
        // The org.json getters used here throw JSONException when a required key is missing or has
        // the wrong type, and any fields assigned before the failing key keep their new values.
        jobId = jsonObject.getLong("job_id")
        name = jsonObject.getString("job_name")
        occupation = jsonObject.getString("job_occupation")
        description = jsonObject.getString("job_description")
        dates = jsonObject.getJSONArray("job_dates")
        time = jsonObject.getNullableString("job_time")
        location = jsonObject.getNullableString("job_location")
        base64PictureData = jsonObject.getNullableString("picture_data")
        rate = jsonObject.getString("rate")
        isClosed = jsonObject.getBoolean("is_closed")
        jobOwnerId = jsonObject.getLong("job_owner_id")
        jobOwnerName = jsonObject.getString("job_owner_fullname")
        isPicturePresent = jsonObject.getBoolean("is_picture_present")
    }

    /**
     * Rebuilt on each read by parsing every string in dates with dateFromBackendDateString,
     * keeping array order. An empty dates gives an empty array, because 0..-1 is an empty range.
     * The private no-op setter makes any assignment have no effect.
     */
    var datesArray: Array<Date>
        get() {
            val dateArrayList = ArrayList<Date>()
            for(i in 0..(dates.length()-1)) {
                val dateString = dates.getString(i)
                dateArrayList.add(dateFromBackendDateString(dateString))
            }
            return dateArrayList.toTypedArray()
        }
        private set(value) { }

    /** Gets the dates as a display string */
    var datesDisplayString: String
        get() = datesArray.getDatesDisplayString()
        private set(value) { }

    /** Sets the JSONArray dates with an array of Dates */
    fun setDates(newDates: Array<Date>) {
        val datesStringArray = ArrayList<String>()
        for(date in newDates) {
            val dateStr = backendDateString(date)
            datesStringArray.add(dateStr)
        }
        // Replaces dates with a new array instead of editing the old one, so the array taken from
        // the parsed JSONObject is left unchanged.
        dates = JSONArray(datesStringArray)
    }
}
