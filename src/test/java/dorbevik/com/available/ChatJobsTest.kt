package dorbevik.com.available

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Booking
import backend.Group
import backend.Job
import backend.Membership
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Services.NotificationHandler
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.RegistrationIntentService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Host
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val server = TestBackend.server
    /**
     * A getter, so the current application is read on each use rather than held in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs up two friends, Ann and Bob; Ann is left logged in. Returns their phones and ids. */
    private fun friends(): List<Pair<String, Long>> {
        val bob = TestBackend.signUp("Bob", "Stone")
        // Read before Ann signs up, because her signUp replaces userId.
        val bobId = AvailableDataModel.userId
        val ann = TestBackend.signUp("Ann", "Lee")
        server.makeFriends(AvailableDataModel.userId, bobId)
        return listOf(ann to AvailableDataModel.userId, bob to bobId)
    }

    private fun text(host: Host, id: String, n: Int = 1) = (host.find(id, n) as TextView).text.toString()

    private fun openChat(host: Host, job: Long? = null, contact: Long? = null, group: Long? = null) {
        // Needs an activity on top: a host with an empty stack fails at the !!.
        ChatActivity.showChatWindow(job, contact, group, host.top!!)
        host.settle()
    }

    /** A group of the owner, its admin, and the other members, stored on the stand-in. */
    private fun group(ownerId: Long, name: String, vararg memberIds: Long): Group {
        val group = Group(server.newId(), ownerId).apply { this.name = name }
        group.members[ownerId] = Membership(true)
        // Every other member gets the default Membership, and the owner alone gets
        // Membership(true).
        memberIds.forEach { group.members[it] = Membership() }
        server.groups[group.id] = group
        return group
    }
    /**
     * typeId 1 is the one-to-one room. Set equality makes the order of the two ids irrelevant, and
     * first throws if no such room exists.
     */
    private fun roomWith(a: Long, b: Long) = server.chatRooms.values.first { it.typeId == 1 && it.memberIds == setOf(a, b) }

    @Test
    fun messagesTabListsRoomsAndStartsAOneToOneChat() {
        val (ann, bob) = friends()
        var host = Host().launch()
        host.tap("Messages")
        // The assistant's room is the first row, which is why Bob later finds Ann's room as row 2.
        assertEquals("Ava Chat", text(host, "userFullNameTV"))
        host.tap("newChatBtn")
        // Select with nobody chosen opens nothing
        host.tap("selectButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        host.tap("newChatBtn")
        host.tap("Bob Stone")
        host.tap("selectButton")
        assertTrue(host.top is ChatActivity)
        assertEquals("Bob Stone", text(host, "titleTextView"))
        host.type("newMessageTV", "Hello Bob")
        host.tap("sendMessageButton")
        assertEquals("Hello Bob", text(host, "myMessage"))
        assertEquals("Hello Bob", server.chatMessages.last().text)

        // Sent a millisecond before today began: the list shows yesterday's date
        server.chatMessages.last().at.time = java.sql.Date.valueOf(LocalDate.now()).time - 1
        TestBackend.logIn(bob.first)
        host = Host().launch()
        host.tap("Messages")
        assertEquals("Ann Lee", text(host, "userFullNameTV", 2))
        assertEquals("Hello Bob", text(host, "messageTV", 2))
        // One unread message, because Bob has not opened the room yet. AL is made from Ann Lee's
        // initials.
        assertEquals("1", text(host, "unreadCountTV", 2))
        assertEquals("AL", text(host, "userInitialsTV", 2))
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), text(host, "timestampTV", 2))
        host.tap("Ann Lee")
        assertEquals("Hello Bob", text(host, "theirMessage"))
        // The room's date header uses the default medium date format of the message time.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(server.chatMessages.last().at),
            text(host, "groupHeader"))
        // Opening the room marks it read
        assertEquals(server.chatMessages.last().id, roomWith(ann.second, bob.second).lastRead[bob.second])
        host.back()
        // Once the room has been read, row 2 shows no unread badge.
        assertNull(host.find("unreadCountTV", 2))
    }

    @Test
    fun groupChatWarnsOnceAboveHundredMembersAndLinksToGroupAndAuthors() {
        val (ann, bob) = friends()
        val group = group(ann.second, "Night Nurses", bob.second)
        // 99 made-up ids join Ann and Bob, giving 101 members. That is one more than in
        // groupOfHundredSendsWithoutWarning, which sends with no dialog.
        for (i in 1..99) group.members[9_000_000L + i] = Membership()
        TestBackend.logIn(bob.first)
        // With Bob's flag already set, his send goes out without the warning, so only Ann meets
        // it.
        server.users[bob.second]!!.groupMessageWarningShown = true
        var host = Host().launch()
        openChat(host, group = group.id)
        host.type("newMessageTV", "Hi all")
        host.tap("sendMessageButton")
        TestBackend.logIn(ann.first)
        host = Host().launch()
        openChat(host, group = group.id)
        assertEquals("Night Nurses", text(host, "groupNameButton"))
        assertEquals("101 members", text(host, "groupMembersCountTextView"))
        assertEquals("Hi all", text(host, "theirMessage"))

        host.type("newMessageTV", "Hello everyone")
        host.tap("sendMessageButton")
        assertTrue(host.screen().contains("This message will be sent to 101 group members."))
        // Bob's message is stored exactly once, while Ann's message is held back by the dialog.
        assertEquals(1, server.chatMessages.count { it.authorId == bob.second && it.text == "Hi all" })
        host.tap("Proceed")
        assertEquals("Hello everyone", server.chatMessages.last().text)
        // Proceeding stores the flag on Ann's user, which is why the next send shows no dialog.
        assertTrue(server.users[ann.second]!!.groupMessageWarningShown)
        host.type("newMessageTV", "Once more")
        host.tap("sendMessageButton")
        // A dismissed dialog may still be topDialog, so only a showing one counts.
        assertNull(host.topDialog?.takeIf { it.isShowing })
        assertEquals("Once more", server.chatMessages.last().text)

        host.tap("theirNameButton")
        assertTrue(host.top is ContactProfileActivity)
        host.back()
        host.tap("groupNameButton")
        assertTrue(host.top is GroupProfileActivity)
    }

    @Test
    fun groupOfHundredSendsWithoutWarning() {
        val (ann, _) = friends()
        val group = group(ann.second, "Small")
        // The owner plus 99 ids makes exactly 100 members, which sends straight away.
        for (i in 1..99) group.members[8_000_000L + i] = Membership()
        val host = Host().launch()
        openChat(host, group = group.id)
        host.type("newMessageTV", "Hi")
        host.tap("sendMessageButton")
        assertEquals("Hi", server.chatMessages.last().text)
        // A blank message is not sent
        val count = server.chatMessages.size
        // Whitespace only counts as blank: nothing is added, so the message count is unchanged.
        host.type("newMessageTV", "   ")
        host.tap("sendMessageButton")
        assertEquals(count, server.chatMessages.size)
    }

    /** A job of Ann's with Bob booked on it; returns the job id. */
    private fun booking(annId: Long, bobId: Long): Long {
        val day = java.time.LocalDate.now().plusDays(7).toString()
        // isBookingJob and the one date seven days ahead make this a booking job with Bob booked
        // on that day.
        val job = Job(server.newId(), annId).apply { name = "Night shift"; occupation = "Nurse"; isBookingJob = true; dates = listOf(day) }
        server.jobs[job.id] = job
        Booking(server.newId(), job.id, bobId, day).let { server.bookings[it.id] = it }
        return job.id
    }

    @Test
    fun bookingChatShowsMembersAndItsOwnerEditsAndDeletesIt() {
        val (ann, bob) = friends()
        val jobId = booking(ann.second, bob.second)
        val host = Host().launch()
        openChat(host, job = jobId)
        assertEquals("Night shift", text(host, "titleTextView"))
        val screen = host.screen()
        // The screen dump quotes member names, so the quotes keep the check from matching other
        // text.
        assertTrue(screen.contains("\"Ann Lee\"") && screen.contains("\"Bob Stone\""))
        host.tap("settingsButton")
        host.tap("Bookings")
        assertTrue(host.top is BookingsActivity)
        host.back()
        host.tap("settingsButton")
        host.tap("Edit chat")
        assertTrue(host.top is CreateEditBookingChatActivity)
        host.back()
        host.tap("settingsButton")
        host.tap("Delete chat")
        host.tap("Delete")
        assertFalse(host.top is ChatActivity)
        // Deleting the chat leaves no room whose jobIds is exactly this job.
        assertTrue(server.chatRooms.values.none { it.jobIds == listOf(jobId) })

        // The booked worker sees the members but has no settings
        TestBackend.logIn(bob.first)
        val bobHost = Host().launch()
        openChat(bobHost, job = jobId)
        assertEquals(View.GONE, bobHost.top!!.findViewById<View>(R.id.settingsButton).visibility)
    }

    @Test
    fun bookingsOpenForABookingChatWhoseBookingsAreAllCancelled() {
        val (ann, bob) = friends()
        val jobId = booking(ann.second, bob.second)
        val host = Host().launch()
        openChat(host, job = jobId)
        host.back()
        server.bookings.values.filter { it.jobId == jobId }.forEach { it.isDeleted = true }
        openChat(host, job = jobId)
        host.tap("settingsButton")
        host.tap("Bookings")
        assertTrue(host.top is BookingsActivity)
    }

    @Test
    fun closingTheMessagesTabWhileRoomsOrPicturesLoad() {
        val (ann, bob) = friends()
        val group = group(ann.second, "Night Nurses")
        var host = Host().launch()
        openChat(host, contact = bob.second)
        openChat(host, group = group.id)
        host = Host().launch()
        // the rooms and the assistant's room are still loading when the screen closes
        (host.top as MainBottomNavigationActivity).goto(3)
        host.top!!.finish()
        host.settle()
        assertTrue(host.stack.isEmpty())

        host = Host().launch()
        host.tap("Messages")
        // the rows' pictures are asked for again, and the screen closes before they come
        AvailableDataModel.getProfilePictureDetail(bob.second).pictureStatus = PictureStatus.UNLOADED
        AvailableDataModel.getGroupPictureDetail(group.id).pictureStatus = PictureStatus.UNLOADED
        (host.find("messagesRecyclerView") as RecyclerView).adapter!!.notifyDataSetChanged()
        // Advances the main looper 100 ms so the rebind runs before the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        host.top!!.finish()
        host.settle()
        assertTrue(host.stack.isEmpty())
    }

    @Test
    fun assistantChatOpensNotificationsAndTheManual() {
        val (ann, _) = friends()
        TestBackend.signUp("Carl")
        // Keyed by Carl's id, since Carl is the current user straight after his signUp, and
        // holding Ann's id. The assistant then shows it to Ann as Carl's request.
        server.friendRequests.getOrPut(AvailableDataModel.userId) { LinkedHashSet() }.add(ann.second)
        TestBackend.logIn(ann.first)
        val host = Host().launch()
        host.tap("Messages")
        host.tap("Ava Chat")
        assertTrue(host.top is VirtualAssistantChatActivity)
        assertTrue(text(host, "theirMessage").startsWith("Hi Ann, I'm Ava"))
        host.tap("Carl Tester wants to add you as a friend.")
        assertTrue(host.top is ContactProfileActivity)
        host.back()
        host.tap("Messages")
        host.tap("Ava Chat")
        host.tap("userManualButton")
        assertTrue(host.top is WebBrowserActivity)
    }

    @Test
    fun chatSuggestionsOpenTheirScreensAndSendFeedback() {
        val (_, bob) = friends()
        val host = Host()
        // Initialized after Host is made and before launch, so the launched screens see the
        // assistant.
        VirtualAssistantService.initialize()
        host.launch()
        openChat(host, contact = bob.second)
        host.type("newMessageTV", "Any jobs for me?")
        // Typing alone, without sending, brings up the suggestion panel.
        assertTrue(text(host, "vaGreetingTextView").startsWith("Looking for work?"))
        host.tap("viewJobsBtn")
        assertTrue(host.top is AlertsActivity)
        val feedback = server.chat.assistantFeedback.last()
        // Feedback records the trigger phrase's id, and records the button as successful.
        assertEquals(7L, feedback.getLong("trigger_phrase_id"))
        assertTrue(feedback.getBoolean("was_successful"))
        host.back()
        host.type("newMessageTV", "need cover")
        // Once a button closed the panel it stays closed until a message is sent
        assertEquals(0, host.top!!.findViewById<View>(R.id.virtualAssistantLinearLayout).layoutParams.height)
        host.back()
        // Reopening the room lets the panel appear again for the next typed phrase.
        openChat(host, contact = bob.second)
        host.type("newMessageTV", "I need cover")
        host.tap("dismissBtn")
        // Dismissing records feedback marked unsuccessful, for this phrase's own id.
        assertFalse(server.chat.assistantFeedback.last().getBoolean("was_successful"))
        assertEquals(14L, server.chat.assistantFeedback.last().getLong("trigger_phrase_id"))
    }

    @Test
    fun dismissingTheColleaguesPanelIsStored() {
        val (ann, _) = friends()
        val host = Host()
        VirtualAssistantService.initialize()
        host.launch()
        host.tap("COLLEAGUES")
        host.tap("vaDismissBtn")
        assertTrue(server.chat.assistants[ann.second]!!.isColleaguesDismissed)
    }

    @Test
    fun aChatPushWhileTheChatIsOpenRefreshesItWithoutAsking() {
        val (ann, bob) = friends()
        val host = Host().launch()
        openChat(host, contact = bob.second)
        val room = roomWith(ann.second, bob.second)
        server.chatMessages.add(backend.ChatMessage(server.newId(), room.id, bob.second, "Are you free?"))
        host.push(JSONObject().put("type", "chat_message").put("body", "Bob: Are you free?").put("data", "${room.id}"))
        assertNull(host.topDialog)
        assertEquals("Are you free?", text(host, "theirMessage"))
    }

    @Test
    fun notificationTappedWhileLoggedOutOpensAfterLoginAndOpenedOneIsMarkedRead() {
        val (ann, bob) = friends()
        TestBackend.logIn(bob.first)
        server.friendRequests.getOrPut(bob.second) { LinkedHashSet() }.add(ann.second)
        TestBackend.logIn(ann.first)
        // Fetching the assistant room is what turns Bob's friend request into a notification
        // message for Ann.
        AvailableDataModel.getVirtualAssistantChatRoom()
        val notification = server.chat.assistants[ann.second]!!.messages.last()
        AvailableDataModel.logout(app)
        val host = Host().launch()
        assertTrue(host.top is LoginActivity)
        // Handled while logged out: the login screen stays, and the contact opens only after the
        // login below.
        NotificationHandler.handleIntent(Intent().putExtra("type", "new_friend").putExtra("data", "${bob.second}")
            .putExtra("notification_id", "${notification.id}"))
        host.settle()
        assertTrue(host.top is LoginActivity)
        // The phone field is typed without the first character of the stored phone.
        host.type("phoneNoText", ann.first.substring(1))
        host.tap("mainButton")
        host.type("loginPinText", server.pins[ann.first].toString())
        host.tap("mainButton")
        assertTrue(host.top is ContactProfileActivity)
        // Opened while logged in, it is marked read
        NotificationHandler.handleIntent(Intent().putExtra("type", "new_friend").putExtra("data", "${bob.second}")
            .putExtra("notification_id", "${notification.id}"))
        host.settle()
        // The second handling, done while logged in, records the notification id as read.
        assertTrue(notification.id in server.chat.assistants[ann.second]!!.readNotifications)
    }

    @Test
    fun theRegistrationServiceRegistersTheDeviceForPushes() {
        val (ann, _) = friends()
        val host = Host().launch()
        // As LoginActivity.postLoginWork starts it where Play services are present
        app.startService(Intent(app, RegistrationIntentService::class.java))
        host.settle()
        val endpoint = app.getSharedPreferences(AvailableDataModel.SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
            .getString(RegistrationIntentService.ENDPOINT_KEY, null)
        assertEquals(ann.second, server.chat.devices[endpoint]!!.userId)
    }

    @Test
    fun loginWithoutPlayServicesRegistersNoDevice() {
        val (ann, _) = friends()
        AvailableDataModel.logout(app)
        val host = Host().launch()
        // Only requests made after this point are checked, so earlier registrations made during
        // sign-up do not count.
        val before = server.requests.size
        host.type("phoneNoText", ann.first.substring(1))
        host.tap("mainButton")
        host.type("loginPinText", server.pins[ann.first].toString())
        host.tap("mainButton")
        // This test environment has no Play services, and the login shows a message saying so.
        assertTrue(host.screen().contains("Google Play services"))
        assertTrue(server.requests.drop(before).none { it == "POST notification-register.json" })
    }
}
