// Part of the backend stand-in (see BackendServer.kt): the endpoints of availability, colleagues and bookings.
package backend

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

fun BackendServer.installBookingsRoutes() {
    route("GET user-date-available.json") { r ->
        val month = day(r.required("fd")).take(7)
        JSONArray(availableDates[user(r).id].orEmpty().filter { it.startsWith(month) }.sorted())
    }
    route("PUT user-date-available.json") { r ->
        val dates = availableDates.getOrPut(user(r).id) { LinkedHashSet() }
        val date = day(r.required("dateAvailable"))
        if (r.required("setDate").toBoolean()) dates.add(date) else dates.remove(date)
        JSONObject()
    }
    route("POST user-month-available.json") { r ->
        val dates = availableDates.getOrPut(user(r).id) { LinkedHashSet() }
        val first = LocalDate.parse(day(r.required("monthAvailable"))).withDayOfMonth(1)
        // Past days are left as they are, as the calendar does not let them be set
        val today = LocalDate.now()
        for (i in 0 until first.lengthOfMonth()) {
            val date = first.plusDays(i.toLong())
            if (!date.isBefore(today)) dates.add(date.toString())
        }
        JSONObject()
    }
    route("GET user-bookings.json") { r ->
        val me = user(r)
        val month = day(r.required("fd")).take(7)
        JSONArray(bookings.values.filter { it.userId == me.id && !it.isDeleted && it.statusId != 3 && it.date.startsWith(month) }
            .sortedBy { it.date }.map { bookingJson(it, me.id) })
    }
    route("POST colleagues-available.json") { r ->
        val me = user(r)
        val groupIds = r.body.optJSONArray("andGroups")?.let { longs(it) } ?: listOf()
        availableColleagues(me.id, forDates(r), colleaguesOf(me.id, r.required("showYourCircle").toBoolean(), groupIds))
    }
    route("POST colleague-availability.json") { r ->
        val me = user(r)
        val ids = longs(r.body.optJSONArray("colleagueUserIds") ?: throw ApiError(400, "Missing parameter colleagueUserIds."))
        availableColleagues(me.id, forDates(r), ids)
    }
    route("POST book-user.json") { r ->
        val me = user(r)
        val job = Job(newId(), me.id)
        job.name = r.required("name").trim()
        job.occupation = r.required("occupation").trim()
        job.description = r.required("description").trim()
        job.rate = r.required("rate").trim()
        job.time = r.param("time")
        job.location = r.param("location")
        job.picture = r.param("base64PictureData")
        job.isBookingJob = true
        // Only the booked colleagues see it, not the circle
        job.visibleToCircle = false
        val toBook = bookingsToAdd(job, r)
        jobs[job.id] = job
        addBookings(job, toBook)
        JSONObject()
    }
    route("GET booking-add.json") { r ->
        val me = user(r)
        val job = ownJob(r.long("jid"), me)
        val groupIds = (r.param("grps") ?: "").split(",").filter { it.isNotBlank() }
            .map { it.trim().toLongOrNull() ?: throw ApiError(400, "Invalid parameter grps.") }
        // Colleagues already booked on the job for a day are not offered for that day again
        availableColleagues(me.id, job.dates, colleaguesOf(me.id, r.param("syc") == "1", groupIds)) { userId, date ->
            bookings.values.any { it.jobId == job.id && it.userId == userId && it.date == date && !it.isDeleted }
        }
    }
    route("POST booking-add.json") { r ->
        val job = ownJob(r.long("jobId"), user(r))
        addBookings(job, bookingsToAdd(job, r))
        JSONObject()
    }
    route("GET booked-users.json") { r ->
        val me = user(r)
        val date = day(r.required("fd"))
        // Sorted by occupation, as the app puts a header above each occupation
        JSONArray(bookings.values.filter { !it.isDeleted && it.date == date && jobs[it.jobId]?.ownerId == me.id }
            .sortedWith(compareBy({ jobs[it.jobId]!!.occupation }, { users[it.userId]?.fullname ?: "" }))
            .map { bookedUserJson(it) })
    }
    route("PUT booked-users.json") { r ->
        val picture = r.param("base64PictureData")
        val time = r.param("jobTime")
        val location = r.param("jobLocation")
        // The bookings of a job share it, so the jobs of the listed bookings are changed
        for (job in ownBookings(user(r), r).map { jobs[it.jobId]!! }.distinct()) {
            if (time != null) job.time = time
            if (location != null) job.location = location
            // A picture is shown in place of time and location, so new time and location without a picture drop it
            if (picture != null) job.picture = picture else if (time != null || location != null) job.picture = null
            job.updatedAt = Date()
        }
        JSONObject()
    }
    route("DELETE booked-users.json") { r ->
        val deleted = ownBookings(user(r), r)
        deleted.forEach { it.isDeleted = true }
        deleted.map { jobs[it.jobId]!! }.distinct().forEach { updateJobDates(it) }
        JSONObject()
    }
    route("GET booking-date.json") { r ->
        val me = user(r)
        val month = day(r.required("fm")).take(7)
        JSONArray(bookings.values.filter { !it.isDeleted && it.date.startsWith(month) && jobs[it.jobId]?.ownerId == me.id }
            .map { it.date }.distinct().sorted())
    }
    route("PUT booking-date.json") { r ->
        val newDate = day(r.required("newDate"))
        val moved = ownBookings(user(r), r)
        for (booking in moved) {
            val name = users[booking.userId]?.fullname ?: ""
            if (moved.count { it.jobId == booking.jobId && it.userId == booking.userId } > 1 ||
                bookings.values.any { it.id != booking.id && !it.isDeleted && it.jobId == booking.jobId && it.userId == booking.userId && it.date == newDate }) {
                throw ApiError(400, "$name is already booked for this job on that day.")
            }
        }
        // A moved booking has to be accepted again
        for (booking in moved) {
            booking.date = newDate
            booking.statusId = 1
        }
        moved.map { jobs[it.jobId]!! }.distinct().forEach { updateJobDates(it) }
        JSONObject()
    }
    route("GET booking-details.json") { r ->
        val me = user(r)
        val booking = bookings[r.long("bid")] ?: throw ApiError(400, "This booking no longer exists.")
        if (booking.userId != me.id && jobs[booking.jobId]?.ownerId != me.id) throw ApiError(400, "This booking is not yours.")
        if (booking.isDeleted && r.param("db") != "1") throw ApiError(400, "This booking has been deleted.")
        JSONArray().put(bookingJson(booking, me.id))
    }
    route("POST booking-notes.json") { r ->
        val booking = bookings[r.long("bookingId")] ?: throw ApiError(400, "This booking no longer exists.")
        if (booking.userId != user(r).id) throw ApiError(400, "Only the booked colleague can write notes on a booking.")
        if (booking.isDeleted) throw ApiError(400, "This booking has been deleted.")
        booking.notes = r.required("notes")
        JSONObject()
    }
    route("GET booking-status.json") { r ->
        val me = user(r)
        val job = jobs[r.long("jid")] ?: throw ApiError(400, "This job no longer exists.")
        val mine = bookings.values.filter { it.jobId == job.id && it.userId == me.id }
        // A pending day of the job asks for an answer first
        val statusId = mine.filter { !it.isDeleted }.minOfOrNull { it.statusId } ?: -1
        JSONObject().put("booking_status_id", statusId).put("status", if (mine.isEmpty()) "Not booked" else statusText(statusId))
    }
    route("PUT booking-status.json") { r ->
        val me = user(r)
        val statusId = r.required("booking_status_id").toIntOrNull()
        if (statusId != 2 && statusId != 3) throw ApiError(400, "Invalid booking status.")
        val mine = bookings.values.filter { it.jobId == r.long("jobId") && it.userId == me.id }
        if (mine.isEmpty()) throw ApiError(400, "You are not booked on this job.")
        if (mine.all { it.isDeleted }) throw ApiError(400, "This booking has been deleted.")
        mine.filter { !it.isDeleted }.forEach { it.statusId = statusId }
        JSONObject()
    }
    route("GET booked-user-details.json") { r ->
        val job = ownJob(r.long("jid"), user(r))
        val booked = bookings.values.filter { it.jobId == job.id && it.userId == r.long("buid") && !it.isDeleted }.sortedBy { it.date }
        if (booked.isEmpty()) throw ApiError(400, "This booking no longer exists.")
        JSONArray(booked.map { bookedUserJson(it) })
    }
    route("PUT user-job-rating.json") { r ->
        val me = user(r)
        val rating = r.required("jobRating").toIntOrNull()
        if (rating != 1 && rating != -1) throw ApiError(400, "Invalid rating.")
        val job = jobs[r.long("jobId")] ?: throw ApiError(400, "This job no longer exists.")
        val workerId = r.long("workerUserId")
        // The worker rates the job owner by sending its own id; the owner rates the worker
        if (workerId != me.id && job.ownerId != me.id) throw ApiError(400, "Only the person who made a booking can rate it.")
        val done = bookings.values.filter { it.jobId == job.id && it.userId == workerId && rateable(it) }
        if (done.isEmpty()) throw ApiError(400, "A booking can be rated once it is accepted and its day has come.")
        done.forEach { if (workerId == me.id) it.ownerRating = rating else it.workerRating = rating }
        JSONObject()
    }
}

/** A "yyyy-MM-dd" day; anything else is refused. */
private fun day(value: String): String {
    try {
        LocalDate.parse(value)
    } catch (e: DateTimeParseException) {
        throw ApiError(400, "Invalid date $value.")
    }
    return value
}

private fun BackendServer.forDates(r: Request): List<String> =
    strings(r.body.optJSONArray("forDates") ?: throw ApiError(400, "Missing parameter forDates.")).map { day(it) }

private fun statusText(statusId: Int): String = when (statusId) {
    1 -> "Pending"
    2 -> "Accepted"
    3 -> "Rejected"
    else -> "Deleted"
}

/** An accepted booking whose day has come may be rated. */
private fun rateable(booking: Booking): Boolean =
    !booking.isDeleted && booking.statusId == 2 && booking.date <= LocalDate.now().toString()

/** A stored rating; 0 (not rated yet) when the booking may be rated, which makes the app show the rating buttons. */
private fun rating(stored: Int?, booking: Booking): Int? = stored ?: if (rateable(booking)) 0 else null

/** My friends when showYourCircle, plus the members of the groups that show their availability there. */
private fun BackendServer.colleaguesOf(myId: Long, showYourCircle: Boolean, groupIds: List<Long>): Set<Long> {
    val ids = LinkedHashSet<Long>()
    if (showYourCircle) ids.addAll(friendsOf(myId))
    for (groupId in groupIds) {
        val group = groups[groupId] ?: throw ApiError(400, "This group no longer exists.")
        if (group.members[myId]?.isBanned != false) throw ApiError(400, "You are not a member of the group ${group.name}.")
        ids.addAll(group.members.filter { !it.value.isBanned && !it.value.hideAvailability }.keys)
    }
    return ids
}

/** For each date, the given users available that day (never myself); skip leaves out a user on a date. */
private fun BackendServer.availableColleagues(myId: Long, dates: List<String>, userIds: Collection<Long>,
                                              skip: (Long, String) -> Boolean = { _, _ -> false }): JSONObject {
    val answer = JSONObject()
    val colleagues = userIds.filter { it != myId }.mapNotNull { users[it] }.sortedBy { it.fullname }
    for (date in dates) {
        answer.put(date, JSONArray(colleagues.filter { availableDates[it.id]?.contains(date) == true && !skip(it.id, date) }.map {
            JSONObject().put("colleague_user_id", it.id).put("fullname", it.fullname).put("location", it.location)
                .put("available_date", date).put("occupation_hashtags", JSONArray(it.occupationHashtags))
                .put("skillsets_hashtags", JSONArray(it.skillsetsHashtags)).put("user_rating", userRating(it.id))
                .put("years_of_experience", it.yearsOfExperience?.trim()?.toIntOrNull() ?: 0)
        }))
    }
    return answer
}

/** The bookings of "bookingIds", all on jobs of mine. */
private fun BackendServer.ownBookings(me: User, r: Request): List<Booking> {
    val ids = longs(r.body.optJSONArray("bookingIds") ?: throw ApiError(400, "Missing parameter bookingIds."))
    if (ids.isEmpty()) throw ApiError(400, "Please select a booking.")
    return ids.distinct().map { id ->
        val booking = bookings[id]?.takeIf { !it.isDeleted } ?: throw ApiError(400, "This booking no longer exists.")
        if (jobs[booking.jobId]?.ownerId != me.id) throw ApiError(400, "Only the person who made a booking can change it.")
        booking
    }
}

/** The (user, date) pairs of "bookingDetails" ({"<userId>": ["yyyy-MM-dd", ...]}) not yet booked on the job, checked before any is stored. */
private fun BackendServer.bookingsToAdd(job: Job, r: Request): List<Pair<Long, String>> {
    val details = r.body.optJSONObject("bookingDetails") ?: throw ApiError(400, "Missing parameter bookingDetails.")
    val toBook = mutableListOf<Pair<Long, String>>()
    for (key in details.keys()) {
        val userId = key.toLongOrNull()?.takeIf { users.containsKey(it) } ?: throw ApiError(400, "This colleague is no longer on the app.")
        if (userId == job.ownerId) throw ApiError(400, "You can't book yourself.")
        for (date in strings(details.optJSONArray(key) ?: JSONArray()).map { day(it) }.distinct()) {
            if (bookings.values.none { it.jobId == job.id && it.userId == userId && it.date == date && !it.isDeleted }) toBook.add(Pair(userId, date))
        }
    }
    if (toBook.isEmpty()) throw ApiError(400, "Please select colleagues to book.")
    return toBook
}

/** Stores pending bookings for the pairs. */
private fun BackendServer.addBookings(job: Job, toBook: List<Pair<Long, String>>) {
    for ((userId, date) in toBook) {
        val booking = Booking(newId(), job.id, userId, date)
        bookings[booking.id] = booking
    }
    updateJobDates(job)
}

/** A job made by booking has the days of its bookings as its dates. */
private fun BackendServer.updateJobDates(job: Job) {
    if (!job.isBookingJob) return
    val dates = bookings.values.filter { it.jobId == job.id && !it.isDeleted }.map { it.date }.distinct().sorted()
    if (dates.isNotEmpty()) job.dates = dates
    job.updatedAt = Date()
}

/** A booking as the booked worker sees it; the private notes only go to the worker. */
private fun BackendServer.bookingJson(booking: Booking, viewerId: Long): JSONObject {
    val statusId = if (booking.isDeleted) -1 else booking.statusId
    return jobJson(jobs[booking.jobId]!!).put("booking_id", booking.id).put("booked_date", booking.date)
        .put("private_notes", if (viewerId == booking.userId) booking.notes else null)
        .put("booking_status_id", statusId).put("booking_status", statusText(statusId))
        .put("job_owner_rating", rating(booking.ownerRating, booking))
}

/** A booking as the one who booked sees it. */
private fun BackendServer.bookedUserJson(booking: Booking): JSONObject {
    val user = users[booking.userId]
    return jobJson(jobs[booking.jobId]!!).put("booking_id", booking.id).put("booked_user_id", booking.userId)
        .put("user_fullname", user?.fullname ?: "").put("user_location", user?.location)
        .put("booking_status_id", booking.statusId).put("booking_status", statusText(booking.statusId))
        .put("worker_rating", rating(booking.workerRating, booking))
}
