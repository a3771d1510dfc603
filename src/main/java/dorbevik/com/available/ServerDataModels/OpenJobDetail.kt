/*
 * Holds one open job post for display, built either from a backend JSON object or from a Parcel,
 * and able to write itself back to a Parcel. Fields shared with other job posts are passed up to
 * JobPostDetailBase, and this class adds sharing, applying, tagging and group flags. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order. Equality and
 * hashing look only at jobId.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Utility.dateTimeFromBackendUtcTimestamp
import dorbevik.com.available.Utility.jsonArrayToArrayList
import dorbevik.com.available.Utility.timeAgoSinceDate

data class OpenJobDetail(
    override var jobId: Long = -1,
    override var name: String = "",
    override var occupation: String = "",
    override var description: String = "",
    override var dates: JSONArray = JSONArray(),
    override var time: String? = null,
    override var location: String? = null,
    override var base64PictureData: String? = null,
    override var rate: String = "",
    override var isClosed: Boolean = false,
    override var jobOwnerId: Long = -1,
    override var jobOwnerName: String = "",
    override var isPicturePresent: Boolean = false,
    override var visibleToCircle: Boolean = true,
    override var visibleToGroups: List<Long>? = null,
    override var visibleToGroupNames: String? = null,

    var isShared: Boolean = false,
    var isApplied: Boolean = false,
    var updatedAt: String = "",

    var taggedContactIds: MutableList<Long> = mutableListOf(),
    var isPrivateGroupJob: Boolean = false,
    var isPublicGroupJob: Boolean = false,
    var wasShared: Boolean = false,
    var wasTagged: Boolean = false
) : JobPostDetailBase(
    jobId, name, occupation, description, dates, time, location, base64PictureData, rate, isClosed, jobOwnerId,
    jobOwnerName, isPicturePresent), Parcelable {

    /**
     * Starts from the default values, runs baseInitFromJson first, then reads this class's own
     * keys. getBoolean and getString throw JSONException if a key is missing or has the wrong
     * type, so every key read here must be present in the payload.
     */
    constructor(jsonObject: JSONObject) : this() {
        baseInitFromJson(jsonObject)

        isShared = jsonObject.getBoolean("is_shared")
        isApplied = jsonObject.getBoolean("is_applied")

        val timestamp = jsonObject.getString("updated_timestamp")
        // Stores the formatted relative text rather than the raw timestamp. The text is fixed when
        // the JSON is parsed and does not change as time passes.
        updatedAt = timeAgoSinceDate(dateTimeFromBackendUtcTimestamp(timestamp))

        // Falls back to an empty mutable list when the helper returns null, so taggedContactIds is
        // never null.
        taggedContactIds = jsonArrayToArrayList<Long>(jsonObject, "tagged_contact_ids")?.toMutableList() ?: mutableListOf()
        isPrivateGroupJob = jsonObject.getBoolean("is_private_group_job")
        isPublicGroupJob = jsonObject.getBoolean("is_public_group_job")
        wasShared = jsonObject.getBoolean("was_shared")
        wasTagged = jsonObject.getBoolean("was_tagged")
    }

    /**
     * Uses jobId alone, which keeps hashCode consistent with equals below.
     */
    override fun hashCode(): Int {
        return jobId.hashCode()
    }

    /**
     * Two objects with the same jobId are equal even if every other field differs. Objects still
     * holding the default id of -1 are all equal to each other.
     */
    override fun equals(other: Any?): Boolean {
        return (other != null && other is OpenJobDetail && other.jobId == jobId)
    }


    // Parcelable Methods //////////////////////////////////////////////////////////////////////////
    // Arguments are read in the same order writeToParcel writes them
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        JSONArray(parcel.readString()),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        if (parcel.readByte() != 0.toByte()) {
            // The presence byte read just before this tells a null list apart from an empty one.
            parcel.createLongArray()?.toList()
        } else {
            null
        },
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.createLongArray()!!.toMutableList(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    /**
     * Every field added here must also be read at the same position in the Parcel constructor.
     * Otherwise later reads pick up the wrong values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(jobId)
        parcel.writeString(name)
        parcel.writeString(occupation)
        parcel.writeString(description)
        // Written as JSON text, which the Parcel constructor parses back with JSONArray(String).
        parcel.writeString(dates.toString())
        parcel.writeString(time)
        parcel.writeString(location)
        parcel.writeString(base64PictureData)
        parcel.writeString(rate)
        parcel.writeByte(if (isClosed) 1 else 0)
        parcel.writeLong(jobOwnerId)
        parcel.writeString(jobOwnerName)
        parcel.writeByte(if (isPicturePresent) 1 else 0)
        parcel.writeByte(if (visibleToCircle) 1 else 0)
        // Writes a 1 or 0 flag before the array so the reading side knows whether an array
        // follows.
        if (visibleToGroups != null) {
            parcel.writeByte(1)
            parcel.writeLongArray(visibleToGroups!!.toLongArray())
        } else {
            parcel.writeByte(0)
        }
        parcel.writeString(visibleToGroupNames)
        parcel.writeByte(if (isShared) 1 else 0)
        parcel.writeByte(if (isApplied) 1 else 0)
        // Writes the already formatted relative text, so a restored copy shows the same string as
        // the original.
        parcel.writeString(updatedAt)
        // No presence flag is needed here because taggedContactIds is non-null. The reading side
        // always expects an array at this position.
        parcel.writeLongArray(taggedContactIds.toLongArray())
        parcel.writeByte(if (isPrivateGroupJob) 1 else 0)
        parcel.writeByte(if (isPublicGroupJob) 1 else 0)
        parcel.writeByte(if (wasShared) 1 else 0)
        parcel.writeByte(if (wasTagged) 1 else 0)
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<OpenJobDetail> {
        override fun createFromParcel(parcel: Parcel): OpenJobDetail {
            return OpenJobDetail(parcel)
        }

        /**
         * Returns an array of nulls that the caller fills in.
         */
        override fun newArray(size: Int): Array<OpenJobDetail?> {
            return arrayOfNulls(size)
        }
    }
}
