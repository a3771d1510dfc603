/*
 * Carries the server's answer to a login attempt. It is either parsed from a JSON reply or built
 * as a plain failure through the companion factory.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONException
import org.json.JSONObject

import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString

data class LoginStatus(var loginSuccess: Boolean = false,
                       var isNewUser: Boolean = false,
                       var sessionId: String? = null,
                       var message: String? = null,
                       var userFullname: String? = null,
                       var userId: Long? = null) {

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        // Both flags are read with getBoolean, so a reply that lacks either key, or holds a
        // non-boolean value, throws JSONException.
        loginSuccess = jsonObject.getBoolean("login_success")
        isNewUser = jsonObject.getBoolean("is_new_user")
        // The remaining fields go through nullable readers and may stay null.
        sessionId = jsonObject.getNullableString("session_id")
        message = jsonObject.getNullableString("message")
        userFullname = jsonObject.getNullableString("user_fullname")
        userId = jsonObject.getNullableLong("user_id")
    }

    companion object {
        fun failed(): LoginStatus {
            val status = LoginStatus()
            status.loginSuccess = false
            return status
        }
    }
}
