/*
 * Holds a user's profile fields plus contact-specific fields (contactUserId, request flags, mutual
 * friend count), built from server JSON or rebuilt from an Android Parcel. The JSON constructors
 * first call baseInitFromJson for the shared profile fields and then set the contact fields.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 * Equality and hashing use only contactUserId, so copies with different profile data count as one
 * entry in sets and maps.
 */
package dorbevik.com.available.ServerDataModels

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.getNullableLong

@SuppressLint("ParcelCreator")
data class AddContactDetail(
        override var firstName: String = "",
        override var lastName: String = "",
        override var phoneNo: String = "",
        override var email: String = "",
        override var location: String? = null,
        override var yearsOfExperience: String? = null,
        override var bio: String? = null,
        override var resume: String? = null,
        override var lastLogin : String = "",
        override var noOfFriends: Long? = null,
        override var occupationHashtags: List<String>? = null,
        override var skillsetsHashtags: List<String>? = null,
        override var jobHistoryCount: Long? = null,
        override var userRating: Int? = null,
        var contactUserId: Long = -1L,
        var isAcceptReject : Boolean = false,
        var isAddRequested: Boolean = false,
        var mutualFriends: Long = 0

) : UserDetailBase(), Parcelable {

    /**
     * Reads in the order writeToParcel writes: nine strings, noOfFriends, two flagged hashtag
     * lists, jobHistoryCount, userRating, contactUserId, two booleans stored as ints, then
     * mutualFriends; any change on one side must be mirrored on the other.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as Long?,
            // A leading non-zero byte marks a present list
            if (parcel.readByte().toInt() != 0) {
                parcel.createStringArray().toList()
            } else {
                null
            },
            if (parcel.readByte().toInt() != 0) {
                parcel.createStringArray().toList()
            } else {
                null
            },
            parcel.readValue(Long::class.java.classLoader) as Long?,
            parcel.readValue(Long::class.java.classLoader) as Int?,
            parcel.readLong(),
            1 == parcel.readInt(),
            1 == parcel.readInt(),
            parcel.readLong()
    )


    /**
     * getLong throws JSONException when contact_user_id is absent, while is_add_requested and
     * mutual_friends fall back to false and 0; isAcceptReject is not read here and stays false.
     */
    constructor(jsonObject: JSONObject) : this() {
        baseInitFromJson(jsonObject)
        contactUserId = jsonObject.getLong("contact_user_id")
        isAddRequested = jsonObject.getNullableBoolean("is_add_requested") ?: false
        mutualFriends = jsonObject.getNullableLong("mutual_friends") ?: 0
    }

    /**
     * The id comes from the caller rather than the JSON, so isAddRequested, isAcceptReject and
     * mutualFriends keep their defaults of false, false and 0.
     */
    constructor(jsonObject: JSONObject, andContactId: Long) : this() {
        baseInitFromJson(jsonObject)
        contactUserId = andContactId
    }

    /**
     * Hashes only contactUserId to match equals; for example, two objects with id 42 but different
     * names share a hash code.
     */
    override fun hashCode(): Int {
        return contactUserId.hashCode()
    }

    /**
     * Profile fields are ignored, so any two instances still holding the default id -1 also
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is AddContactDetail &&
                other.contactUserId == contactUserId
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.firstName)
        parcel.writeString(this.lastName)
        parcel.writeString(this.phoneNo)
        parcel.writeString(this.email)
        parcel.writeString(this.location)
        parcel.writeString(this.yearsOfExperience)
        parcel.writeString(this.bio)
        parcel.writeString(this.resume)
        parcel.writeString(this.lastLogin)
        parcel.writeValue(this.noOfFriends)

        // The 1/0 byte ahead of each list lets the reader tell null from empty; an empty list
        // writes 1 plus a zero-length array and is read back as an empty list, not null.
        if (this.occupationHashtags != null) {
            parcel.writeByte(1)
            parcel.writeStringArray(this.occupationHashtags!!.toTypedArray())
        } else {
            parcel.writeByte(0)
        }

        if (this.skillsetsHashtags != null) {
            parcel.writeByte(1)
            parcel.writeStringArray(this.skillsetsHashtags!!.toTypedArray())
        } else {
            parcel.writeByte(0)
        }

        parcel.writeValue(this.jobHistoryCount)
        parcel.writeValue(this.userRating)
        parcel.writeLong(this.contactUserId)
        // Booleans go out as 1 or 0 and are read back by comparing the int with 1.
        parcel.writeInt(if (this.isAcceptReject) 1 else 0)
        parcel.writeInt(if (this.isAddRequested) 1 else 0)
        parcel.writeLong(this.mutualFriends)
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "AddContactDetail(" +
                "firstName=$firstName, " +
                "lastName=$lastName, " +
                "phoneNo=$phoneNo, " +
                "email=$email, " +
                "location=$location, " +
                "yearsOfExperience=$yearsOfExperience, " +
                "bio=$bio, " +
                "resume=$resume, " +
                "lastLogin=$lastLogin, " +
                "noOfFriends=$noOfFriends, " +
                "occupationHashtags=$occupationHashtags, " +
                "skillsetsHashtags=$skillsetsHashtags, " +
                "jobHistoryCount=$jobHistoryCount, " +
                "userRating=$userRating, " +
                "contactUserId=$contactUserId, " +
                "isAcceptReject=$isAcceptReject, " +
                "isAddRequested=$isAddRequested, " +
                "mutualFriends=$mutualFriends" +
                ")"
    }

    companion object {
        @JvmField
        @SuppressLint("ParcelCreator")
        val CREATOR : Parcelable.Creator<AddContactDetail> = object : Parcelable.Creator<AddContactDetail> {
            override fun createFromParcel(parcel: Parcel): AddContactDetail {
                return AddContactDetail(parcel)
            }

            // Every slot starts as null.
            override fun newArray(size: Int): Array<AddContactDetail?> {
                return arrayOfNulls(size)
            }
        }

    }
}
