/*
 * Holds one chat message parsed from a server JSON object. Its defaults, -1 ids and an epoch
 * timestamp, mark a message not yet filled in.
 */
package dorbevik.com.available.ServerDataModels

import java.util.Date

import org.json.JSONObject

import dorbevik.com.available.Utility.dateFromBackendTimestamp
import dorbevik.com.available.Utility.getNullableString

data class ChatMessageDetail(var messageId: Long = -1, var authorUserId: Long = -1, var authorFullname: String = "", var messageTypeId: Int = -1, var messageText: String? = null, var messageTimestamp: Date = Date(0))
{ constructor(jsonObject: JSONObject) : this() {
    messageId = jsonObject.getLong("message_id")
    this.authorUserId = jsonObject.getLong("author_user_id")
    this.authorFullname = jsonObject.getString("author_full_name")
    this.messageTypeId = jsonObject.getInt("message_type_id")
    // Read through getNullableString to match the nullable messageText field. The other keys use
    // getLong, getInt or getString, which throw JSONException when missing.
    this.messageText = getNullableString(jsonObject,"message_text")
    val chatReceiveDateString = jsonObject.getString("message_timestamp")
    this.messageTimestamp = dateFromBackendTimestamp(chatReceiveDateString)
}}
