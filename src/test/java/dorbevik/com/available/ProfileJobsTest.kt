/*
 * Covers login, sign-up, the main screen, the Me tab, settings and inviting friends by driving
 * real activities through Host. Each test also checks the shared BackendServer's users, pins,
 * pictures and bookings, and the app's shared preferences. Users are usually created through
 * TestBackend, which leaves the newest one logged in. To start the app cold, restartApp keeps only
 * the stored session id before a fresh launch. Screen logins read the pin straight from
 * server.pins after the first tap on the main button has asked for one.
 */
package dorbevik.com.available

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import backend.Booking
import backend.Job
import com.google.android.material.bottomnavigation.BottomNavigationView
import device.PhoneBookEntry
import device.PhoneBookProvider
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import start.Host
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The jobs of sign-in, sign-up, the main screen, the Me tab, settings and inviting friends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    private val server = TestBackend.server
    /**
     * Read on each access, so it always gives the application Robolectric currently runs.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The path is relative to the working directory and must point at an existing PNG for
     * host.pick to succeed.
     */
    private val photo = File("src/main/res/drawable/job_icon.png")

    /**
     * Throws NoSuchElementException when no server user has this phone, so it is only called after
     * that phone signed up.
     */
    private fun user(phone: String) = server.users.values.first { it.phone == phone }
    private fun text(host: Host, id: String) = (host.find(id) as TextView).text.toString()
    private fun error(host: Host, id: String) = (host.find(id) as TextView).error?.toString()
    private val prefs get() = context.getSharedPreferences(AvailableDataModel.SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)

    /** Leaves only the saved session, as when the app starts again. */
    private fun restartApp() {
        // The session id is read before logout, which may clear it. commit writes it back at once,
        // so the next launch sees it. If the id was null, putString with null removes the key.
        val sid = prefs.getString(AvailableDataModel.SESSION_ID_KEY, null)
        AvailableDataModel.logout(context)
        prefs.edit().putString(AvailableDataModel.SESSION_ID_KEY, sid).commit()
    }

    /** Logs in through the login screen; returns the host. */
    private fun logInOnScreen(phone: String): Host {
        // Logging out first makes the launch open the login screen.
        AvailableDataModel.logout(context)
        val host = Host().launch()
        // Numbers from newPhone start with the country digit 1, so 15550000000 is typed as the 10
        // digits 5550000000.
        host.type("phoneNoText", phone.substring(1))
        host.tap("mainButton")
        // The pin exists only after the first tap has asked the server for one.
        host.type("loginPinText", server.pins[phone].toString())
        host.tap("mainButton")
        return host
    }

    /**
     * Tags are typed space-separated; "nurse carer " ends up stored as #nurse and #carer.
     */
    private fun enterTags(host: Host, button: String, tags: String) {
        host.tap(button)
        host.type("hashtagInputView", tags)
        host.tap("doneButton")
    }

    @Test
    fun logInWithACountryCodeAndAResentPin() {
        // The stored number holds the country code: picking +44 and typing 7700900555 must give
        // back 447700900555.
        val phone = "447700900555"
        TestBackend.logIn(phone)
        AvailableDataModel.createNewUser("Dan", "Wood", phone, "dan@example.com", null, null, null, null, listOf("#nurse"), listOf("#cpr"))
        AvailableDataModel.logout(context)
        val host = Host().launch()
        host.tap("countryCodeBtn")
        assertTrue(host.top is CountryListActivity)
        assertNotNull((host.find("flagImageView") as ImageView).drawable)
        host.tap("United Kingdom")
        assertEquals("+44", text(host, "countryCodeBtn"))
        host.type("phoneNoText", "7700900555")
        host.tap("mainButton")
        // Dropping the first pin means the login can only pass with the pin issued by the resend.
        server.pins.remove(phone)
        host.tap("resendPinButton")
        host.type("loginPinText", server.pins[phone].toString())
        host.tap("mainButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        // The full name comes from the existing profile, so the login reached the user made with
        // createNewUser.
        assertEquals("Dan Wood", AvailableDataModel.userFullname)
    }

    @Test
    fun loginRefusesAShortNumberAPinThatIsNoNumberAndAWrongPin() {
        AvailableDataModel.logout(context)
        val host = Host().launch()
        // Five digits fail the local 10-digit check before any pin is asked for.
        host.type("phoneNoText", "55501")
        host.tap("mainButton")
        assertEquals("Please enter a valid 10 digit US/Canada phone number starting with area code.", error(host, "phoneNoText"))
        val phone = TestBackend.newPhone()
        host.type("phoneNoText", phone.substring(1))
        host.tap("mainButton")
        // "12a" is refused on the device; "1" is numeric, goes to the server, and is refused
        // there, so no login happens.
        host.type("loginPinText", "12a")
        host.tap("mainButton")
        assertEquals("Please enter a valid login pin.", error(host, "loginPinText"))
        host.type("loginPinText", "1")
        host.tap("mainButton")
        assertTrue(host.screen().contains("The login pin is not correct"))
        assertFalse(AvailableDataModel.isUserLoggedIn)
    }

    @Test
    fun aNewNumberSignsUpThroughTheProfileAndInviteScreens() {
        val phone = TestBackend.newPhone()
        val host = logInOnScreen(phone)
        // A number with no profile goes to profile editing instead of the main screen.
        assertTrue(host.top is EditProfileActivity)
        // The tag suggestions load before the profile exists, without an error
        assertNull(host.topDialog)
        // Back does not leave the profile screen before a profile is saved.
        host.back()
        assertTrue(host.top is EditProfileActivity)
        host.type("firstNameEditText", "Eve")
        host.type("lastNameEditText", "Hart")
        host.type("emailEditText", "eve@example.com")
        enterTags(host, "occupationTagsButton", "nurse carer ")
        enterTags(host, "skillSetsTagsButton", "firstaid ")
        host.type("locationEditText", "Leeds")
        host.tap("changePhotoButton")
        assertTrue(host.pick(photo))
        // the picked photo shows, not a blank disc
        val picture = ((host.find("userImageView") as ImageView).drawable as RoundedBitmapDrawable).bitmap!!
        // The middle pixel's red channel must exceed 128 for the check to pass.
        assertTrue(Color.red(picture.getPixel(picture.width / 2, picture.height / 2)) > 128)
        host.tap("saveButton")
        assertTrue(host.top is InviteFriendsActivity)
        host.tap("doneButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        val eve = user(phone)
        assertEquals("Eve Hart", eve.fullname)
        assertEquals("Leeds", eve.location)
        assertEquals(listOf("#nurse", "#carer"), eve.occupationHashtags)
        assertNotNull(server.userPictures[eve.id])
    }

    @Test
    fun theProfileFormNamesTheFirstMissingOrWrongField() {
        val phone = TestBackend.newPhone()
        val host = logInOnScreen(phone)
        host.tap("saveButton")
        assertEquals("Please enter first name.", error(host, "firstNameEditText"))
        host.type("firstNameEditText", "Eve")
        host.type("lastNameEditText", "Hart")
        host.type("emailEditText", "eve.example.com")
        host.tap("saveButton")
        assertEquals("Please enter a valid email address.", error(host, "emailEditText"))
        host.type("emailEditText", "eve@example.com")
        host.tap("saveButton")
        // A missing occupation is reported in a dialog, not as a field error, so it is closed
        // before going on.
        assertTrue(host.screen().contains("Please enter occupation hashtags."))
        host.tap("Close")
        enterTags(host, "occupationTagsButton", "nurse ")
        enterTags(host, "skillSetsTagsButton", "firstaid ")
        host.type("yearsOfExpEditText", "three")
        host.tap("saveButton")
        assertEquals("Please enter valid numeric value for years of experience.", error(host, "yearsOfExpEditText"))
        assertTrue(host.top is EditProfileActivity)
        // No failed save created a user.
        assertTrue(server.users.values.none { it.phone == phone })
    }

    @Test
    fun theMainScreenRestoresTheSessionWithTheUnreadBadgeAndSwitchesPages() {
        TestBackend.signUp("Bob")
        val bobId = AvailableDataModel.userId
        val ann = TestBackend.signUp("Ann")
        val annId = AvailableDataModel.userId
        server.makeFriends(annId, bobId)
        // Bob's phone is looked up on the server because his signUp result was not kept.
        TestBackend.logIn(server.users[bobId]!!.phone)
        AvailableDataModel.sendChatMessage("Free on Friday?", AvailableDataModel.getChatRoomForContact(annId).roomId)
        TestBackend.logIn(ann)
        // Ann's session alone remains, so the launch must restore her without the login screen.
        restartApp()
        val host = Host().launch()
        val main = host.top as MainBottomNavigationActivity
        assertEquals(annId, AvailableDataModel.userId)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(R.id.navigation_calendar, navigation.selectedItemId)
        // Bob's single message is the one unread message.
        assertEquals(1, navigation.getBadge(R.id.navigation_messages)!!.number)
        // Page 4 is the one that shows fullnameTV, which upper-cases the full name.
        main.goto(4)
        host.settle()
        assertEquals("ANN TESTER", text(host, "fullnameTV"))
        host.tap("navigation_groups")
        assertEquals(R.id.navigation_groups, navigation.selectedItemId)
    }

    @Test
    fun aNotificationThatCameBeforeLoginOpensItsPageAfterIt() {
        TestBackend.signUp("Bob")
        val bobId = AvailableDataModel.userId
        TestBackend.signUp("Ann")
        restartApp()
        val host = Host()
        // Pushed before any activity exists, the notification must wait until launch and then open
        // Bob's profile.
        host.push(org.json.JSONObject().put("type", "new_friend").put("body", "Bob asks to be your friend").put("data", bobId.toString()))
        assertNull(host.top)
        host.launch()
        assertTrue(host.top is ContactProfileActivity)
        host.back()
        val navigation = host.top!!.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Backing out of the profile lands on the contacts tab, not the default calendar tab.
        assertEquals(R.id.navigation_contacts, navigation.selectedItemId)
    }

    @Test
    fun anExpiredOrUnfinishedSessionOpensTheLoginScreen() {
        AvailableDataModel.logout(context)
        // A session id the server does not know leads to the login screen.
        prefs.edit().putString(AvailableDataModel.SESSION_ID_KEY, "expired").commit()
        assertTrue(Host().launch().top is LoginActivity)
        // This number has logged in but has no profile, so after a restart it is still sent to
        // login.
        TestBackend.logIn(TestBackend.newPhone())
        restartApp()
        assertTrue(Host().launch().top is LoginActivity)
        assertFalse(AvailableDataModel.isUserLoggedIn && !AvailableDataModel.isNewUser)
    }

    @Test
    fun theMeTabShowsMyProfileAndHistoryAndEditsIt() {
        TestBackend.signUp("Gus")
        val bossId = AvailableDataModel.userId
        val phone = TestBackend.signUp("Fay", "Moss")
        val me = user(phone)
        me.resume = "http://www.example.com/fay"
        // The job belongs to Gus, so it appears in Fay's history only through her booking.
        val job = Job(server.newId(), bossId).apply { name = "Ward cover"; occupation = "Nurse" }
        server.jobs[job.id] = job
        // The booking date is one day before now, in yyyy-MM-dd form.
        val yesterday = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 86400000L))
        val bookingId = server.newId()
        server.bookings[bookingId] = Booking(bookingId, job.id, me.id, yesterday).apply { statusId = 2 }
        val host = Host().launch()
        host.tap("navigation_me")
        assertEquals("FAY MOSS", text(host, "fullnameTV"))
        // The initials come from the first letters of the first and last names.
        assertEquals("FM", text(host, "userInitials"))
        // The single past booking with statusId 2 gives a history count of 1.
        assertEquals("History (1)", text(host, "historyBtn"))
        host.tap("historyBtn")
        assertTrue(host.screen().contains("Ward cover / Nurse"))
        host.back()
        host.tap("resumeBtn")
        assertTrue(host.top is WebBrowserActivity)
        host.back()
        host.tap("editProfileBtn")
        assertEquals("Fay", text(host, "firstNameEditText"))
        host.type("bioEditText", "Weekends only")
        host.tap("changePhotoButton")
        assertTrue(host.pick(photo))
        host.tap("saveButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        assertEquals("Weekends only", me.bio)
        assertNotNull(server.userPictures[me.id])
        assertEquals("Weekends only", text(host, "bioTV"))
        // Leaving the screen while the page reloads
        host.stack.last().controller.pause().resume().pause().stop().destroy()
        host.settle()
    }

    @Test
    fun settingsShareTheCalendarShowTheDemoAndLogOut() {
        val me = user(TestBackend.signUp("Hal"))
        val host = Host().launch()
        host.tap("navigation_me")
        host.tap("settingsBtn")
        host.tap("bossModeSwitch")
        // Each switch writes straight through to the server's user record.
        assertTrue(me.inBossMode)
        host.tap("shareCalendarSwitch")
        assertTrue(me.shareCalendar)
        assertTrue(host.screen().contains("Calendar Shared"))
        host.tap("Done")
        val link = text(host, "calendarLinkButton")
        host.tap("calendarLinkButton")
        host.tap("copyButton")
        // The copied link must match the text shown on the link button.
        assertEquals(link, (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        host.tap("appDemoTextView")
        repeat(3) { host.tap("nextButton") }
        // Three taps on next move from page 1 to page 4 of 4.
        assertEquals("4 of 4", text(host, "pageNoTextView"))
        host.tap("exitButton")
        assertTrue(host.top is SettingsActivity)
        host.tap("logoutButton")
        assertTrue(host.top is LoginActivity)
        // Logging out from settings removes the stored session id.
        assertNull(prefs.getString(AvailableDataModel.SESSION_ID_KEY, null))
        assertFalse(AvailableDataModel.isUserLoggedIn)
    }

    @Test
    fun deletingTheAccountRemovesTheUserAndLogsOut() {
        val phone = TestBackend.signUp("Ida")
        val host = Host().launch()
        host.tap("navigation_me")
        host.tap("settingsBtn")
        host.tap("deleteAccountTextView")
        host.tap("Delete Account")
        // Deletion needs the confirmation button, then shows a success dialog whose OK leads to
        // login.
        assertTrue(host.screen().contains("Account Deleted"))
        host.tap("OK")
        assertTrue(host.top is LoginActivity)
        assertTrue(server.users.values.none { it.phone == phone })
    }

    @Test
    fun invitingFriendsUploadsThePhoneBookAndNamesTheContactsWhoUseTheApp() {
        val bob = TestBackend.signUp("Bob", "Stone")
        val ivy = TestBackend.signUp("Ivy")
        // Registers the provider under the contacts authority, so the app's phone book queries
        // read its entries; the list is cleared because it is static and outlives each test.
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, "com.android.contacts")
        PhoneBookProvider.entries.clear()
        // Bob's entry is his registered number with a plus sign, so he is matched as a user;
        // Cara's number belongs to no one.
        PhoneBookProvider.entries.add(PhoneBookEntry("Bob", "Stone", "+$bob", null))
        PhoneBookProvider.entries.add(PhoneBookEntry("Cara", "Diaz", "+1 555 010 0003", "cara@example.com"))
        val host = Host().launch()
        // shown with no colleague available
        assertTrue(host.find("inviteFriendsButton")!!.height > 0)
        host.tap("inviteFriendsButton")
        assertEquals("1 of your contacts already uses Available: Bob Stone", text(host, "phoneContactsTextView"))
        // Ivy signed up last and is logged in, so both phone book entries are uploaded under her.
        assertEquals(2, user(ivy).phoneBook.size)
        host.tap("inviteButton")
        // With no sharing app on the device, the screen shows Android's chooser for the SEND
        // intent.
        assertTrue(host.screen().contains("chooser for android.intent.action.SEND"))
        host.tap("doneButton")
        assertTrue(host.top is MainBottomNavigationActivity)
    }
}
