/*
 * Holds one country's numeric code, name and optional flag image URL, filled from arguments or
 * server JSON.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONException
import org.json.JSONObject

import dorbevik.com.available.Utility.getNullableString

class AppCountryDetail
(
var code : Int = -1,
var name : String = "",
var flagImageUrl : String? = null
) {

    // getInt and getString throw JSONException when country_code or country_name is missing.
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        code = jsonObject.getInt("country_code")
        name = jsonObject.getString("country_name")
        flagImageUrl = jsonObject.getNullableString("flag_image_url")
    }
}
