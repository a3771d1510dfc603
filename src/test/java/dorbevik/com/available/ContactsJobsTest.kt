/*
 * Drives the contacts screens end to end under Robolectric against TestBackend's server. Each test
 * signs users up, then seeds friendships, friend requests or available dates straight into the
 * server's maps, logs one user in and launches a Host that taps, types and goes back by view id or
 * visible text. Assertions check both what the Host shows and the server's state after the UI
 * acted. Phone numbers returned by signUp identify users in the UI, and the helpers turn them into
 * the numeric ids the server's maps are keyed by. Seeding and logIn come before launch, so the
 * first screens load that state.
 */
package dorbevik.com.available

import android.content.Intent
import android.view.View
import android.widget.TextView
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
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DayPickerView
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    /**
     * The tests write to this server's maps to seed data and read them afterwards to check what
     * the UI sent.
     */
    private val server = TestBackend.server

    /**
     * first throws if no user has this phone, so a mistyped phone fails the test here rather than
     * later.
     */
    private fun id(phone: String) = server.users.values.first { it.phone == phone }.id
    /**
     * Records a pending request from the first user to the second, under the sender's id, creating
     * the LinkedHashSet on first use; Set.add returns false for a repeat.
     */
    private fun ask(by: String, to: String) = server.friendRequests.getOrPut(id(by)) { LinkedHashSet() }.add(id(to))
    /**
     * A fresh Host per call, so each user's session starts from launch with that user logged in.
     */
    private fun contactsTab(phone: String): Host {
        TestBackend.logIn(phone)
        return Host().launch().also { it.tap("navigation_contacts") }
    }
    /**
     * The cast throws when no view with this id is shown.
     */
    private fun text(host: Host, id: String) = (host.find(id) as TextView).text.toString()

    @Test
    fun addContactsSearchesSendsAndAnswersRequestsWithTheRedDot() {
        val ann = TestBackend.signUp("Nell")
        val bob = TestBackend.signUp("Bob")
        val cal = TestBackend.signUp("Cal")
        ask(cal, ann)
        val host = contactsTab(bob)
        host.tap("addContactButton")
        assertNotNull(host.find("PEOPLE YOU MAY KNOW"))
        // Lower-case "nell" finds the user signed up as "Nell", so the search ignores case.
        host.type("searchText", "nell")
        assertNotNull(host.find("SEARCH RESULTS"))
        host.tap("Add")
        // The sent request sits in the sender's set under the sender's id, not the receiver's.
        assertTrue(server.friendRequests[id(bob)]!!.contains(id(ann)))
        assertFalse(host.find("Request sent")!!.isEnabled)

        val annHost = contactsTab(ann)
        // The receiver has two pending requests, one seeded and one just sent, so the dot shows.
        assertEquals(View.VISIBLE, annHost.find("redDotIV")?.visibility)
        annHost.tap("addContactButton")
        assertNotNull(annHost.find("FRIEND REQUESTS"))
        annHost.back()
        // Only looking at the requests, without answering them, keeps the dot.
        assertEquals(View.VISIBLE, annHost.find("redDotIV")?.visibility)
        annHost.tap("addContactButton")
        annHost.tap("Accept")
        annHost.tap("Decline")
        assertNull(annHost.find("FRIEND REQUESTS"))
        // one request accepted, the other declined, in the order the stand-in lists them
        assertEquals(1, server.friendsOf(id(ann)).size)
        assertTrue(setOf(id(bob), id(cal)).containsAll(server.friendsOf(id(ann))))
        // Whether accepted or declined, each answered request leaves its sender's set.
        assertTrue(listOf(bob, cal).none { server.friendRequests[id(it)]!!.contains(id(ann)) })
        annHost.back()
        // With nothing pending the dot is gone from the screen, not merely hidden.
        assertNull(annHost.find("redDotIV"))
    }

    @Test
    fun myContactsListSearchCallAndChat() {
        val ann = TestBackend.signUp("Ann")
        val bob = TestBackend.signUp("Bob")
        val cal = TestBackend.signUp("Cal")
        server.makeFriends(id(ann), id(bob))
        server.makeFriends(id(ann), id(cal))
        val host = contactsTab(ann)
        assertNotNull(host.find("Bob Tester"))
        // The upper-case part of an email still matches the third user, so the list search also
        // covers emails and ignores case.
        host.type("searchText", "CAL@example")
        assertNull(host.find("Bob Tester"))
        // A recreated screen keeps the search and fetches the list for it
        host.stack.last().controller.recreate()
        host.settle()
        assertNotNull(host.find("Cal Tester"))
        assertNull(host.find("Bob Tester"))
        // Typing a phone number filters down to the contact with that phone.
        host.type("searchText", bob)
        assertNull(host.find("Cal Tester"))
        host.tap("phoneButton")
        host.tap("Call")
        // externalIntents holds intents sent outside the app; the dial intent carries a tel: URI
        // built from the phone.
        val dial = host.externalIntents.last()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:$bob", dial.data.toString())
        host.tap("chatButton")
        assertTrue(host.top is ChatActivity)
        // The chat screen receives the contact's id as a long extra; the -1 default would fail
        // this check if the extra were missing.
        assertEquals(id(bob), host.top!!.intent.getLongExtra("CONTACT_ID", -1))
    }

    @Test
    fun contactProfileShowsDetailsFriendsCalendarHistoryAndMessage() {
        val ann = TestBackend.signUp("Ann")
        val bob = TestBackend.signUp("Bob")
        val cal = TestBackend.signUp("Cal")
        // The profile owner ends up with three friends (the viewer plus two others), while the
        // viewer shares only one of them, which is what the MUTUAL filter shows.
        server.makeFriends(id(ann), id(bob))
        server.makeFriends(id(bob), id(cal))
        val dee = TestBackend.signUp("Dee")
        server.makeFriends(id(bob), id(dee))
        server.makeFriends(id(ann), id(dee))
        // Today's date, as an ISO string, is marked available so the calendar screen has one day
        // to select.
        server.availableDates.getOrPut(id(bob)) { LinkedHashSet() }.add(LocalDate.now().toString())
        val host = contactsTab(ann)
        host.tap("Bob Tester")
        assertTrue(host.top is ContactProfileActivity)
        assertEquals("BOB TESTER", text(host, "fullnameTV"))
        assertEquals("bob@example.com", text(host, "emailTV"))
        assertTrue(text(host, "lastLoggedInTimeTextView").startsWith("Last logged in "))
        assertEquals("Friends (3)", text(host, "friendsBtn"))
        // The viewer is already a friend, so no add button is shown.
        assertNull(host.find("addToContactButton"))
        assertNull(host.find("resumeBtn"))

        host.tap("friendsBtn")
        assertTrue(host.top is FriendsActivity)
        assertNotNull(host.find("Cal Tester"))
        assertNotNull(host.find("Ann Tester"))
        // Neither the third user nor the viewer is a shared friend, so both rows disappear.
        host.tap("MUTUAL")
        assertNull(host.find("Cal Tester"))
        assertNull(host.find("Ann Tester"))
        // My own row opens nothing, though it last showed a friend
        host.tap("ALL")
        host.tap("Ann Tester")
        assertTrue(host.top is FriendsActivity)
        host.back()

        host.tap("calendarButton")
        val today = LocalDate.now()
        // CalendarDay takes a zero-based month, hence monthValue - 1: a March date is stored as
        // month 2.
        assertEquals(listOf(CalendarDay(today.year, today.monthValue - 1, today.dayOfMonth)),
            (host.find("calendarView") as DayPickerView).selectedDays)
        host.back()
        host.tap("historyBtn")
        assertTrue(host.top is UserJobHistoryActivity)
        host.back()
        host.tap("messageBtn")
        assertTrue(host.top is ChatActivity)
    }

    @Test
    fun friendPushOpensTheProfileWithAccept() {
        val ann = TestBackend.signUp("Ann")
        val bob = TestBackend.signUp("Bob")
        ask(bob, ann)
        TestBackend.logIn(ann)
        val host = Host().launch()
        // A new_friend push carries the sender's id as a string in data; tapping View opens that
        // sender's profile.
        host.push(JSONObject().put("type", "new_friend").put("data", id(bob).toString()).put("body", "Bob wants to connect"))
        host.tap("View")
        assertTrue(host.top is ContactProfileActivity)
        assertEquals("BOB TESTER", text(host, "fullnameTV"))
        host.tap("acceptButton")
        // After accepting and confirming, the profile closes back to the main screen and the
        // friendship exists on the server.
        host.tap("OK")
        assertTrue(host.top is MainBottomNavigationActivity)
        assertTrue(server.friendsOf(id(ann)).contains(id(bob)))
    }

    @Test
    fun profileOfAStrangerSendsARequestAndTheAskedSeesAccept() {
        val ann = TestBackend.signUp("Esme")
        val bob = TestBackend.signUp("Dee")
        val host = contactsTab(ann)
        host.tap("addContactButton")
        // Searching "dee" lists the user signed up as "Dee", and tapping the row opens that user's
        // profile.
        host.type("searchText", "dee"); host.tap("Dee Tester")
        assertTrue(host.top is ContactProfileActivity)
        host.tap("addToContactButton")
        host.tap("OK")
        // Once the request is sent, the add button stays on screen but disabled.
        assertFalse(host.find("addToContactButton")!!.isEnabled)
        assertTrue(server.friendRequests[id(ann)]!!.contains(id(bob)))

        // Dee sees Accept on Esme's profile
        val bobHost = contactsTab(bob)
        bobHost.tap("addContactButton")
        bobHost.tap("Esme Tester")
        // The receiver sees an Accept button on the sender's profile for the pending request.
        assertEquals(View.VISIBLE, bobHost.find("acceptButton")?.visibility)
    }

    @Test
    fun answeringARequestNoLongerPendingShowsTheServersError() {
        val ann = TestBackend.signUp("Ann")
        val bob = TestBackend.signUp("Bob")
        ask(bob, ann)
        val host = contactsTab(ann)
        host.tap("addContactButton")
        // The request is removed on the server after the list has loaded, so the screen still
        // offers Accept for it.
        server.friendRequests[id(bob)]!!.clear()
        host.tap("Accept")
        // The server's refusal is shown word for word in a dialog, and no friendship is created.
        assertEquals("This friend request is no longer pending.", (host.topDialog!!.findViewById<TextView>(android.R.id.message)).text.toString())
        assertFalse(server.friendsOf(id(ann)).contains(id(bob)))
    }
}
