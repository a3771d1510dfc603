/*
 * Holds one chat room summary, built from a backend JSON object and passed between Android
 * components as a Parcelable. The JSON constructor fills the fields. writeToParcel writes them in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so the two must always change together. Nullable numbers go through writeValue/readValue,
 * while jobIds and bookingDates are each preceded by a presence byte.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.dateFromBackendTimestamp
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableJSONArray
import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString
import dorbevik.com.available.Utility.jsonArrayToArrayList

data class ChatRoomDetail(
    var roomId: Long = -1,
    var ownerUserId: Long = -1,
    var displayNameUserId: Long? = null,
    var displayName: String = "",
    var roomTypeId: Int = -1,
    var lastMessageTypeId: Int? = null,
    var lastMessageText: String? = null,
    var lastMessageTimestamp: Date? = null,
    var unreadMessagesCount: Long? = null,
    var jobIds: List<Long>? = null,
    var bookingDates: JSONArray? = null,
    var groupId: Long? = null,
    var groupMembersCount: Long? = null
) : Parcelable {

    /**
     * room_id, owner_user_id and room_type_id are read with getLong/getInt, which throw
     * JSONException when the key is missing. Every other key goes through a nullable helper and
     * may stay null.
     */
    constructor(jsonObject: JSONObject) : this() {
        roomId = jsonObject.getLong("room_id")
        ownerUserId = jsonObject.getLong("owner_user_id")
        displayNameUserId = getNullableLong(jsonObject, "display_name_user_id")
        displayName = getNullableString(jsonObject, "display_name") ?: AvailableDataModel.userFullname
        roomTypeId = jsonObject.getInt("room_type_id")
        lastMessageTypeId = getNullableInt(jsonObject, "last_message_type_id")
        lastMessageText = getNullableString(jsonObject, "last_message_text")
        // The timestamp is parsed only when the key is present, so lastMessageTimestamp keeps its
        // null default otherwise.
        getNullableString(jsonObject, "last_message_timestamp")?.let { lastTimestamp -> 
            lastMessageTimestamp = dateFromBackendTimestamp(lastTimestamp)
        }
        unreadMessagesCount = getNullableLong(jsonObject, "unread_messages_count")
        jobIds = jsonArrayToArrayList<Long>(jsonObject, "job_ids")?.toList()
        bookingDates = getNullableJSONArray(jsonObject, "booking_dates")
        groupId = getNullableLong(jsonObject, "group_id")
        groupMembersCount = getNullableLong(jsonObject, "group_members_count")
    }

    /**
     * Each read here must line up with the matching write in writeToParcel. A presence byte of 0
     * means no payload follows, so jobIds or bookingDates becomes null without reading further.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readSerializable() as? Date,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        if (parcel.readByte() != 0.toByte()) parcel.createLongArray()?.toList() else null,
        if (parcel.readByte() != 0.toByte()) JSONArray(parcel.readString()) else null,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long
    )

    // Derived from bookingDates; the setter intentionally does nothing
    var bookingDatesArray: Array<Date>?
        get() {
            // The strings are parsed again on every access, in array order. Three strings give
            // three Dates, an empty JSONArray gives an empty array, and a null bookingDates
            // returns null.
            bookingDates?.let {
                val bookingDatesArray = arrayListOf<Date>()
                for (i in 0 until it.length()) {
                    val bookingDateString = it.getString(i)
                    val bookingDate = dateFromBackendDateString(bookingDateString)
                    bookingDatesArray.add(bookingDate)
                }

                return bookingDatesArray.toTypedArray()
            }

            return null
        }
        private set(value) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(roomId)
        parcel.writeLong(ownerUserId)
        parcel.writeValue(displayNameUserId)
        parcel.writeString(displayName)
        parcel.writeInt(roomTypeId)
        parcel.writeValue(lastMessageTypeId)
        parcel.writeString(lastMessageText)
        // writeSerializable also accepts a null Date, which the reader's as? Date turns back into
        // null.
        parcel.writeSerializable(lastMessageTimestamp)
        parcel.writeValue(unreadMessagesCount)
        // The flag byte 1 tells the reader that createLongArray has data to read. A 0 skips the
        // array entirely.
        if (jobIds != null) {
            parcel.writeByte(1)
            parcel.writeLongArray(jobIds!!.toLongArray())
        } else {
            parcel.writeByte(0)
        }
        if (bookingDates != null) {
            parcel.writeByte(1)
            // The JSONArray travels as its JSON text and is rebuilt with JSONArray(String) on the
            // reading side.
            parcel.writeString(bookingDates.toString())
        } else {
            parcel.writeByte(0)
        }
        parcel.writeValue(groupId)
        parcel.writeValue(groupMembersCount)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR to rebuild instances. It hands each parcel
     * to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ChatRoomDetail> {
        override fun createFromParcel(parcel: Parcel): ChatRoomDetail {
            return ChatRoomDetail(parcel)
        }

        override fun newArray(size: Int): Array<ChatRoomDetail?> {
            return arrayOfNulls(size)
        }
    }

}
