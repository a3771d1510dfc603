/*
 * Holds one job's details, with every overridden field filled by the inherited baseInitFromJson.
 * Being a data class, it gets equals, hashCode and copy over the primary constructor fields.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class JobDetail(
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
        override var isPicturePresent: Boolean = false
) : JobDetailBase() {
    /**
     * JSON parsing is entirely delegated to the base class, and any JSONException it raises
     * reaches the caller.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        baseInitFromJson(jsonObject = jsonObject)
    }
}
