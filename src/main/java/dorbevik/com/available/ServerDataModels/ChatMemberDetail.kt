/*
 * Holds one chat member's user id and full name. It is built either from a server JSON object or
 * from a Parcel, and written back to a Parcel so it can pass between Android components.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

data class ChatMemberDetail(var memberUserId: Long = -1, var memberFullname: String = ""): Parcelable {

    constructor(jsonObject: JSONObject) : this() {
        this.memberUserId = jsonObject.getLong("member_user_id")
        this.memberFullname = jsonObject.getString("member_full_name")
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the long first, then the string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(memberUserId)
        parcel.writeString(memberFullname)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatMemberDetail> {
        override fun createFromParcel(parcel: Parcel): ChatMemberDetail {
            return ChatMemberDetail(parcel)
        }

        override fun newArray(size: Int): Array<ChatMemberDetail?> {
            return arrayOfNulls(size)
        }
    }
}
