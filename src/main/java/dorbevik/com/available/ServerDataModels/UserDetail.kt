/*
 * Concrete user-profile record that keeps the base class's fields as primary-constructor
 * properties and can be built straight from a server JSON object.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject

/**
 * Because occupation lives only in the base class, the generated equals, hashCode, toString and
 * copy ignore it, and a copy gets it back as "".
 */
data class UserDetail constructor(override var firstName: String = "", override var lastName: String = "", override var phoneNo: String = "",
                                  override var email: String = "",override var location: String? = null,
                                  override var yearsOfExperience: String? = null,override var bio: String? = null,override var resume: String? = null,
                                  override var lastLogin: String = "", override var noOfFriends: Long? = null,
                                  override var occupationHashtags: List<String>? = null, override var skillsetsHashtags: List<String>? = null, override var jobHistoryCount: Long? = null,
                                  override var userRating: Int? = null): UserDetailBase(){

    /**
     * Delegating to this() works because every parameter has a default; baseInitFromJson then
     * overwrites each of those defaults.
     */
    constructor(jsonObject:JSONObject): this(){
        baseInitFromJson(jsonObject)
    }

}
