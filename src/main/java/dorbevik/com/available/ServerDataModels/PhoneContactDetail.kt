/*
 * Holds one phone contact, built directly or from JSON, and re-exposes its fields as a map.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject
import dorbevik.com.available.Utility.getNullableString

data class PhoneContactDetail(
    var firstName: String = "",
    var lastName: String = "",
    var phoneNo: String = "",
    var email: String? = null
) {
    constructor(jsonObject: JSONObject) : this() {
        // getString throws when a key is absent, so these three keys are required.
        firstName = jsonObject.getString("first_name")
        lastName = jsonObject.getString("last_name")
        phoneNo = jsonObject.getString("phone_no")
        email = jsonObject.getNullableString("email")
    }

    /**
     * Keys are camelCase, unlike the snake_case JSON keys read in the constructor.
     */
    val map: Map<String, String?>
        get() = mapOf(
            "firstName" to this.firstName,
            "lastName" to this.lastName,
            "phoneNo" to this.phoneNo,
            "email" to this.email
        )
}
