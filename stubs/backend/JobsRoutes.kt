// Part of the backend stand-in (see BackendServer.kt): the endpoints of the jobs board.
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun BackendServer.installJobsRoutes() {
    route("POST posted-job.json") { r ->
        val user = user(r)
        val job = Job(newId(), user.id)
        updateJob(job, r, user)
        jobs[job.id] = job
        JSONObject()
    }
    route("PUT posted-job.json") { r ->
        val user = user(r)
        val job = ownJob(r.long("jobId"), user)
        if (job.isArchived) throw ApiError(400, "This job is archived and can no longer be changed.")
        updateJob(job, r, user)
        job.isClosed = r.required("isClosed").toBoolean()
        job.updatedAt = Date()
        JSONObject()
    }
    route("GET open-jobs.json") { r ->
        val user = user(r)
        JSONArray(jobs.values.filter { it.ownerId != user.id && isOpen(it) && canSee(it, user.id) }
            .sortedByDescending { it.updatedAt }.map { openJobJson(it, user.id) })
    }
    route("GET apply-job.json") { r ->
        val user = user(r)
        JSONArray(jobs.values.filter { it.applied.containsKey(user.id) && !it.isArchived }
            .sortedByDescending { it.applied[user.id] }.map { openJobJson(it, user.id) })
    }
    route("POST apply-job.json") { r ->
        val user = user(r)
        val job = visibleJob(r.long("jobId"), user)
        if (job.applied.containsKey(user.id)) throw ApiError(400, "You have already applied for this job.")
        job.applied[user.id] = Date()
        JSONObject()
    }
    route("POST share-job.json") { r ->
        val user = user(r)
        val job = visibleJob(r.long("jobId"), user)
        if (job.sharedBy.containsKey(user.id)) throw ApiError(400, "You have already shared this job with your circle.")
        job.sharedBy[user.id] = Date()
        JSONObject()
    }
    route("POST tag-job.json") { r ->
        val user = user(r)
        val job = visibleJob(r.long("jobId"), user)
        val ids = longs(r.body.optJSONArray("contactUserIds") ?: JSONArray())
        if (ids.isEmpty()) throw ApiError(400, "Please select the contacts to tag.")
        if (ids.any { it !in friendsOf(user.id) }) throw ApiError(400, "You can only tag your contacts.")
        // The owner needs no tag on their own job; someone tagged already keeps who tagged them first
        ids.filter { it != job.ownerId && !job.tagged.containsKey(it) }.forEach {
            job.tagged[it] = user.id
            job.taggedAt[it] = Date()
        }
        JSONObject()
    }
    route("GET posted-jobs-list.json") { r ->
        val user = user(r)
        JSONArray(jobs.values.filter { it.ownerId == user.id && !it.isArchived && !it.isBookingJob }
            .sortedByDescending { it.postedAt }.map { postedJobJson(it) })
    }
    route("GET archive-job.json") { r ->
        val user = user(r)
        JSONArray(jobs.values.filter { it.ownerId == user.id && it.isArchived && !it.isBookingJob }
            .sortedByDescending { it.updatedAt }.map { postedJobJson(it) })
    }
    route("POST archive-job.json") { r ->
        val job = ownJob(r.long("jobId"), user(r))
        if (!job.isClosed) throw ApiError(400, "Please close the job before archiving it.")
        job.isArchived = true
        job.updatedAt = Date()
        JSONObject()
    }
    route("POST job-web-link.json") { r ->
        val user = user(r)
        val job = jobs[r.long("jobId")] ?: throw ApiError(404, "This job no longer exists.")
        if (job.ownerId != user.id && !canSee(job, user.id)) throw ApiError(400, "This job is not available to you.")
        // Only jobs posted to a public group may be seen outside the app
        JSONObject().put("job_web_link", if (isPublicGroupJob(job)) "${url}job.json?jid=${job.id}" else null)
    }
    route("GET job-applied.json") { r ->
        val job = ownJob(r.long("jid"), user(r))
        applicantsJson(job, job.applied)
    }
    route("GET job-shared.json") { r ->
        val job = ownJob(r.long("jid"), user(r))
        applicantsJson(job, job.sharedBy)
    }
    route("GET job-tagged.json") { r ->
        val job = ownJob(r.long("jid"), user(r))
        applicantsJson(job, job.taggedAt)
    }
    route("POST job-applied-book.json") { r ->
        val job = ownJob(r.long("postedJobId"), user(r))
        val contactId = r.long("contactUserId")
        if (!job.applied.containsKey(contactId)) throw ApiError(400, "This colleague has not applied for this job.")
        if (bookingOf(job, contactId) != null) throw ApiError(400, "This colleague is already booked for this job.")
        // One booking for each day of the job, pending until the colleague accepts
        job.dates.forEach {
            val booking = Booking(newId(), job.id, contactId, it)
            bookings[booking.id] = booking
        }
        JSONObject()
    }
    route("GET job-picture.json") { r ->
        val user = user(r)
        val job = if (r.param("jid") != null) {
            jobs[r.long("jid")]?.takeIf {
                it.ownerId == user.id || canSee(it, user.id) || it.applied.containsKey(user.id) || bookingOf(it, user.id) != null
            }
        } else {
            bookings[r.long("bid")]?.takeIf { it.userId == user.id || jobs[it.jobId]?.ownerId == user.id }?.let { jobs[it.jobId] }
        } ?: throw ApiError(400, "This job is not available to you.")
        val picture = job.picture ?: return@route JSONObject().put("error", "No picture for this job.")
        JSONObject().put("picture_data", picture)
    }
}

private fun isOpen(job: Job): Boolean = !job.isClosed && !job.isArchived && !job.isBookingJob

/** A member of the group who is not banned from it. */
private fun BackendServer.inGroup(groupId: Long, userId: Long): Boolean =
    groups[groupId]?.let { it.ownerId == userId || it.members[userId]?.isBanned == false } ?: false

/** Whether the job reaches the user: by the owner's circle, a group, a friend's share or a tag. */
private fun BackendServer.canSee(job: Job, userId: Long): Boolean {
    val friends = friendsOf(userId)
    return (job.visibleToCircle && job.ownerId in friends) || job.visibleToGroups.any { inGroup(it, userId) } ||
        job.sharedBy.keys.any { it in friends } || job.tagged.containsKey(userId)
}

private fun BackendServer.visibleGroups(job: Job): List<Group> = job.visibleToGroups.mapNotNull { groups[it] }

private fun BackendServer.isPublicGroupJob(job: Job): Boolean = visibleGroups(job).any { it.typeId == 1 }

/** An open job of someone else that the user can see, else the reason why not. */
private fun BackendServer.visibleJob(jobId: Long, user: User): Job {
    val job = jobs[jobId] ?: throw ApiError(404, "This job no longer exists.")
    if (job.ownerId == user.id) throw ApiError(400, "This is your own job.")
    if (!isOpen(job)) throw ApiError(400, "This job is closed.")
    if (!canSee(job, user.id)) throw ApiError(400, "This job is not available to you.")
    return job
}

fun BackendServer.ownJob(jobId: Long, user: User): Job {
    val job = jobs[jobId] ?: throw ApiError(404, "This job no longer exists.")
    if (job.ownerId != user.id) throw ApiError(400, "Only the owner of this job can do this.")
    return job
}

/** The user's live booking on the job, if any. */
private fun BackendServer.bookingOf(job: Job, userId: Long): Booking? =
    bookings.values.firstOrNull { it.jobId == job.id && it.userId == userId && !it.isDeleted }

private fun BackendServer.updateJob(job: Job, r: Request, user: User) {
    val name = r.required("name").trim()
    val occupation = r.required("occupation").trim()
    val rate = r.required("rate").trim()
    val dates = strings(r.body.optJSONArray("jobDates") ?: JSONArray())
    if (name.isEmpty()) throw ApiError(400, "Please enter a job name.")
    if (occupation.isEmpty()) throw ApiError(400, "Please enter an occupation.")
    if (rate.isEmpty()) throw ApiError(400, "Please enter a rate.")
    if (dates.isEmpty()) throw ApiError(400, "Please select at least one date for the job.")
    dates.firstOrNull { !it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.let { throw ApiError(400, "Invalid job date $it.") }
    val visibleToCircle = r.required("visibleToCircle").toBoolean()
    val groupIds = r.body.optJSONArray("visibleToGroups")?.let { longs(it) } ?: listOf()
    if (groupIds.any { !inGroup(it, user.id) }) throw ApiError(400, "You can only post a job to groups you belong to.")
    if (!visibleToCircle && groupIds.isEmpty()) throw ApiError(400, "Please choose who can see this job.")
    job.name = name
    job.occupation = occupation
    job.description = r.required("description")
    job.rate = rate
    job.dates = dates.distinct().sorted()
    job.time = r.param("time")
    job.location = r.param("location")
    // A picture takes the place of time and location; closing a job sends neither, so its picture stays
    job.picture = r.param("base64PictureData") ?: if (job.time == null && job.location == null) job.picture else null
    job.visibleToCircle = visibleToCircle
    job.visibleToGroups = groupIds.distinct()
}

/** The job base plus who can see it. */
private fun BackendServer.jobPostJson(job: Job): JSONObject = jobJson(job).put("visible_to_circle", job.visibleToCircle)
    .put("visible_to_groups", JSONArray(job.visibleToGroups)).put("visible_to_group_names", JSONArray(visibleGroups(job).map { it.name }))

/** A job as seen by a user it reached. */
private fun BackendServer.openJobJson(job: Job, userId: Long): JSONObject = jobPostJson(job)
    .put("is_shared", job.sharedBy.containsKey(userId)).put("is_applied", job.applied.containsKey(userId))
    .put("updated_timestamp", utcTimestamp(job.updatedAt))
    .put("tagged_contact_ids", JSONArray(job.tagged.filterValues { it == userId }.keys))
    .put("is_private_group_job", visibleGroups(job).any { it.typeId == 2 }).put("is_public_group_job", isPublicGroupJob(job))
    .put("was_shared", job.sharedBy.keys.any { it in friendsOf(userId) }).put("was_tagged", job.tagged.containsKey(userId))

/** A job as seen by its owner. */
private fun BackendServer.postedJobJson(job: Job): JSONObject = jobPostJson(job)
    .put("shared_count", job.sharedBy.size).put("tagged_count", job.tagged.size).put("applied_count", job.applied.size)
    .put("posted_date", SimpleDateFormat("MMM d, yyyy", Locale.US).format(job.postedAt)).put("is_archived", job.isArchived)

/** The users who applied for / shared / were tagged to the job, latest first, as its owner sees them. */
private fun BackendServer.applicantsJson(job: Job, at: Map<Long, Date>): JSONArray =
    JSONArray(at.entries.sortedByDescending { it.value }.mapNotNull { (userId, date) ->
        val booking = bookingOf(job, userId)
        users[userId]?.let {
            contactJson(it, job.ownerId).put("is_booked", booking != null).put("updated_at", utcTimestamp(date))
                .put("booking_status_id", booking?.statusId)
        }
    })
