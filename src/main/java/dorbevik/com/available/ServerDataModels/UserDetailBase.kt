/*
 * Declares the user-profile fields as abstract properties and fills them from a server JSON
 * object. Subclasses supply the storage; baseInitFromJson assigns each property in one pass, then
 * derives occupation from the occupation hashtags.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString
import dorbevik.com.available.Utility.jsonArrayToArrayList

abstract class UserDetailBase {
    abstract var firstName: String
    abstract var lastName: String
    abstract var phoneNo: String
    abstract var email: String
    abstract var location: String?
    abstract var yearsOfExperience: String?
    abstract var bio: String?
    abstract var resume: String?
    abstract var lastLogin: String
    abstract var noOfFriends: Long?
    abstract var occupationHashtags: List<String>?
    abstract var skillsetsHashtags: List<String>?
    abstract var jobHistoryCount: Long?
    abstract var userRating: Int?
    var occupation: String = ""

    /**
     * Keys read with getString are required, so org.json throws JSONException when one is missing.
     */
    fun baseInitFromJson(jsonObject:JSONObject){
        firstName = jsonObject.getString("first_name")
        lastName = jsonObject.getString("last_name")
        phoneNo = jsonObject.getString("phone_no")
        email = jsonObject.getString("email")
        location = jsonObject.getNullableString("user_location")
        yearsOfExperience = jsonObject.getNullableString("years_of_experience")
        bio = jsonObject.getNullableString("skills_or_bio")
        // A non-null "bio" wins; when it yields null, the "skills_or_bio" value read just before
        // is kept.
        bio = jsonObject.getNullableString("bio") ?: bio
        resume = jsonObject.getString("resume")
        lastLogin = jsonObject.getString("last_login")
        noOfFriends = jsonObject.getNullableLong("no_of_friends")
        occupationHashtags = jsonArrayToArrayList<String>(jsonObject,"occupation_hashtags")?.toList()
        skillsetsHashtags = jsonArrayToArrayList<String>(jsonObject,"skillsets_hashtags")?.toList()
        jobHistoryCount = jsonObject.getNullableLong("job_history_count")
        userRating = jsonObject.getNullableInt("user_rating")
        // Must run after occupationHashtags is set: for example, ["nurse", "tutor"] gives "nurse
        // tutor", and a null list gives "".
        occupation = occupationHashtags?.joinToString(" ") ?: ""
    }
}
