/*
 * Holds a job the user posted, adding share, tag and application counts, a posted date and an
 * archive flag to the fields of JobPostDetailBase. An instance is built from a server JSON object,
 * from a Parcel, or from the defaults. The Parcel path works only because the constructor reads
 * fields in exactly the order writeToParcel writes them. generateJobPostDetail turns the posted
 * view back into an editable JobPostDetail. Identity rests on jobId alone.
 */
package dorbevik.com.available.ServerDataModels

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a job that is posted by the user
 */
data class PostedJobDetail (override var jobId: Long = -1,
                            override var name : String = "",
                            override var occupation: String = "",
                            override var description : String = "",
                            override var dates: JSONArray = JSONArray(),
                            override var time: String? = null,
                            override var location: String? = null,
                            override var base64PictureData: String? = null,
                            override var rate : String = "",
                            override var isClosed: Boolean = false,
                            override var jobOwnerId : Long = -1,
                            override var jobOwnerName : String = "",
                            override var isPicturePresent : Boolean = false,
                            override var visibleToCircle : Boolean = true,
                            override var visibleToGroups: List<Long>? = null,
                            override var visibleToGroupNames: String? = null,
                            var sharedCount : Long = -1,
                            var taggedCount : Long = -1,
                            var appliedCount : Long = -1,
                            var postedDate : String = "",
                            var isArchived : Boolean = false) : JobPostDetailBase(jobId,
                                                                                    name,
                                                                                    occupation,
                                                                                    description,
                                                                                    dates,
                                                                                    time,
                                                                                    location,
                                                                                    base64PictureData,
                                                                                    rate,
                                                                                    isClosed,
                                                                                    jobOwnerId,
                                                                                    jobOwnerName,
                                                                                    isPicturePresent),
                                                                                    Parcelable {
    // Starts from the constructor defaults and lets baseInitFromJson fill the base fields before
    // reading the five posted-only keys. A missing or mistyped key makes getLong, getString or
    // getBoolean throw JSONException, so no half-filled object is returned.
    constructor(jsonObject: JSONObject) : this() {
        this.baseInitFromJson(jsonObject)

        this.sharedCount = jsonObject.getLong("shared_count")
        this.taggedCount = jsonObject.getLong("tagged_count")
        this.appliedCount = jsonObject.getLong("applied_count")
        this.postedDate = jsonObject.getString("posted_date")
        this.isArchived = jsonObject.getBoolean("is_archived")
    }

    // Copies only the listing and visibility fields. Owner id, owner name, isPicturePresent and
    // the posted-only counts, date and archive flag are not carried over. dates and
    // visibleToGroups are assigned by reference, so changing the JSONArray or list through either
    // object is seen by both.
    fun generateJobPostDetail() : JobPostDetail {
        val jobPostDetail = JobPostDetail()

        jobPostDetail.jobId = this.jobId
        jobPostDetail.name = this.name
        jobPostDetail.occupation = this.occupation
        jobPostDetail.description = this.description
        jobPostDetail.dates = this.dates
        jobPostDetail.rate = this.rate
        jobPostDetail.isClosed = this.isClosed
        jobPostDetail.time = this.time
        jobPostDetail.location = this.location
        jobPostDetail.base64PictureData = this.base64PictureData
        jobPostDetail.visibleToCircle = this.visibleToCircle
        jobPostDetail.visibleToGroups = this.visibleToGroups
        jobPostDetail.visibleToGroupNames = this.visibleToGroupNames

        return jobPostDetail
    }

    // Hashes only jobId to stay consistent with equals, so equal objects always land in the same
    // hash bucket.
    override fun hashCode(): Int {
        return this.jobId.hashCode()
    }

    // Replaces the data-class equality with a jobId check. A copy of job 42 with appliedCount 3
    // equals one with appliedCount 5, so a set keeps only the first and a list lookup finds
    // either.
    override fun equals(other: Any?): Boolean {
        return (other is PostedJobDetail && other.jobId == this.jobId)
    }

    // Android looks up this CREATOR to rebuild instances from a Parcel. newArray returns an
    // all-null array of the requested size.
    companion object CREATOR : Parcelable.Creator<PostedJobDetail> {
        override fun createFromParcel(parcel: Parcel): PostedJobDetail {
            return PostedJobDetail(parcel)
        }

        override fun newArray(size: Int): Array<PostedJobDetail?> {
            return arrayOfNulls(size)
        }
    }

    // Each read must mirror the write at the same position in writeToParcel, or every later field
    // is shifted. dates is re-parsed from its JSON text. Each boolean is true for any non-zero
    // byte. A null group list comes back as null from createLongArray.
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        JSONArray(parcel.readString()),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.createLongArray()?.toList(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()) {
    }

    // Field order here is the wire format. Adding a field means inserting its write and its read
    // at the same place in both methods.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(jobId)
        parcel.writeString(name)
        parcel.writeString(occupation)
        parcel.writeString(description)
        // Stored as JSON text because a JSONArray cannot be written to a Parcel directly.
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
        // A null list is written as a null array and restored as null. An empty list round-trips
        // as an empty list.
        parcel.writeLongArray(visibleToGroups?.toLongArray())
        parcel.writeString(visibleToGroupNames)
        parcel.writeLong(sharedCount)
        parcel.writeLong(taggedCount)
        parcel.writeLong(appliedCount)
        parcel.writeString(postedDate)
        parcel.writeByte(if (isArchived) 1 else 0)
    }

    // Returns 0 because no file descriptors are written into the Parcel.
    override fun describeContents(): Int {
        return 0
    }
}
