/*
 * Holds one group's details as received from the server and carries them between Android
 * components through a Parcel. The JSON constructor maps the server keys onto the fields, and the
 * Parcel constructor reads them back in exactly the order writeToParcel writes them. Identity
 * rests on groupId alone, so equals and hashCode ignore every other field. Ids and counts default
 * to -1 and strings to empty when a value is unset.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.getNullableString

/**
 * The three nullable Booleans keep null as a distinct "unknown" state, while the last three flags
 * fold absence into false.
 */
data class GroupDetail(
    var groupId: Long = -1,
    var groupTypeId: Int = -1,
    var groupType: String = "",
    var ownerUserId: Long = -1,
    var name: String = "",
    var description: String = "",
    var websiteUrl: String? = null,
    var hashtags: Array<String> = emptyArray(),
    var accessCode: String? = null,
    var membersCount: Long = -1,
    var hideAvailability: Boolean? = null,
    var muteChatNotifications: Boolean? = null,
    var isAdmin: Boolean? = null,
    var isJoinRequested: Boolean = false,
    var hasPendingJoinRequests: Boolean = false,
    var hasAccessCode: Boolean = false
) : Parcelable
{
    // Hashes only groupId, matching equals, so two instances with the same groupId but different
    // names count as one key in a set or map.
    override fun hashCode(): Int
    {
        return groupId.hashCode()
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
        {
            return true
        }
        // Rejects null and any object of another class; the data class is final, so no subclass
        // can reach this point.
        if (javaClass != other?.javaClass)
        {
            return false
        }

        other as GroupDetail

        return (groupId == other.groupId)
    }

    // The write order is the wire format. A new field must go at the same position here and in the
    // Parcel constructor, or every later field is read misaligned.
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.run {
            writeLong(this@GroupDetail.groupId)
            writeInt(this@GroupDetail.groupTypeId)
            writeString(this@GroupDetail.groupType)
            writeLong(this@GroupDetail.ownerUserId)
            writeString(this@GroupDetail.name)
            writeString(this@GroupDetail.description)
            writeString(this@GroupDetail.websiteUrl)
            writeStringArray(this@GroupDetail.hashtags)
            writeString(this@GroupDetail.accessCode)
            writeLong(this@GroupDetail.membersCount)
            // writeValue stores a type tag, so a null Boolean survives the round trip and
            // readValue gives null back.
            writeValue(this@GroupDetail.hideAvailability)
            writeValue(this@GroupDetail.muteChatNotifications)
            writeValue(this@GroupDetail.isAdmin)
            // Non-null flags are stored as a single byte, 1 or 0; the reader treats any nonzero
            // byte as true.
            writeByte((if (this@GroupDetail.isJoinRequested) 1 else 0).toByte())
            writeByte((if (this@GroupDetail.hasPendingJoinRequests) 1 else 0).toByte())
            writeByte((if (this@GroupDetail.hasAccessCode) 1 else 0).toByte())

        }
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // Kotlin evaluates arguments left to right, so each run block consumes the next value in the
    // same sequence writeToParcel wrote them.
    constructor(parcel: Parcel) : this(
        parcel.run {
            readLong()
        },
        parcel.run {
            readInt()
        },
        parcel.run {
            // A null string read for a non-null field becomes empty; websiteUrl and accessCode
            // keep null.
            readString() ?: ""
        },
        parcel.run {
            readLong()
        },
        parcel.run {
            readString() ?: ""
        },
        parcel.run {
            readString() ?: ""
        },
        parcel.run {
            readString()
        },
        parcel.run {
            // A missing hashtag array throws here instead of becoming an empty array.
            createStringArray()
                ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Array<kotlin.String>")
        },
        parcel.run {
            readString()
        },
        parcel.run {
            readLong()
        },
        parcel.run {
            // The as? cast yields null when null was stored, so an unknown state stays unknown.
            readValue(Boolean::class.java.classLoader) as? Boolean
        },
        parcel.run {
            readValue(Boolean::class.java.classLoader) as? Boolean
        },
        parcel.run {
            readValue(Boolean::class.java.classLoader) as? Boolean
        },
        parcel.run {
            readByte() != 0.toByte()
        },
        parcel.run {
            readByte() != 0.toByte()
        },
        parcel.run {
            readByte() != 0.toByte()
        }
    )

    // The org.json getters throw JSONException when a required key is absent, and "hashtags" must
    // be present as an array.
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
        groupId = jsonObject.getLong("group_id"),
        groupTypeId = jsonObject.getInt("group_type_id"),
        groupType = jsonObject.getString("group_type"),
        ownerUserId = jsonObject.getLong("owner_user_id"),
        name = jsonObject.getString("group_name"),
        description = jsonObject.getString("description"),
        websiteUrl = jsonObject.getNullableString("website_url"),
        hashtags = jsonObject.getJSONArray("hashtags").let { jsonArray ->
            mutableListOf<String>().also { list ->
                for (i in 0 until jsonArray.length()) {
                    // Copies the elements in index order, so ["a","b"] becomes arrayOf("a", "b").
                    list.add(jsonArray.getString(i))
                }
            }
        }.toTypedArray(),
        accessCode = jsonObject.getNullableString("access_code"),
        membersCount = jsonObject.getLong("members_count"),
        hideAvailability = jsonObject.getNullableBoolean("hide_availability"),
        muteChatNotifications = jsonObject.getNullableBoolean("mute_chat_notifications"),
        isAdmin = jsonObject.getNullableBoolean("is_admin"),
        isJoinRequested = jsonObject.getNullableBoolean("is_join_requested") ?: false,
        hasPendingJoinRequests = jsonObject.getNullableBoolean("has_pending_join_requests") ?: false,
        hasAccessCode = jsonObject.getNullableBoolean("has_access_code") ?: false
    )

    // Android rebuilds instances through this object, which must be named CREATOR.
    companion object CREATOR : Parcelable.Creator<GroupDetail> {
        override fun createFromParcel(parcel: Parcel): GroupDetail {
            return GroupDetail(parcel)
        }

        // Gives a null-filled array of the requested size for the framework to fill.
        override fun newArray(size: Int): Array<GroupDetail?> {
            return arrayOfNulls(size)
        }
    }
}
