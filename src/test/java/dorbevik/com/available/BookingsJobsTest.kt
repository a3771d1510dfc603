package dorbevik.com.available

import android.content.Intent
import android.widget.EditText
import backend.Group
import backend.Membership
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.JobDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.Host
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class BookingsJobsTest {
    private val server = TestBackend.server
    /**
     * Every tapped day number and asserted date string comes from this one value, so taps such as
     * today.dayOfMonth refer to the calendar's current month.
     */
    private val today = LocalDate.now()

    /**
     * Takes the first stored user with that phone, and throws NoSuchElementException if nobody has
     * it.
     */
    private fun id(phone: String) = server.users.values.first { it.phone == phone }.id
    /**
     * Logs in first so the marked days are stored for that person. That person is still logged in
     * afterwards.
     */
    private fun available(phone: String, vararg days: LocalDate) {
        TestBackend.logIn(phone)
        days.forEach { AvailableDataModel.setDateAvailable(java.sql.Date.valueOf(it), true) }
    }
    /**
     * Deleted bookings are left out, so a deleted booking makes the list empty. A rejected one
     * stays in it with a new statusId.
     */
    private fun bookingsOf(phone: String) = server.bookings.values.filter { it.userId == id(phone) && !it.isDeleted }

    /** Ann and her friend Bob, who is available today; Ann is left logged in. */
    private fun annAndBob(): Pair<String, String> {
        val bob = TestBackend.signUp("Bob")
        available(bob, today)
        val ann = TestBackend.signUp("Ann")
        server.makeFriends(id(ann), id(bob))
        return Pair(ann, bob)
    }

    /** Ann books Bob for today through the data model; with a picture, none of time and place. */
    private fun annBooksBob(ann: String, bob: String, picture: String? = null, vararg more: String) {
        TestBackend.logIn(ann)
        val job = JobDetail(name = "Night shift", occupation = "Nurse", description = "Ward 3", rate = "20/h", time = "9pm",
            location = "St Mary's", base64PictureData = picture)
        val details = JSONObject()
        (listOf(bob) + more).forEach { details.put(id(it).toString(), org.json.JSONArray().put(today.toString())) }
        AvailableDataModel.bookUsers(details, job)
    }

    /**
     * Casts whatever find returns. A missing view gives null and fails the cast.
     */
    private fun Host.text(id: String, n: Int = 1) = (find(id, n) as android.widget.TextView).text.toString()

    @Test
    fun myAvailabilityTogglesDaysAndSetsTheWholeMonth() {
        val ann = TestBackend.signUp("Ann")
        val host = Host().launch()
        // On calendarView the count picks the day of the month shown. A second tap on the same day
        // clears it again.
        host.tap("calendarView", today.dayOfMonth)
        assertTrue(server.availableDates[id(ann)]!!.contains(today.toString()))
        host.tap("calendarView", today.dayOfMonth)
        assertFalse(server.availableDates[id(ann)]!!.contains(today.toString()))

        host.tap("calendarSettingsButton")
        assertTrue(host.topDialog != null)
        host.tap("calendarSettingsBtn")
        // The whole-month button stores today through month end. On day 28 of a 30-day month that
        // is the days 28, 29 and 30.
        val rest = (today.dayOfMonth..today.lengthOfMonth()).map { today.withDayOfMonth(it).toString() }
        // take(7) keeps the ISO year-month prefix, so only this month's stored days are compared.
        assertEquals(rest.toSet(), server.availableDates[id(ann)]!!.filter { it.startsWith(today.toString().take(7)) }.toSet())

        host.scroll("calendarView", 1)
        host.tap("calendarView", 1)
        assertTrue(server.availableDates[id(ann)]!!.contains(today.plusMonths(1).withDayOfMonth(1).toString()))
        // The stored days come back on the next start
        val calendar = Host().launch().find("calendarView") as dorbevik.com.available.calendar.DayPickerView
        assertTrue(calendar.selectedDays.contains(dorbevik.com.available.calendar.CalendarDay(today.year, today.monthValue - 1, today.dayOfMonth)))
    }

    @Test
    fun leavingTheCalendarWhileItLoadsDoesNotCrash() {
        TestBackend.signUp("Ann")
        val host = Host().launch()
        host.tap("COLLEAGUES")
        // Back on my availability, the window closes before its requests return
        host.top!!.findViewById<com.google.android.material.tabs.TabLayout>(R.id.mainTabs).getTabAt(0)!!.select()
        host.top!!.finish()
        host.settle()
        assertTrue(host.stack.isEmpty())
    }

    @Test
    fun pastDaysAreRefusedOnBothCalendars() {
        val ann = TestBackend.signUp("Ann")
        val yesterday = today.minusDays(1)
        val host = Host().launch()
        // When today is the 1st, yesterday lies in the previous month, so the calendar is scrolled
        // back first for the day number to mean yesterday.
        if (yesterday.month != today.month) host.scroll("calendarView", -1)
        host.tap("calendarView", yesterday.dayOfMonth)
        assertTrue(host.screen().contains("Cannot select past dates."))
        // back closes the refusal message before the second calendar is started.
        host.back()
        host.top!!.startActivity(Intent(host.top, UpdateScheduleActivity::class.java))
        host.settle()
        if (yesterday.month != today.month) host.scroll("calendarView", -1)
        host.tap("calendarView", yesterday.dayOfMonth)
        assertTrue(host.screen().contains("Cannot select past dates."))
        // The ?. lets both outcomes pass: Ann having no entry at all, or an empty set.
        assertNull(server.availableDates[id(ann)]?.firstOrNull())
    }

    @Test
    fun updateScheduleTogglesADay() {
        val ann = TestBackend.signUp("Ann")
        val host = Host().launch()
        host.top!!.startActivity(Intent(host.top, UpdateScheduleActivity::class.java))
        host.settle()
        assertTrue(host.top is UpdateScheduleActivity)
        host.tap("calendarView", today.dayOfMonth)
        // Comparing whole sets also proves that nothing besides today was stored.
        assertEquals(setOf(today.toString()), server.availableDates[id(ann)])
    }

    @Test
    fun colleaguesAvailableAreFoundSearchedFilteredAndOpened() {
        val (ann, bob) = annAndBob()
        val carl = TestBackend.signUp("Carl")
        // Carl is available but not Ann's friend, so he is absent from the default list until the
        // group filter below takes him in.
        available(carl, today)
        val group = Group(server.newId(), id(ann)).apply { name = "Ward team" }
        // The owner gets Membership(true), and Carl the default.
        group.members[id(ann)] = Membership(true)
        group.members[id(carl)] = Membership()
        server.groups[group.id] = group
        TestBackend.logIn(ann)
        val host = Host().launch()
        host.tap("COLLEAGUES")
        assertNotNull(host.find("Bob Tester"))
        assertNull(host.find("Carl Tester"))

        // Search when the calendar is folded away
        host.tap("calCollapseButton")
        // Each type replaces the whole search text. The # texts and the name fragment filter
        // differently, and the final empty text brings the full list back before the group filter
        // is tried alone.
        host.type("searchText", "#plumber")
        assertNull(host.find("Bob Tester"))
        host.type("searchText", "#nurse")
        assertNotNull(host.find("Bob Tester"))
        host.type("searchText", "bo")
        assertNotNull(host.find("Bob Tester"))
        host.type("searchText", "")

        // Only the group: Carl, not Bob
        host.tap("groupsButton")
        assertTrue(host.top is SelectGroupsActivity)
        // Tapping Your Circle and then Ward team leaves the group alone chosen, which is what the
        // Carl-only result shows.
        host.tap("Your Circle")
        host.tap("Ward team")
        host.tap("selectButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        assertNotNull(host.find("Carl Tester"))
        assertNull(host.find("Bob Tester"))

        host.tap("Carl Tester")
        assertTrue(host.top is ContactProfileActivity)
    }

    @Test
    fun bookingSelectedColleaguesStoresABookingForEachOneAndDay() {
        val (_, bob) = annAndBob()
        val host = Host().launch()
        host.tap("COLLEAGUES")
        // Booking is disabled until someone is chosen. Tapping the first row's userLocationTV
        // chooses Bob.
        assertFalse(host.find("bookButton")!!.isEnabled)
        host.tap("userLocationTV")
        host.tap("bookButton")
        assertTrue(host.top is NewPostActivity)
        host.type("jobNameEditText", "Night shift")
        host.type("occupationEditText", "Nurse")
        host.type("rateEditText", "20/h")
        host.type("descriptionEditText", "Ward 3")
        host.tap("postButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        val booking = bookingsOf(bob).single()
        assertEquals(today.toString(), booking.date)
        assertEquals("Night shift", server.jobs[booking.jobId]!!.name)
        // The time field was never typed, and the stored job has "TBD" as its time.
        assertEquals("TBD", server.jobs[booking.jobId]!!.time)
    }

    @Test
    fun aBookingNeedsTimeAndPlace() {
        val (_, bob) = annAndBob()
        val host = Host().launch()
        host.tap("COLLEAGUES")
        host.tap("userLocationTV")
        host.tap("bookButton")
        // Tries to post and returns the field's error text. A non-null error means validation kept
        // the post from going through.
        fun errorAfterPost(field: String): CharSequence? {
            host.tap("postButton")
            return (host.find(field) as EditText).error
        }
        host.type("jobNameEditText", "Night shift")
        host.type("occupationEditText", "Nurse")
        host.type("rateEditText", "20")
        // Time and place are emptied explicitly, so each error comes from an empty field and not
        // from whatever the screen filled in.
        host.type("timeEditText", "")
        assertEquals("Please enter job time.", errorAfterPost("timeEditText"))
        host.type("timeEditText", "9pm")
        host.type("whereEditText", "")
        assertEquals("Please enter job location.", errorAfterPost("whereEditText"))
        assertTrue(host.top is NewPostActivity)
        // No booking is stored for Bob after the refused posts.
        assertTrue(bookingsOf(bob).isEmpty())
    }

    @Test
    fun aBookingIReceivedIsAcceptedNotedRatedAndAnswered() {
        val (ann, bob) = annAndBob()
        annBooksBob(ann, bob)
        TestBackend.logIn(bob)
        val host = Host().launch()
        // Bob's first screen lists the booking he received, under the job's name.
        assertEquals("Night shift", host.text("jobNameTV"))
        host.tap("jobNameTV")
        assertTrue(host.top is BookingDetailsActivity)

        // Empty notes are refused; notes are kept
        host.tap("saveNotesButton")
        assertTrue(host.topDialog != null)
        host.back()
        host.type("privateNotesEditText", "Bring badge")
        host.tap("saveNotesButton")
        assertEquals("Bring badge", bookingsOf(bob).single().notes)

        host.tap("jobNameTV")
        host.tap("acceptBookingButton")
        // 2 is the value that accepting stores. bookingsOfToday passes the same number to
        // setBookingStatus to stand for Bob's acceptance.
        assertEquals(2, bookingsOf(bob).single().statusId)
        assertTrue(host.top is MainBottomNavigationActivity)

        host.tap("jobNameTV")
        host.tap("jobRatingUpBtn")
        // Rating from the worker's side sets ownerRating, while Ann rating from BookingsActivity
        // sets workerRating.
        assertEquals(1, bookingsOf(bob).single().ownerRating)
        host.tap("messageBtn")
        assertTrue(host.top is ChatActivity)
    }

    @Test
    fun aRejectedBookingLeavesMyCalendarAndAPictureOpensFull() {
        val (ann, bob) = annAndBob()
        // A real PNG, base64 without line breaks, so that the picture view has something to open.
        annBooksBob(ann, bob, picture = android.util.Base64.encodeToString(pngBytes(), android.util.Base64.NO_WRAP))
        TestBackend.logIn(bob)
        val host = Host().launch()
        host.tap("jobNameTV")
        host.tap("jobPicture")
        assertTrue(host.top is ImageViewActivity)
        host.back()
        host.tap("rejectBookingButton")
        // Rejecting stores status 3 and keeps the booking. It only disappears from Bob's list on
        // screen.
        assertEquals(3, bookingsOf(bob).single().statusId)
        assertNull(host.find("jobNameTV"))
    }

    /**
     * A blank 4×4 ARGB bitmap compressed as PNG. PNG is lossless, so the quality argument of 100
     * has no effect.
     */
    private fun pngBytes(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Ann's BookingsActivity on today, Bob's booking accepted and selected. */
    private fun bookingsOfToday(vararg more: String, picture: String? = null): Triple<Host, String, String> {
        val (ann, bob) = annAndBob()
        // Each extra person becomes Ann's friend before being booked alongside Bob.
        more.forEach { server.makeFriends(id(ann), id(it)) }
        annBooksBob(ann, bob, picture, *more)
        TestBackend.logIn(bob)
        // Bob accepts through the data model while logged in. The job id is taken from his one
        // booking.
        AvailableDataModel.setBookingStatus(2, bookingsOf(bob).single().jobId)
        TestBackend.logIn(ann)
        val host = Host().launch()
        host.tap("COLLEAGUES")
        host.tap("bookingsButton")
        assertTrue(host.top is BookingsActivity)
        // The month's booking dates load without an error
        assertNull(host.topDialog)
        // Tapping today on the bookings calendar shows that day's bookings, and the first row is
        // Bob's.
        host.tap("calendarView", today.dayOfMonth)
        assertEquals("Bob Tester", host.text("userFullNameButton"))
        return Triple(host, ann, bob)
    }

    @Test
    fun bookingsIMadeAreRatedUpdatedAddedToAndDeleted() {
        val (host, _, bob) = bookingsOfToday()
        host.tap("jobRatingUpBtn")
        assertEquals(1, bookingsOf(bob).single().workerRating)

        // Tapping a row's location view selects it, and moreButton then offers actions for the
        // selection.
        host.tap("userLocationTV")
        host.tap("moreButton")
        host.tap("updateBtn")
        assertTrue(host.top is ViewUpdateBookingActivity)
        host.type("timeEditText", "8am")
        host.type("whereEditText", "Ward 5")
        host.tap("updateButton")
        val job = server.jobs[bookingsOf(bob).single().jobId]!!
        assertEquals("8am" to "Ward 5", job.time to job.location)

        host.tap("userLocationTV")
        host.tap("moreButton")
        host.tap("updateBtn")
        host.tap("addToBookingButton")
        assertTrue(host.top is AddToBookingsActivity)
        host.back()
        // OK confirms the delete. The booking is then marked deleted, so bookingsOf is empty.
        host.tap("deleteButton")
        host.tap("OK")
        assertTrue(bookingsOf(bob).isEmpty())
    }

    @Test
    fun aBookingWhosePictureDoesNotLoadIsUpdatedWithTimeAndPlace() {
        val (host, _, bob) = bookingsOfToday(picture = android.util.Base64.encodeToString(pngBytes(), android.util.Base64.NO_WRAP))
        val booking = bookingsOf(bob).single()
        // Changed elsewhere after the list loaded: the picture is gone when the update screen asks for it
        AvailableDataModel.updateBooking(arrayOf(booking.id), "9pm", "St Mary's", null)
        host.tap("userLocationTV")
        host.tap("moreButton")
        host.tap("updateBtn")
        // Asking for the picture after it is gone must not stop the time and place update that
        // follows.
        host.tap("addPictureTextView")
        host.type("timeEditText", "8am")
        host.type("whereEditText", "Ward 5")
        host.tap("updateButton")
        assertEquals("8am" to "Ward 5", server.jobs[booking.jobId]!!.let { it.time to it.location })
    }

    @Test
    fun rebookingWarnsOfPeopleNotAvailableAndMovesTheOthers() {
        val carl = TestBackend.signUp("Carl")
        // Carl is free today and tomorrow, while Bob is free only today. That makes Bob the one
        // warned about when moving to tomorrow.
        available(carl, today, today.plusDays(1))
        val (host, _, bob) = bookingsOfToday(carl)
        host.tap("userLocationTV")
        // The second tap selects the second row, so both Bob's and Carl's bookings are chosen.
        host.tap("userLocationTV", 2)
        host.tap("moreButton")
        host.tap("changeDateBtn")
        assertTrue(host.top is ViewScheduleActivity)
        // In rebook mode the booking screen relabels its button REBOOK.
        assertEquals("REBOOK", host.text("bookButton"))
        if (today.plusDays(1).month != today.month) host.scroll("calendarView", 1)
        host.tap("calendarView", today.plusDays(1).dayOfMonth)
        // A search keeps the colleagues chosen for rebooking
        host.tap("calCollapseButton")
        host.type("searchText", "carl")
        host.tap("bookButton")
        assertTrue(host.screen().contains("Bob Tester"))
        host.tap("Yes")
        // After Yes, Bob, who is not free tomorrow, keeps today, while Carl is moved to tomorrow.
        assertEquals(today.toString(), bookingsOf(bob).single().date)
        assertEquals(today.plusDays(1).toString(), bookingsOf(carl).single().date)
    }

    @Test
    fun severalBookingsAreUpdatedWithAPictureAndWithoutAChat() {
        val carl = TestBackend.signUp("Carl")
        available(carl, today)
        val (host, _, bob) = bookingsOfToday(carl)
        host.tap("userLocationTV")
        host.tap("userLocationTV", 2)
        host.tap("moreButton")
        host.tap("updateBtn")
        // With two bookings selected, the update screen offers no chat button.
        assertNull(host.find("chatButton"))
        host.tap("addPictureTextView")
        // pick returns false when no image pick is pending, so true proves that tapping
        // addPictureTextView asked for one.
        assertTrue(host.pick(java.io.File("src/main/res/drawable/job_icon.png")))
        host.tap("updateButton")
        assertNotNull(server.jobs[bookingsOf(bob).single().jobId]!!.picture)
    }

    @Test
    fun bookingChatsAreCreatedListedAndRenamed() {
        val (host, ann, bob) = bookingsOfToday()
        host.tap("userLocationTV")
        host.tap("moreButton")
        host.tap("createViewChatBtn")
        assertTrue(host.top is BookingChatRoomsActivity)
        host.tap("createButton")
        assertTrue(host.top is CreateEditBookingChatActivity)
        host.tap("saveButton")
        // typeId 2 marks the booking chat. The newest such room is the one saveButton just made.
        val room = server.chatRooms.values.last { it.typeId == 2 }
        assertEquals(setOf(id(ann), id(bob)), room.memberIds.toSet())
        assertTrue(host.top is BookingChatRoomsActivity)
        // The room's stored name is the text its row shows.
        host.tap(room.name!!)
        assertTrue(host.top is ChatActivity)
        host.tap("settingsButton")
        host.tap("editChatBtn")
        assertTrue(host.top is CreateEditBookingChatActivity)
        host.type("chatRoomNameEditText", "Ward 3 crew")
        host.tap("saveButton")
        // The rename updates the same stored room object that was looked up before.
        assertEquals("Ward 3 crew", room.name)
    }

    @Test
    fun morePeopleAreAddedToABookingOnItsDays() {
        val tomorrow = today.plusDays(1)
        val carl = TestBackend.signUp("Carl")
        available(carl, today, tomorrow)
        val (host, ann, bob) = bookingsOfToday()
        server.makeFriends(id(ann), id(carl))
        val jobId = bookingsOf(bob).single().jobId
        // Bob is also booked tomorrow by data model, so he is on every day of the job and is not
        // offered on AddToBookingsActivity.
        AvailableDataModel.addToBooking(JSONObject().put(id(bob).toString(), org.json.JSONArray().put(tomorrow.toString())), jobId)
        host.tap("userLocationTV")
        host.tap("moreButton")
        host.tap("updateBtn")
        host.tap("addToBookingButton")
        assertTrue(host.top is AddToBookingsActivity)
        assertNull(host.find("Bob Tester"))
        // Carl on both days; tomorrow off and on again; today off
        host.tap("userLocationTV")
        host.tap("userLocationTV", 2)
        host.tap("userLocationTV", 2)
        host.tap("userLocationTV")
        host.tap("addButton")
        assertEquals(jobId, bookingsOf(carl).single().jobId)
        // Of Carl's four taps, only tomorrow ends up booked, and it is on Ann's job.
        assertEquals(tomorrow.toString(), bookingsOf(carl).single().date)
    }
}
