/*
 * Holds user settings, either defaulted or read from a backend JSON object.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject
import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.getNullableString

data class UserSettings(
    var inBossMode: Boolean = false,
    var shareCalendar: Boolean = false,
    var calendarLink: String? = null
) {

    constructor(jsonObject: JSONObject): this() {
        // in_boss_mode must be present, since getBoolean throws if absent; a null share_calendar
        // becomes false.
        this.inBossMode = jsonObject.getBoolean("in_boss_mode")
        this.shareCalendar = jsonObject.getNullableBoolean("share_calendar") ?: false
        this.calendarLink = jsonObject.getNullableString("calendar_link")
    }

}
