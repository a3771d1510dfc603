/*
 * Holds the colleagues available on one date, built from backend JSON. The secondary constructor
 * turns a backend date string into a Date and turns each object in a JSONArray into a
 * ColleagueDetail, in array order. ColleagueDetail is an inner class, so each one is built inside,
 * and keeps a reference to, the AvailableColleagues that owns it.
 */
package dorbevik.com.available.ServerDataModels

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableString
import dorbevik.com.available.Utility.jsonArrayToArrayList

data class AvailableColleagues(var availableDate: Date = Date(0),
                               var colleaguesList: Array<ColleagueDetail> = arrayOf()) {
    /**
     * Each detail keeps its availability date as the raw string from the JSON, while the outer
     * class keeps a parsed Date.
     */
    inner class ColleagueDetail (var colleagueUserId: Long = -1,
                                 var fullname: String = "",
                                 var location: String? = null,
                                 var availableDate: String = "",
                                 var occupationHashtags: List<String>? = null,
                                 var skillsetsHashtags: List<String>? = null,
                                 var userRating: Int? = null,
                                 var yearsOfExperience: Int = -1) {
        /**
         * The getLong, getString and getInt calls throw JSONException when a key is missing, which
         * fails the whole list. Location, hashtags and rating go through the nullable helpers
         * instead.
         */
        constructor(jsonObject: JSONObject) : this() {
            this.colleagueUserId = jsonObject.getLong("colleague_user_id")
            this.fullname = jsonObject.getString("fullname")
            this.location = jsonObject.getNullableString("location")
            this.availableDate = jsonObject.getString("available_date")
            this.occupationHashtags = jsonObject.jsonArrayToArrayList("occupation_hashtags")
            this.skillsetsHashtags = jsonObject.jsonArrayToArrayList("skillsets_hashtags")
            this.userRating = jsonObject.getNullableInt("user_rating")
            this.yearsOfExperience = jsonObject.getInt("years_of_experience")
        }
    }

    constructor(dateString: String, colleaguesArray: JSONArray) : this() {
        availableDate = dateFromBackendDateString(dateString)
        val colleaguesArrayList = ArrayList<ColleagueDetail>()
        // For an empty array the range is 0..-1, so the loop never runs and the list stays empty.
        for (index in 0..(colleaguesArray.length() - 1)) {
            val jsonObject = colleaguesArray.getJSONObject(index)
            colleaguesArrayList.add(ColleagueDetail(jsonObject))
        }
        colleaguesList = colleaguesArrayList.toTypedArray()
    }

    // Identity is based on the date only
    override fun hashCode(): Int {
        return availableDate.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is AvailableColleagues) {
            return false
        }

        // Two instances for the same date with different colleague lists compare equal, and
        // hashCode uses that same date, so the two stay consistent in hash-based collections.
        return availableDate == other.availableDate
    }
}
