/*
 * Holds one virtual assistant chat message read from a backend JSON object; message_id and
 * message_timestamp are required, while the three content fields may be null.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject
import dorbevik.com.available.Utility.dateFromBackendTimestamp
import dorbevik.com.available.Utility.getNullableString
import java.util.Date

data class VirtualAssistantChatMessageDetail(
    var messageId: Long = -1,
    var userContent: String? = null,
    var notificationData: String? = null,
    var systemContent: String? = null,
    var messageTimestamp: Date = Date(0)
) {

    constructor(jsonObject: JSONObject): this() {
        this.messageId = jsonObject.getLong("message_id")
        this.userContent = jsonObject.getNullableString("user_content")
        this.notificationData = jsonObject.getNullableString("notification_data")
        this.systemContent = jsonObject.getNullableString("system_content")
        // getString throws if the timestamp is missing; the string is converted to a Date by
        // dateFromBackendTimestamp, replacing the epoch default.
        val timestampAsString = jsonObject.getString("message_timestamp")
        this.messageTimestamp = timestampAsString.dateFromBackendTimestamp()
    }

}
