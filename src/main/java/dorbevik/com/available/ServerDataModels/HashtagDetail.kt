/*
 * Holds a hashtag and its count. It can be built from a server JSON record or from a Parcel, so it
 * can be passed between Android components. Equality and hashing use both fields.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class HashtagDetail(
    var hashtag: String = "", var count: Long = -1L
): Parcelable {

    /**
     * getString and getLong throw when either key is missing, so the constructor fails instead of
     * keeping the defaults.
     */
    constructor(jsonObject: JSONObject): this() {
        hashtag = jsonObject.getString("hashtag")
        count = jsonObject.getLong("count")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HashtagDetail) return false
        if (hashtag != other.hashtag) return false
        if (count != other.count) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashtag.hashCode()
        result = 31 * result + count.hashCode()
        return result
    }

    override fun toString(): String {
        return "HashtagDetail(hashtag=$hashtag, count=$count)"
    }

    /**
     * Reads the fields in the order writeToParcel writes them, string then long. A null string
     * throws.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readLong()) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hashtag)
        parcel.writeLong(count)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<HashtagDetail> {
        override fun createFromParcel(parcel: Parcel) = HashtagDetail(parcel)
        override fun newArray(size: Int): Array<HashtagDetail?> = arrayOfNulls(size)
    }
}
