// Part of the backend stand-in (see BackendServer.kt): the endpoints of sign-in, sign-up, profile, settings, countries, invitations.
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** The countries the app offers at login: calling code to name. */
private val appCountries = linkedMapOf(1 to "United States", 44 to "United Kingdom", 353 to "Ireland", 49 to "Germany",
    33 to "France", 34 to "Spain", 39 to "Italy", 31 to "Netherlands", 61 to "Australia", 64 to "New Zealand",
    91 to "India", 27 to "South Africa", 81 to "Japan")

fun BackendServer.installProfileRoutes() {
    route("GET app-countries.json") { _ ->
        JSONArray(appCountries.map { (code, name) ->
            JSONObject().put("country_code", code).put("country_name", name).put("flag_image_url", "${url}flag-$code.png")
        })
    }
    appCountries.keys.forEach { code -> route("GET flag-$code.png") { _ -> flagPng(code) } }

    route("GET user-detail.json") { r -> JSONArray().put(userJson(user(r))) }
    route("PUT user-detail.json") { r ->
        updateUser(user(r), r)
        JSONObject()
    }

    route("GET user-profile-picture.json") { r ->
        val user = user(r)
        JSONObject().put("picture_data", userPictures[user.id]).put("user_initials", initials(user))
    }
    route("POST user-profile-picture.json") { r ->
        val user = user(r)
        val pictureData = r.required("pictureData")
        if (pictureData.isBlank()) throw ApiError(400, "Please choose a picture.")
        userPictures[user.id] = pictureData
        JSONObject()
    }

    // Sign-up shows the suggestions before the profile exists, so a session is enough
    route("GET user-occupation-hashtags.json") { r ->
        session(r)
        hashtagCounts(users.values.map { it.occupationHashtags })
    }
    route("GET user-skillsets-hashtags.json") { r ->
        session(r)
        hashtagCounts(users.values.map { it.skillsetsHashtags })
    }

    route("GET user-jobs-history.json") { r ->
        user(r)
        val forUserId = r.long("hfuid")
        if (users[forUserId] == null) throw ApiError(404, "This user no longer uses Available.")
        jobHistory(forUserId)
    }

    route("DELETE user-delete-account.json") { r ->
        deleteUser(user(r))
        JSONObject()
    }

    route("PUT user-phone-contacts.json") { r ->
        val user = user(r)
        val contacts = r.body.optJSONArray("phoneContacts") ?: throw ApiError(400, "Missing parameter phoneContacts.")
        user.phoneBook = (0 until contacts.length()).map { contacts.getJSONObject(it) }
        // The uploaded contacts whose number is an app user's, other than the uploader; the last ten digits
        // are compared, so a number saved with or without the country code matches
        JSONArray(user.phoneBook.filter { contact ->
            val key = phoneKey(contact.optString("phoneNo"))
            key.isNotEmpty() && users.values.any { it.id != user.id && phoneKey(it.phone) == key }
        }.distinctBy { phoneKey(it.optString("phoneNo")) }.map {
            JSONObject().put("first_name", it.optString("firstName")).put("last_name", it.optString("lastName"))
                .put("phone_no", it.optString("phoneNo")).put("email", if (it.isNull("email")) null else it.optString("email"))
        })
    }

    route("POST user-log-activity.json") { r ->
        user(r)
        r.required("activity")
        JSONObject()
    }
}

/** A small flag stand-in: a solid PNG whose colour follows from the calling code. */
private fun flagPng(code: Int): ByteArray {
    val image = BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(Color.HSBtoRGB((code * 0.137f) % 1f, 0.6f, 0.9f))
    graphics.fillRect(0, 0, 24, 16)
    graphics.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return out.toByteArray()
}

/** Each hashtag with the number of users who have it, most used first. */
private fun hashtagCounts(tagLists: List<List<String>>): JSONArray =
    JSONArray(tagLists.flatMap { it.distinct() }.groupingBy { it }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { JSONObject().put("hashtag", it.key).put("count", it.value) })

/**
 * The jobs the user worked: one entry per job with the dates the user was booked on and accepted, up to today,
 * most recent first. Job history type 1 is a job worked as the booked worker, the only kind there is.
 */
fun BackendServer.jobHistory(userId: Long): JSONArray {
    val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
    val worked = bookings.values.filter { it.userId == userId && it.statusId == 2 && !it.isDeleted && it.date <= today && jobs[it.jobId] != null }
    return JSONArray(worked.groupBy { it.jobId }.map { (jobId, jobBookings) ->
        val job = jobs[jobId]!!
        val dates = jobBookings.map { it.date }.sorted()
        JSONObject().put("job_history_type_id", 1).put("job_id", job.id).put("job_name", job.name)
            .put("job_occupation", job.occupation).put("job_month_year", dates.last()).put("job_description", job.description)
            .put("job_dates", JSONArray(dates)).put("job_time", job.time).put("job_location", job.location).put("rate", job.rate)
            .put("job_owner_id", job.ownerId).put("job_owner_fullname", users[job.ownerId]?.fullname)
            .put("is_picture_present", job.picture != null).put("booking_id_for_picture", jobBookings.first().id)
            .put("job_owner_rating", jobBookings.firstNotNullOfOrNull { it.ownerRating })
            .put("worker_rating", jobBookings.firstNotNullOfOrNull { it.workerRating })
    }.sortedByDescending { it.getString("job_month_year") })
}

/** Removes the user and everything that is theirs or points at them. */
private fun BackendServer.deleteUser(user: User) {
    val id = user.id
    users.remove(id)
    sessions.values.removeAll { it.userId == id || it.phone == user.phone }
    pins.remove(user.phone)
    friends.remove(id)
    friends.values.forEach { it.remove(id) }
    friendRequests.remove(id)
    friendRequests.values.forEach { it.remove(id) }
    userPictures.remove(id)
    availableDates.remove(id)
    groups.values.forEach {
        it.members.remove(id)
        it.joinRequests.remove(id)
    }
    groups.values.removeAll { it.members.isEmpty() }
    // Their posted jobs go with their bookings, and so do the bookings of the user as a worker
    val ownJobs = jobs.values.filter { it.ownerId == id }.map { it.id }.toSet()
    jobs.keys.removeAll(ownJobs)
    bookings.values.removeAll { it.userId == id || it.jobId in ownJobs }
    jobs.values.forEach { job ->
        job.sharedBy.remove(id)
        job.applied.remove(id)
        job.tagged.entries.removeAll { it.key == id || it.value == id }
    }
    // Chat rooms they made go with their messages; in the others they are no longer a member
    val ownRooms = chatRooms.values.filter { it.ownerId == id }.map { it.id }.toSet()
    chatRooms.keys.removeAll(ownRooms)
    chatMessages.removeAll { it.roomId in ownRooms }
    chatRooms.values.forEach {
        it.memberIds.remove(id)
        it.lastRead.remove(id)
    }
}
