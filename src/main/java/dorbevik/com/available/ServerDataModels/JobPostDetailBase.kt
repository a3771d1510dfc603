/*
 * Holds a job post's shared fields plus who may see it. The visibility settings are filled from
 * server JSON after the parent class has read the shared fields.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONException
import org.json.JSONObject

import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.jsonArrayToArrayList

import org.json.JSONArray

abstract class JobPostDetailBase(
        override var jobId: Long,
        override var name: String,
        override var occupation: String,
        override var description: String,
        override var dates: JSONArray,
        override var time: String?,
        override var location: String?,
        override var base64PictureData: String?,
        override var rate: String,
        override var isClosed: Boolean,
        override var jobOwnerId: Long,
        override var jobOwnerName: String,
        override var isPicturePresent: Boolean,
        open var visibleToCircle: Boolean = true,
        open var visibleToGroups: List<Long>? = null,
        open var visibleToGroupNames: String? = null
) : JobDetailBase() {

    /**
     * Reads the shared fields, then the visibility settings, from [jsonObject].
     */
    @Throws(JSONException::class)
    override fun baseInitFromJson(jsonObject: JSONObject) {
        super.baseInitFromJson(jsonObject)

        // A null result from the helper leaves the post visible to the circle.
        visibleToCircle = jsonObject.getNullableBoolean("visible_to_circle") ?: true
        visibleToGroups = jsonObject.jsonArrayToArrayList<Long>("visible_to_groups")?.toList()
        val groupNames = jsonObject.jsonArrayToArrayList<String>("visible_to_group_names")?.toTypedArray()
        // Builds the display label. Circle true with names [A, B] gives "Your Circle, A, B", and
        // circle false with [A] gives "A". Circle true with an empty list yields "Your Circle, ",
        // which is trimmed to "Your Circle".
        visibleToGroupNames = ((if (visibleToCircle) "Your Circle, " else "") + groupNames?.joinToString(", ")).removeSuffix(", ")
    }


}
