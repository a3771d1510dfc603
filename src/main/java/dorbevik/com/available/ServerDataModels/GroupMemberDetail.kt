/*
 * Builds a group member profile from a server JSON record. The inherited baseInitFromJson fills
 * the shared profile fields, then the constructor adds the contact id and the banned and admin
 * flags, and keeps the source JSON. Equality and hashing use only the contact id.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject
import dorbevik.com.available.Utility.getNullableBoolean

data class GroupMemberDetail(
    override var firstName: String = "",
    override var lastName: String = "",
    override var phoneNo: String = "",
    override var email: String = "",
    override var location: String? = null,
    override var yearsOfExperience: String?=null,
    override var bio: String? = null,
    override var resume: String? = null,
    override var lastLogin: String = "",
    override var noOfFriends: Long? = null,
    override var occupationHashtags: List<String>? = null,
    override var skillsetsHashtags: List<String>? = null,
    override var jobHistoryCount: Long? = null,
    override var userRating: Int? = null,
    var contactUserId: Long = -1L,
    var isBanned: Boolean = false,
    var isAdmin: Boolean = false,
    var jsonObject: JSONObject? = null
) : UserDetailBase() {
    constructor(jsonObject: JSONObject): this() {
        super.baseInitFromJson(jsonObject)
        // getLong throws when contact_user_id is absent, so such a record cannot become a member.
        contactUserId = jsonObject.getLong("contact_user_id")
        // A null result here means false.
        isBanned = jsonObject.getNullableBoolean("is_banned") ?: false
        isAdmin = jsonObject.getNullableBoolean("is_admin") ?: false
        this.jsonObject = jsonObject
    }

    override fun hashCode(): Int {
        return contactUserId.hashCode()
    }

    /**
     * This overrides the data class's field-by-field equality, so two members with contact id 7
     * are equal even if their names differ. The hashCode above uses the same id, so the two stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is GroupMemberDetail) {
            other.contactUserId == contactUserId
        } else {
            false
        }
    }
}
