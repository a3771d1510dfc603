/*
 * Turns one backend JSON object into an applicant contact record. The JSON constructor starts from
 * the all-default primary constructor and then overwrites fields. Fields declared with override
 * are filled by the inherited baseInitFromJson, and the contact-specific ones are read afterwards
 * in this class.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONException
import org.json.JSONObject
import dorbevik.com.available.Utility.dateTimeFromBackendUtcTimestamp
import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString
import dorbevik.com.available.Utility.timeAgoSinceDate
import java.text.ParseException

class JobApplicantContactDetail(
        override var firstName: String = "",
        override var lastName: String = "",
        override var phoneNo: String = "",
        override var email: String = "",
        override var location: String? = null,
        override var yearsOfExperience: String? = null,
        override var bio: String? = null,
        override var resume: String? = null,
        override var lastLogin: String = "",
        override var noOfFriends: Long? = null,
        override var occupationHashtags: List<String>? = null,
        override var skillsetsHashtags: List<String>? = null,
        override var jobHistoryCount: Long? = null,
        override var userRating: Int? = null,
        var contactUserId: Long = -1,
        var isBooked: Boolean = false,
        var updatedAt: String? = null,
        var bookingStatusId: Long? = null,
        var jsonObject: JSONObject? = null
) : UserDetailBase() {

    @Throws(ParseException::class, JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        baseInitFromJson(jsonObject)
        // getLong throws JSONException when contact_user_id is absent or not numeric, so the -1
        // default only survives when the no-argument constructor is used.
        contactUserId = jsonObject.getLong("contact_user_id")
        // A missing or null is_booked counts as not booked.
        isBooked = jsonObject.getNullableBoolean("is_booked")?:false
        // updatedAt holds relative "time ago" text rather than the raw timestamp; an absent value
        // leaves it null, and a bad timestamp surfaces as the declared ParseException.
        jsonObject.getNullableString("updated_at")?.let { updatedAt = timeAgoSinceDate(dateTimeFromBackendUtcTimestamp(it)) }
        bookingStatusId = jsonObject.getNullableLong("booking_status_id")
        // The source JSON is kept on the record alongside the parsed fields.
        this.jsonObject = jsonObject
    }
}
