/*
 * Runs the job-board flows end to end under Robolectric: each test creates users through
 * TestBackend, which drives the app's AvailableDataModel against one shared BackendServer, and
 * then either drives screens through Host or calls the data model directly. Assertions check both
 * what the top activity shows and what the server stored in its jobs and bookings maps. Most tests
 * need friendships made on the server before the owner posts, because a posted job is offered only
 * to the poster's circle. The helpers need a logged-in user and a launched Host, in that order.
 */
package dorbevik.com.available

import android.view.View
import android.widget.EditText
import android.widget.TextView
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.JobPostDetail
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Host
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class JobsBoardJobsTest {
    /**
     * The server lives for the whole run, so jobs and users from earlier tests stay in it; tests
     * therefore look jobs up by name or id, never by count.
     */
    private val server = TestBackend.server

    /** Signs a user up and returns (phone, user id). */
    private fun user(name: String): Pair<String, Long> = TestBackend.signUp(name).let { Pair(it, AvailableDataModel.userId) }

    /** The logged-in user posts a circle-only job for tomorrow; returns its id. */
    private fun postJob(name: String): Long {
        val d = JobPostDetail()
        d.name = name; d.occupation = "Nurse"; d.rate = "20"; d.time = "9am"; d.location = "Leeds"; d.description = "Ward"
        // 86400000 ms is 24 hours, so the job gets exactly one date, one day after now, which
        // later tests check with dates.size == 1.
        d.setDates(arrayOf(Date(System.currentTimeMillis() + 86400000L)))
        AvailableDataModel.saveJobDetails(d)
        // Picks the last job with a matching name, because names such as "Porter" are posted by
        // more than one test on the shared server.
        return server.jobs.values.last { it.name == name }.id
    }

    /**
     * Clicks a view by its R id on the top activity, then settles so the next screen or dialog is
     * in place before the caller asserts.
     */
    private fun Host.click(id: Int) { top!!.findViewById<View>(id).performClick(); settle() }

    private fun Host.alerts(): Host { click(R.id.alertsButton); assertTrue(top is AlertsActivity); return this }

    /**
     * Turns an id name into a resource id at run time; an unknown name gives 0 from getIdentifier
     * and so no view.
     */
    private fun field(host: Host, id: String) = host.top!!.findViewById<EditText>(host.app.resources.getIdentifier(id, "id", host.app.packageName))

    /**
     * Null when the field shows no error.
     */
    private fun error(host: Host, id: String) = field(host, id).error?.toString()

    /**
     * The cast throws if no view with that id is found or it is not a TextView.
     */
    private fun text(host: Host, id: String) = (host.find(id) as TextView).text.toString()

    @Test
    fun postAJobAsksForEachMissingFieldThenPostsToTheCircle() {
        user("Ann")
        val host = Host().launch()
        host.click(R.id.newPostButton)
        assertTrue(host.top is NewPostActivity)
        // Each tap reports only the first empty field, in the order name, occupation, rate, so the
        // fields are filled one per round.
        host.tap("postButton")
        assertEquals("Please enter a job name.", error(host, "jobNameEditText"))
        host.type("jobNameEditText", "Late shift"); host.tap("postButton")
        assertEquals("Please enter a job occupation.", error(host, "occupationEditText"))
        host.type("occupationEditText", "Nurse"); host.tap("postButton")
        assertEquals("Please enter a job rate.", error(host, "rateEditText"))
        // While validation fails, nothing reaches the server.
        assertNull(server.jobs.values.firstOrNull { it.name == "Late shift" })
        host.type("rateEditText", "25"); field(host, "timeEditText").setText("9pm")
        field(host, "whereEditText").setText("Leeds"); field(host, "descriptionEditText").setText("Ward 3"); host.tap("postButton")
        assertFalse(host.top is NewPostActivity)
        val job = server.jobs.values.last { it.name == "Late shift" }
        assertEquals(listOf("Nurse", "25", "9pm", "Leeds", "Ward 3"), listOf(job.occupation, job.rate, job.time, job.location, job.description))
        assertTrue(job.visibleToCircle)
        assertEquals(1, job.dates.size)
    }

    @Test
    fun aFriendSeesTheOpenJobAppliesSharesAndTagsAStrangerDoesNotSeeIt() {
        // Ann is friends with Bob, Bob with Cara, and Dan with no one, so only Bob should see
        // Ann's job and only Cara can be tagged by Bob.
        val (ann, annId) = user("Ann")
        val (bob, bobId) = user("Bob")
        val (_, caraId) = user("Cara")
        val (dan, _) = user("Dan")
        server.makeFriends(annId, bobId); server.makeFriends(bobId, caraId)
        TestBackend.logIn(ann)
        val job = server.jobs[postJob("Barista")]!!
        TestBackend.logIn(dan)
        assertNull(Host().launch().alerts().find("Barista / Nurse"))

        TestBackend.logIn(bob)
        val host = Host().launch().alerts()
        host.tap("Barista / Nurse")
        assertTrue(host.top is JobDetailsActivity)
        // "Tester" comes from signUp's default last name.
        assertEquals("Ann Tester", text(host, "jobOwnerTextView"))
        host.tap("applyButton")
        assertTrue(job.applied.containsKey(bobId))
        assertFalse(host.find("applyButton")!!.isEnabled)
        host.tap("shareButton")
        host.tap("shareCircleBtn")
        assertTrue(job.sharedBy.containsKey(bobId))
        host.tap("OK")
        host.tap("shareButton")
        // Reopening the share options after a circle share shows that choice disabled.
        assertFalse(host.find("shareCircleBtn")!!.isEnabled)
        host.back()
        host.tap("tagButton")
        assertTrue(host.top is TagContactsActivity)
        host.tap("Cara Tester")
        host.tap("tagButton")
        host.tap("OK")
        assertTrue(host.top is JobDetailsActivity)
        // The tagged map goes from the tagged user's id to the id of the user who tagged them.
        assertEquals(bobId, job.tagged[caraId])
        // Once tagged, Cara is not offered again, by name or by tag
        host.tap("tagButton")
        // Every user made by signUp has the "#nurse" tag, so without the exclusion this search
        // would match Cara.
        host.type("searchText", "#nurse")
        assertNull(host.find("Cara Tester"))
        host.back()
        host.back()
        // After backing out of tagging and the job details, the APPLIED tab lists the job Bob
        // applied to.
        host.tap("APPLIED")
        assertNotNull(host.find("Barista / Nurse"))
    }

    @Test
    fun theOwnerSeesCountsBooksAnApplicantClosesArchivesAndCopiesTheJob() {
        val (ann, annId) = user("Ann")
        val (bob, bobId) = user("Bob")
        server.makeFriends(annId, bobId)
        TestBackend.logIn(ann)
        val job = server.jobs[postJob("Porter")]!!
        TestBackend.logIn(bob)
        // Bob applies and shares through the data model, with no screen, so the owner's counts
        // start at one share and one application.
        AvailableDataModel.apply(job.id)
        AvailableDataModel.share(job.id)
        // Shared 90 seconds ago, at the end of a second
        job.sharedBy[bobId] = Date((System.currentTimeMillis() / 1000 - 90) * 1000 + 999)
        TestBackend.logIn(ann)
        val host = Host().launch().alerts()
        host.tap("POSTED")
        host.tap("Porter / Nurse")
        assertTrue(host.top is PostedJobDetailsActivity)
        // The three counters are shares, tags and applications, in that order.
        assertEquals(listOf("1", "0", "1"), listOf(text(host, "shareButton"), text(host, "taggedButton"), text(host, "appliedButton")))
        host.click(R.id.shareButtonLayout)
        assertEquals("1 minute ago", text(host, "timestampLabel"))
        host.back()
        host.click(R.id.appliedButtonLayout)
        assertTrue(host.top is JobApplicantsActivity)
        host.tap("bookButton")
        assertTrue(server.bookings.values.any { it.jobId == job.id && it.userId == bobId })
        // Booking writes a server booking for this job and applicant, and the button then reads
        // PENDING.
        assertEquals("PENDING", text(host, "bookButton"))
        host.back()

        host.tap("closeJobButton")
        // Closing needs the confirmation, then returns to the alerts list.
        host.tap("Yes")
        assertTrue(job.isClosed)
        assertTrue(host.top is AlertsActivity)
        host.tap("Porter / Nurse")
        host.tap("archiveJobButton")
        assertTrue(job.isArchived)
        host.tap("ARCHIVED")
        host.tap("Porter / Nurse")
        host.tap("copyButton")
        assertTrue(host.top is NewPostActivity)
        // The copy is posted without typing anything, which only passes validation if the form was
        // filled from the copied job.
        host.tap("postButton")
        val copy = server.jobs.values.last { it.name == "Porter" }
        assertTrue(copy.id != job.id && !copy.isClosed)
    }

    @Test
    fun anApplicantWhoseBookingWasDeletedIsOfferedBookingAgain() {
        val (ann, annId) = user("Ann")
        val (bob, bobId) = user("Bob")
        val (cara, caraId) = user("Cara")
        server.makeFriends(annId, bobId); server.makeFriends(annId, caraId)
        TestBackend.logIn(ann)
        val job = server.jobs[postJob("Porter")]!!
        listOf(bob, cara).forEach { TestBackend.logIn(it); AvailableDataModel.apply(job.id) }
        TestBackend.logIn(ann)
        val host = Host().launch().alerts()
        host.tap("POSTED")
        host.tap("Porter / Nurse")
        host.click(R.id.appliedButtonLayout)
        // Reads every visible book button's label in screen order, so each entry belongs to one
        // applicant.
        fun labels() = host.shownViews().filter { host.idName(it) == "bookButton" }.map { (it as TextView).text.toString() }
        // The index picks the second book button, so the list turns from BOOK, BOOK to BOOK,
        // PENDING.
        host.tap("bookButton", 2)
        assertEquals(listOf("BOOK", "PENDING"), labels())
        // That booking is deleted elsewhere; booking the other applicant reloads the list
        AvailableDataModel.deleteBooking(arrayOf(server.bookings.values.single { it.jobId == job.id }.id))
        host.tap("bookButton", 1)
        // After the reload, the first applicant is PENDING and the second is offered BOOK again.
        assertEquals(listOf("PENDING", "BOOK"), labels())
    }

    @Test
    fun editingACircleOnlyJobShowsYourCircleAndSavesTheChange() {
        // Ann stays logged in after signUp, so postJob posts as her and she can edit the job.
        user("Ann")
        val job = server.jobs[postJob("Cleaner")]!!
        val host = Host().launch().alerts()
        host.tap("POSTED")
        host.tap("Cleaner / Nurse")
        host.tap("editButton")
        assertTrue(host.top is NewPostActivity)
        assertEquals("Your Circle", text(host, "visibilityBtn"))
        host.type("rateEditText", "30")
        // An update keeps the job's dates, even when the whole month is picked
        host.tap("selectedDatesTextView")
        host.tap("selectMonthButton")
        host.tap("doneButton")
        host.tap("postButton")
        assertEquals("30", job.rate)
        assertEquals(1, job.dates.size)
        // The edit keeps the circle-only visibility and adds no groups.
        assertTrue(job.visibleToCircle && job.visibleToGroups.isEmpty())
    }

    @Test
    fun aJobPushAsksBeforeOpeningTheJob() {
        val (ann, annId) = user("Ann")
        val (bob, bobId) = user("Bob")
        server.makeFriends(annId, bobId)
        TestBackend.logIn(ann)
        val jobId = postJob("Driver")
        TestBackend.logIn(bob)
        val host = Host().launch()
        // A new_job push carries the job id as a string in "data" and the text to show in "body".
        host.push(JSONObject().put("type", "new_job").put("data", "$jobId").put("body", "A new job"))
        assertTrue(host.screen().contains("A new job"))
        host.tap("View")
        assertTrue(host.top is JobDetailsActivity)
        assertEquals("Driver", text(host, "jobNameTextView"))
        // Opened for the job again once its notification type is used up: the list still loads and the job opens
        host.back()
        host.back()
        // Starts the alerts screen directly with the job id extra, as the notification path does,
        // without a push.
        host.top!!.startActivity(android.content.Intent(host.top, AlertsActivity::class.java).putExtra("NotifyJobId", jobId))
        // Settling lets the alerts screen load and then open the job before the check.
        host.settle()
        assertTrue(host.top is JobDetailsActivity)
    }
}
