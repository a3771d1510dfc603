/*
 * Concrete job post model whose constructor parameters give storage to the abstract job properties
 * and to three visibility properties. The defaults are -1 for ids, empty strings, an empty
 * JSONArray, null for optional text and false for flags, except visibleToCircle, which defaults to
 * true. The JSONObject constructor starts from these defaults and then fills the fields through
 * baseInitFromJson.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONArray
import org.json.JSONObject

data class JobPostDetail(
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
        override var visibleToGroupNames: String? = null
        ) : JobPostDetailBase(jobId, name, occupation, description, dates, time, location, base64PictureData, rate, isClosed, jobOwnerId, jobOwnerName, isPicturePresent)
{
    /**
     * The JobDetailBase version of baseInitFromJson reads no visibility keys, so visibleToCircle,
     * visibleToGroups and visibleToGroupNames keep their defaults after this constructor.
     */
    constructor(jsonObject: JSONObject): this()
    {
        baseInitFromJson(jsonObject)
    }
}
