/*
 * Drives the group screens under Robolectric against TestBackend's server: creating and validating
 * groups, editing and deleting them, member settings, finding and joining each kind of group, an
 * admin's handling of requests, bans and phone-book adds, choosing groups as a job's visibility,
 * pushes, and closing screens while loads run. Most tests create groups directly through
 * AvailableDataModel as whoever signed up last, since signUp logs the new user in, then sign up or
 * log in another user before launching the Host, so the UI runs as that user. Checks compare the
 * screens with the server's groups and jobs maps.
 */
package dorbevik.com.available

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import device.PhoneBookEntry
import device.PhoneBookProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Host
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupsJobsTest {
    private val server = TestBackend.server
    /**
     * Appended to every generated name, so two names made in the same nanosecond still differ.
     */
    private var n = 0

    /** A group name no other test has used (names are unique on the stand-in). */
    private fun name(base: String) = "${base.replace(" ", "")}${System.nanoTime() % 100000}x${n++}"

    /** Makes a group as the logged-in user; type 1 public, 2 private. */
    private fun group(name: String, type: Int, code: String? = null, tag: String = "#nurse"): Long =
        AvailableDataModel.createNewPublicGroup(GroupDetail(name = name, description = "About $name", groupTypeId = type,
            hashtags = arrayOf(tag), accessCode = code))

    /**
     * first throws if no user has this phone.
     */
    private fun userId(phone: String) = server.users.values.first { it.phone == phone }.id

    /** Opens the app on the groups tab. */
    private fun groupsTab(): Host {
        val host = Host().launch()
        // Launch may open a dialog first; it is dismissed so the tab bar can be tapped.
        if (host.topDialog != null) host.tap("OK")
        host.tap("Groups")
        return host
    }

    /**
     * Counts the adapter's rows, not the views laid out on screen; the cast throws if no list with
     * this id is shown.
     */
    private fun rows(host: Host, list: String) = (host.find(list) as RecyclerView).adapter!!.itemCount

    /**
     * Reads the message text of the dialog on top; throws if no dialog is open.
     */
    private fun dialogText(host: Host) = host.topDialog!!.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun createPrivateGroupWithCodeWebsiteAndPhoto() {
        TestBackend.signUp("Ann")
        val host = groupsTab()
        host.tap("createGroupButton")
        val groupName = name("Night Nurses")
        host.type("groupNameEditText", groupName)
        host.type("groupDescriptionEditText", "Night shift nurses")
        host.tap("enterTagsButton")
        // The tags are typed with a trailing space, and the saved group keeps both tags in typed
        // order.
        host.type("hashtagInputView", "#nurse #nights ")
        host.tap("doneButton")
        host.tap("enterGroupTypeButton")
        host.tap("privateGroupTextView")
        host.tap("selectButton")
        host.tap("accessCodeGenerateButton")
        // The generated code is read from the screen so it can be compared with what the server
        // stored.
        val code = (host.find("accessCodeTextView") as TextView).text.toString()
        host.type("groupWebsiteEditText", "https://nights.example.com")
        host.tap("changePhotoButton")
        val photo = File.createTempFile("group", ".png")
        // Writes a 60 by 60 PNG to a temporary file for the picker to return.
        photo.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(host.pick(photo))
        host.tap("saveButton")

        val g = server.groups.values.first { it.name == groupName }
        // Type 2 is private, as chosen in the type picker.
        assertEquals(2, g.typeId)
        assertEquals(code, g.accessCode)
        assertEquals(listOf("#nurse", "#nights"), g.hashtags)
        assertEquals("https://nights.example.com", g.websiteUrl)
        assertNotNull(g.picture)
        // The creator is the single member and is an admin.
        assertTrue(g.members.values.single().isAdmin)
        assertTrue(host.top is MainBottomNavigationActivity)
        assertNotNull(host.find(groupName))
    }

    @Test
    fun missingFieldsAreRefusedOneByOneAndADuplicateNameShowsTheServersError() {
        TestBackend.signUp("Ann")
        val taken = name("Taken")
        group(taken, 1)
        val host = groupsTab()
        host.tap("createGroupButton")
        // Taps save and returns the dialog's message after closing it, or null when no dialog
        // opened because the error was set on a field instead.
        fun save(): String? { host.tap("saveButton"); return host.topDialog?.let { dialogText(host).also { host.tap("Close") } } }
        assertNull(save())
        assertEquals("Please enter group name.", (host.find("groupNameEditText") as TextView).error.toString())
        host.type("groupNameEditText", taken)
        assertNull(save())
        assertEquals("Please enter group description.", (host.find("groupDescriptionEditText") as TextView).error.toString())
        host.type("groupDescriptionEditText", "x")
        // Name and description are checked with field errors, while missing hashtags and type are
        // reported in dialogs, one per save, in this order.
        assertEquals("Please enter group hashtags.", save())
        host.tap("enterTagsButton")
        host.type("hashtagInputView", "#a ")
        host.tap("doneButton")
        assertEquals("Please enter a group type.", save())
        host.tap("enterGroupTypeButton")
        host.tap("selectButton")
        host.type("groupWebsiteEditText", "bad")
        assertNull(save())
        assertTrue((host.find("groupWebsiteEditText") as TextView).error.startsWith("Please enter a valid group website"))
        host.type("groupWebsiteEditText", "http://")
        assertTrue(save()!!.contains("already exists"))
        // The failed create keeps the user on the form and adds no second group.
        assertTrue(host.top is CreateGroupActivity)
        assertEquals(1, server.groups.values.count { it.name == taken })
        // after the failed create, saving again with another name creates the group
        host.type("groupNameEditText", taken + "b")
        assertNull(save())
        assertEquals(1, server.groups.values.count { it.name == taken + "b" })
    }

    @Test
    fun editGroupDeleteItsAccessCodeThenDeleteTheGroup() {
        TestBackend.signUp("Ann")
        val groupName = name("Ward")
        val id = group(groupName, 2, "ABC123")
        val host = groupsTab()
        host.tap(groupName)
        assertEquals("ABC123", (host.find("groupAccessCodeTV") as TextView).text.toString())
        host.tap("editButton")
        // Removing the code and saving leaves the group with no access code on the server.
        host.tap("accessCodeDeleteButton")
        host.type("groupDescriptionEditText", "New description")
        host.tap("saveButton")
        assertTrue(host.top is MainBottomNavigationActivity)
        assertNull(server.groups[id]!!.accessCode)
        assertEquals("New description", server.groups[id]!!.description)

        host.tap(groupName)
        host.tap("editButton")
        host.tap("deleteGroupButton")
        // Deleting needs confirming in a dialog; afterwards the group is gone from the server and
        // from the list.
        host.tap("Delete")
        assertFalse(server.groups.containsKey(id))
        assertTrue(host.top is MainBottomNavigationActivity)
        assertNull(host.find(groupName))
    }

    @Test
    fun choosingTheTypeAgainWhileEditingDropsTheOldAccessCode() {
        TestBackend.signUp("Ann")
        val groupName = name("Ward")
        val id = group(groupName, 2, "ABC123")
        val host = groupsTab()
        host.tap(groupName)
        host.tap("editButton")
        host.tap("enterGroupTypeButton")
        host.tap("selectButton")
        // Picking the type again clears the shown code, and saving stores no code.
        assertNull(host.find("accessCodeTextView"))
        host.tap("saveButton")
        assertNull(server.groups[id]!!.accessCode)
    }

    @Test
    fun myGroupProfileTogglesWebsiteChatAndLeave() {
        TestBackend.signUp("Ann")
        val groupName = name("Day Crew")
        val id = AvailableDataModel.createNewPublicGroup(GroupDetail(name = groupName, description = "Days", groupTypeId = 1,
            hashtags = arrayOf("#days"), websiteUrl = "https://days.example.com"))
        val bob = TestBackend.signUp("Bob")
        // The second user joins the public group directly, so the profile shows two members.
        AvailableDataModel.joinLeaveGroup(id, true)
        val host = groupsTab()
        host.tap(groupName)
        assertTrue(host.screen().contains("Members (2)"))
        // That user is not the group's admin, so no edit button is shown.
        assertNull(host.find("editButton"))
        host.tap("hideAvailabilityToggle")
        host.tap("muteChatToggle")
        val mine = server.groups[id]!!.members[userId(bob)]!!
        // Both toggles are saved on this user's member record, not on the group.
        assertTrue(mine.hideAvailability && mine.muteChatNotifications)
        host.tap("websiteBtn")
        assertTrue(host.top is WebBrowserActivity)
        host.back()
        host.tap("chatBtn")
        assertTrue(host.top is ChatActivity)
        host.back()
        host.tap("leaveButton")
        // A successful leave shows the resource string in a dialog, and the group drops out of
        // this user's list.
        assertEquals(getString(R.string.group_leave_success), dialogText(host))
        host.tap("OK")
        assertFalse(server.groups[id]!!.members.containsKey(userId(bob)))
        assertNull(host.find(groupName))
    }

    private fun getString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun findAndJoinPublicPrivateWithCodeAndPrivateWithoutCode() {
        TestBackend.signUp("Ann")
        val open = name("Day Crew")
        val coded = name("Night Nurses")
        val closed = name("Quiet Ward")
        // A tag no other group has, so the search returns only the open group.
        val tag = "#days${n++}x${System.nanoTime() % 100000}"
        val openId = group(open, 1, tag = tag)
        val codedId = group(coded, 2, "ABC123")
        val closedId = group(closed, 2)
        val bob = userId(TestBackend.signUp("Bob"))
        val host = groupsTab()
        host.tap("findGroupsButton")
        host.type("searchText", tag)
        assertEquals(1, rows(host, "groupsRecyclerView"))
        // The row's join button adds the user to a public group straight away.
        host.tap("joinBtn")
        assertTrue(server.groups[openId]!!.members.containsKey(bob))
        // a joined group is no longer offered
        host.type("searchText", tag)
        // Searching the same tag after joining finds no rows.
        assertEquals(0, rows(host, "groupsRecyclerView"))

        host.type("searchText", coded)
        host.tap(coded, 2)
        // Opening the coded group's profile as a non-member leaves its members button disabled.
        assertFalse(host.find("membersBtn")!!.isEnabled)
        host.tap("joinButton")
        host.type("accessCodeEditText", "WRONG1")
        host.tap("joinButton")
        // A wrong code shows the server's error in a dialog and adds no member.
        assertEquals("The access code is not correct.", dialogText(host))
        host.tap("Close")
        assertFalse(server.groups[codedId]!!.members.containsKey(bob))
        host.tap("joinButton")
        host.type("accessCodeEditText", "ABC123")
        host.tap("joinButton")
        assertEquals(getString(R.string.group_join_success), dialogText(host))
        host.tap("OK")
        assertTrue(server.groups[codedId]!!.members.containsKey(bob))

        host.type("searchText", closed)
        host.tap("joinBtn")
        // Joining a private group without a code only files a join request.
        assertEquals(getString(R.string.group_join_pending), dialogText(host))
        host.tap("OK")
        assertTrue(bob in server.groups[closedId]!!.joinRequests)
        assertFalse(server.groups[closedId]!!.members.containsKey(bob))
    }

    @Test
    fun leavingAGroupWhileTheJoinRunsShowsNoDialog() {
        TestBackend.signUp("Ann")
        val open = name("Day Crew")
        val id = group(open, 1)
        val bob = userId(TestBackend.signUp("Bob"))
        val host = groupsTab()
        host.tap("findGroupsButton")
        host.type("searchText", open)
        host.tap(open, 2)
        // the join is still running when the user leaves the group's screen
        host.find("joinButton")!!.performClick()
        host.back()
        assertTrue(host.top is JoinGroupsActivity)
        // No dialog appears on the earlier screen, though the join still completes on the server.
        assertNull(host.topDialog)
        assertTrue(server.groups[id]!!.members.containsKey(bob))
    }

    @Test
    fun closingTheGroupsTabWhileTheListOrAPictureLoads() {
        TestBackend.signUp("Ann")
        val id = group(name("Ward"), 1)
        var host = Host().launch()
        if (host.topDialog != null) host.tap("OK")
        // the list is still loading when the screen closes
        (host.top as MainBottomNavigationActivity).goto(2)
        host.top!!.finish()
        // settle lets the pending work finish after closing; the stack must stay empty, with no
        // screen reopened.
        host.settle()
        assertTrue(host.stack.isEmpty())

        host = groupsTab()
        // the group's picture is asked for again, and the screen closes before it comes
        AvailableDataModel.getGroupPictureDetail(id).pictureStatus = PictureStatus.UNLOADED
        (host.find("groupsRecyclerView") as RecyclerView).adapter!!.notifyDataSetChanged()
        // Advances the main looper 100 ms so the picture request is under way before the screen
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        host.top!!.finish()
        host.settle()
        assertTrue(host.stack.isEmpty())
    }

    @Test
    fun adminApprovesAndDeclinesRequestsBansUnbansAndAddsFromThePhoneBook() {
        val bobPhone = TestBackend.signUp("Bob")
        val caraPhone = TestBackend.signUp("Cara")
        val danPhone = TestBackend.signUp("Dan")
        // The last signup is logged in, so it creates and owns the private group.
        TestBackend.signUp("Ann")
        val groupName = name("Quiet Ward")
        val id = group(groupName, 2)
        // Each of these users asks to join the private group, which files two join requests.
        TestBackend.logIn(bobPhone); AvailableDataModel.joinLeaveGroup(id, true)
        TestBackend.logIn(caraPhone); AvailableDataModel.joinLeaveGroup(id, true)
        // Logs back in as the group's owner, found through the group's ownerId.
        TestBackend.logIn(server.users[server.groups[id]!!.ownerId]!!.phone)
        val (bob, cara, dan) = listOf(bobPhone, caraPhone, danPhone).map { userId(it) }
        val host = groupsTab()
        host.tap(groupName)
        host.tap("pendingMembersButton")
        assertEquals(2, rows(host, "membersRecyclerView"))
        host.tap("approveBtn", 1)
        host.tap("declineBtn", 1)
        assertTrue(server.groups[id]!!.members.containsKey(bob))
        // One request is approved and the other declined, which leaves no requests and no rows.
        assertFalse(server.groups[id]!!.members.containsKey(cara))
        assertTrue(server.groups[id]!!.joinRequests.isEmpty())
        assertEquals(0, rows(host, "membersRecyclerView"))
        host.back()
        assertTrue(host.top is MainBottomNavigationActivity)

        host.tap(groupName)
        host.tap("membersBtn")
        // Members are the owner and the approved user.
        assertEquals(2, rows(host, "membersRecyclerView"))
        host.type("searchText", "bob")
        assertEquals(1, rows(host, "membersRecyclerView"))
        // Banning sets isBanned on the member and relabels the button to unban; a second tap
        // reverses both.
        host.tap("banUnbanBtn")
        assertTrue(server.groups[id]!!.members[bob]!!.isBanned)
        assertEquals(getString(R.string.unban_btn_text), (host.find("banUnbanBtn") as TextView).text.toString())
        host.tap("banUnbanBtn")
        assertFalse(server.groups[id]!!.members[bob]!!.isBanned)
        host.tap("Bob Tester")
        assertTrue(host.top is ContactProfileActivity)
        host.back()

        PhoneBookProvider.entries.clear()
        // The phone book holds two entries: one with the number written differently from the
        // stored phone, and one for a current member.
        PhoneBookProvider.entries.add(PhoneBookEntry("Dan", "Tester", "+1 ${danPhone.substring(1)}", null))
        PhoneBookProvider.entries.add(PhoneBookEntry("Bob", "Tester", bobPhone, null))
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, "com.android.contacts")
        host.tap("addButton")
        // Only one row is offered, so the current member is left out while the differently written
        // number still matches its user.
        assertEquals(1, rows(host, "membersRecyclerView"))
        host.tap("Dan Tester")
        host.tap("addButton")
        assertTrue(server.groups[id]!!.members.containsKey(dan))
        // Adding the chosen contact makes that user a member and returns to the main screen.
        assertTrue(host.top is MainBottomNavigationActivity)
    }

    @Test
    fun chosenGroupsBecomeAJobsVisibility() {
        TestBackend.signUp("Ann")
        val day = name("Day Crew")
        val night = name("Night Nurses")
        group(day, 1)
        val nightId = group(night, 1, tag = "#nights")
        val host = Host().launch()
        if (host.topDialog != null) host.tap("OK")
        host.tap("COLLEAGUES")
        host.tap("newPostButton")
        host.type("jobNameEditText", night + " shift")
        host.type("occupationEditText", "Nurse")
        host.type("rateEditText", "21/h")
        host.tap("visibilityBtn")
        assertTrue(host.screen(), host.top is SelectGroupsActivity)
        host.type("searchText", "#nights")
        // Searching "#nights" hides the group created with the default tag.
        assertNull(host.find(day))
        host.tap(night)
        // After this tap, the saved job has circle visibility off.
        host.tap("Your Circle")
        host.tap("selectButton")
        // With one group chosen, the visibility button shows that group's name.
        assertEquals(night, (host.find("visibilityBtn") as TextView).text.toString())
        host.tap("postButton")
        val job = server.jobs.values.last { it.name == night + " shift" }
        assertFalse(job.visibleToCircle)
        assertEquals(listOf(nightId), job.visibleToGroups)
    }

    @Test
    fun groupPushesOpenTheGroupAndForTheAdminItsRequests() {
        TestBackend.signUp("Ann")
        val groupName = name("Quiet Ward")
        val id = group(groupName, 2)
        val host = Host().launch()
        if (host.topDialog != null) host.tap("OK")
        // A new_group_member push carries the group's id as a string; for the group's admin, View
        // opens the pending requests with the group's profile under it.
        host.push(JSONObject().put("type", "new_group_member").put("body", "Bob asked to join").put("data", id.toString()))
        if (host.topDialog != null) host.tap("View")
        assertTrue(host.screen(), host.top is GroupPendingMembersActivity)
        host.back()
        assertTrue(host.stack.map { it.activity.javaClass.simpleName }.toString(), host.top is GroupProfileActivity)
        assertEquals(groupName, (host.find("groupNameTV") as TextView).text.toString())
        val fresh = Host().launch()
        if (fresh.topDialog != null) fresh.tap("OK")
        // A second, fresh Host handles a group_membership_approved push, which opens the group's
        // profile directly.
        fresh.push(JSONObject().put("type", "group_membership_approved").put("body", "You are in").put("data", id.toString()))
        if (fresh.topDialog != null) fresh.tap("View")
        assertTrue(fresh.stack.map { it.activity.javaClass.simpleName }.toString(), fresh.top is GroupProfileActivity)
        assertEquals(groupName, (fresh.find("groupNameTV") as TextView).text.toString())
    }
}
