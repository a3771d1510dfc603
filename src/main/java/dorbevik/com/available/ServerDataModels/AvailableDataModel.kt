package dorbevik.com.available.ServerDataModels

import android.content.Context
import android.graphics.Bitmap
import java.net.URLEncoder
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import dorbevik.com.available.Services.DataService
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.dateFromBackendTimestamp
import dorbevik.com.available.Utility.getNullableBoolean
import dorbevik.com.available.Utility.getNullableInt
import dorbevik.com.available.Utility.getNullableString

/**
 * Data model for retrieving data from server using defined REST APIs
 */

object AvailableDataModel {

    const val SHARED_PREFERENCES_GLOBAL = "AvailableAppGlobal"
    const val SESSION_ID_KEY = "SessionId"
    private const val versionForBackend = "AND:5.1" // Available - Android : Version 5.1

    /**
     * All requests in this object go through this single DataService instance.
     */
    private val ds = DataService()

    // Mapping to hold the user profile picture detail
    private var mapUserProfilePictures = Hashtable<String, PictureDetail>(1000)

    // Mapping to hold the group profile picture detail
    private var mapGroupProfilePictures = Hashtable<String, PictureDetail>(1000)

    // Views that listen for chat notifications
    var channelListView: ChatNotificationListener? = null
    var chatView: ChatNotificationListener? = null
    var tabBarWindow: ChatNotificationListener? = null

    /**
     * This holds a bitmap for handing over to an image view activity, and it stays referenced
     * until it is replaced.
     */
    var imageViewActivityBitmap: Bitmap? = null

    // User session id
    private var sessionId = ""
    var isUserLoggedIn: Boolean = false
        private set

    // User data derived after login is successful

    /**
     * Whether user is a new user, i.e. was just registered
     */
    var isNewUser: Boolean = false
        private set

    var userFullname: String = ""
        private set

    /**
     * -1 means no user id is known yet.
     */
    var userId: Long = -1
        private set

    var userSettings: UserSettings? = null
        private set

    // Count of add contact requests that are pending for this user
    var pendingAddFriendRequests: Int = 0
        private set

    /**
     * Handles a given chat notification and passes it onto the different views using this data model
     * @param (forRoomId: Long): the chatroom id for which a new notification was received.
     * @return none
     */
    fun handleChatNotification(forRoomId: Long) {
        // Pass the in app notification onto the channel list view, the chat view and the tab bar window - these views will
        // determine themselves whether they need to take action
        channelListView?.newChatNotification(forRoomId)
        chatView?.newChatNotification(forRoomId)
        tabBarWindow?.newChatNotification(forRoomId)
    }

    /**
     * Send login pin api call
     * @param (phoneNo: String): The phone number for which a login pin has to be sent
     * @return none
     */
    fun sendLoginPin(phoneNo: String) {
        // The pin is requested with a POST, and the login itself is then done by doLogin with a
        // GET.
        val params = mapOf<String, Any?>("phno" to phoneNo)
        ds.getRequestData("user-login.json", false, requestType = DataService.RequestType.POST, params = params)
    }

    /**
     * This method should be called at startup of any activity that will use user data
     * in the data model - it will check if the state needs to be restored
     */
    fun restoreStateIfRequired(context: Context) {
        // If session id is already setup, we don't need to do anything as the user has logged in already
        if (sessionId == "") {
            val loginStatus = tryLoginWithSavedSession(context)

            // The virtual assistant is started only after a successful relogin here. When a
            // session already exists in memory, it is not initialised again.
            if (loginStatus.loginSuccess) {
                // Initialize the chat bot service
                VirtualAssistantService.initialize()
            }
        }
    }

    /**
     * Tries to login internally if a valid session id exists
     * @param (context: Context): Context used to read the saved session
     * @return Returns a login status if login succeeded or failed with error message
     */
    fun tryLoginWithSavedSession(context: Context): LoginStatus {
        // Check if we have a session id saved in shared preferences
        var sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)

        // A null value means there is no saved session, and the relogin request is skipped. An
        // empty stored string would still be sent as sid.
        val tempSessionId = sharedPreferences.getString(SESSION_ID_KEY, null)

        if (tempSessionId != null) {
            // The saved session id and the version tag go in the query string. The backend works
            // out from this relogin call whether the stored session is still valid.
            val urlAttributes = "user-relogin.json?sid=$tempSessionId&av=$versionForBackend"
            val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
            // The response must be a JSON object. Anything else makes the JSONObject constructor
            // throw instead of returning a failed LoginStatus.
            val response = JSONObject(jsonResponse)
            val loginStatus = LoginStatus(response)

            if (loginStatus.loginSuccess) {
                onLoginSuccess(loginStatus, context)
            }
            return loginStatus
        }
        else {
            // No saved session produces a failed status without any network call.
            return LoginStatus.failed()
        }
    }

    /**
     * Try to perform a login request - if the login was successful, the user session is saved and
     * further API requests will be possible
     * @param (phoneNo: String): User's phone number
     *        (loginPin: Int): The login pin sent for the phone number during send pin request
     * @return Returns a login status if login succeeded or failed with error message
     */
    fun doLogin(phoneNo: String, loginPin: Int, context: Context): LoginStatus {
        // Try to log the user in with the given phone no and login pin
        val urlAttributes = "user-login.json?phno=${URLEncoder.encode(phoneNo, "utf-8")}&otp=$loginPin&av=${versionForBackend}"
        // Calls that read the response pass true as the second argument, and fire-and-forget calls
        // pass false.
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val response = JSONObject(jsonResponse)
        val loginStatus = LoginStatus(response)

        if (loginStatus.loginSuccess) {
            onLoginSuccess(loginStatus, context)
        }
        return loginStatus
    }

    /**
     * Method to handle the sucess of a login request by saving the user session data in the data model
     * @param (loginStatus: LoginStatus): The login request status from the backend
     * @return None
     */
    private fun onLoginSuccess(loginStatus: LoginStatus, context: Context) {
        // Session id is saved and login is treated as valid - user requires the session id
        // in order to make future GET / POST requests which in turn perform some action on
        // available server
        sessionId = loginStatus.sessionId!!
        isNewUser = loginStatus.isNewUser

        // Save session to to the shared preferences
        var sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
        // apply() writes the session id to disk asynchronously. The in-memory sessionId set above
        // is what later requests use straight away, so they do not wait for the write.
        with (sharedPreferences.edit()) {
            putString(SESSION_ID_KEY, sessionId)
            apply()
        }

        // User name and id is saved and user settings are loaded
        if (!isNewUser) {
            userFullname = loginStatus.userFullname!!
            userId = loginStatus.userId!!
            // This issues a blocking settings request as part of login, so a failure while reading
            // settings surfaces from doLogin or tryLoginWithSavedSession after the session has
            // already been saved.
            refreshUserSettings()
        }
        else {
            // Create default user settings for the user
            userSettings = UserSettings()
        }
        // isUserLoggedIn becomes true only after the session is stored and the settings are set.
        // An exception earlier in this method leaves it false even though sessionId is already
        // filled.
        isUserLoggedIn = true
    }

    /**
     * Refresh the users settings from backend and store them in the user settings data model
     * @param (none)
     * @return none
     */
    private fun refreshUserSettings() {
        // Get the user settings and save it in data model
        val urlAttributes = "user-settings.json?sid=$sessionId"
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Only one value for parsing
        val response = JSONArray(jsonResponse)
        // Only the first element is read, so the response must be a non-empty array. An empty
        // array makes getJSONObject(0) throw a JSONException.
        response.getJSONObject(0).let {
            this.userSettings = UserSettings(it)
        }
    }

    /**
     * Set user settings based on the passed parameters into backend and restore locally
     * @param (inBossMode: Boolean): Boolean specifying whether user's name and profile picture is visible
     *        (shareCalendar: Boolean): Boolean specifying whether user shares calendar with all users of the app
     * @return none
     */
    fun setUserSettings(inBossMode: Boolean, shareCalendar: Boolean) {
        val requestBody = mapOf<String, Any?>(
            "sessionId" to sessionId,
            "inBossMode" to inBossMode,
            "shareCalendar" to shareCalendar
        )

        // The PUT result is ignored. The settings are then fetched again, so the local copy
        // reflects what the server stored rather than the values passed in.
        ds.getRequestData("user-settings.json", false, requestType = DataService.RequestType.PUT, params = requestBody)

        // Initiate a refresh of the user settings
        refreshUserSettings()
    }

    /**
     * Perform a logout and clear all user data
     * @param (none)
     * @return none
     */
    fun logout(context: Context) {
        // Clear the session id saved in shared preferences
        var sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
        // The stored session is removed first, so the next restoreStateIfRequired finds nothing to
        // log in with even if the in-memory reset below is interrupted.
        with (sharedPreferences.edit()) {
            remove(SESSION_ID_KEY)
            apply()
        }

        // Clear the session id and all data stored in the data model
        sessionId = ""
        isNewUser = false
        userFullname = ""
        // -1 is the same "no user" value the field starts with.
        userId = -1
        userSettings = null
        isUserLoggedIn = false
    }

    // User details API - GET request
    /**
     * Get the details of the currently logged in user
     * @param (none)
     * @return (detail: UserDetail): An object representing the details of the user
     */
    fun getUserDetails(): UserDetail {
        // Get the user details
        val urlAttributes = "user-detail.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Only one value for parsing
        val jsonResponse = JSONArray(jsonArrayResponse)
        // The user detail endpoint answers with an array, and only its first element is used. An
        // empty array throws.
        var userDetail = jsonResponse.getJSONObject(0).let {
            UserDetail(it)
        }
        return userDetail
    }

    /**
     * Get the profile picture of the currently logged in user
     * @param (none)
     * @return (returnValue: Pair<String?, String?>): A pair object with the profile picture data
     *            and user initials if profile picture is not available
     */
    fun getProfilePictureData(): Pair<String?, String?> {
        // Get the users profile picture
        val urlAttributes = "user-profile-picture.json?sid=$sessionId"
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val response = JSONObject(jsonResponse)
        // Either value may be null. Callers fall back to the initials when the picture data is
        // missing.
        val pictureData = response.getNullableString("picture_data")
        val userIntitials = response.getNullableString("user_initials")
        return Pair(pictureData, userIntitials)
    }

    /**
     * Save the details of a newly created user
     * @param (firstname: String, lastname: String, email: String, location: String?, yearsOfExperience: String?, bio: String?, resume: String?,
     *        occupationHashtags: String?, skillsetHashtags: String?): User details entered by the new user
     * @return none
     */
    fun createNewUser(firstname: String, lastname: String, phoneNo: String, email: String, location: String?,
                      yearsOfExperience: String?, bio: String?, resume: String?, occupationHashtags: List<String>?, skillsetsHashtags: List<String>?) {
        // regionCode is the device's default locale country, for example "DE" for de_DE. It can be
        // an empty string when the locale carries no country.
        val locale = Locale.getDefault()
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "firstname" to firstname,
            "lastname" to lastname, "phoneNo" to phoneNo, "email" to email, "regionCode" to locale.country)

        // Add optional parameters := location, yearsOfExperience, bio, resume
        if (location != null) {
            requestBody.put("location", location)
        }
        if (yearsOfExperience != null) {
            requestBody.put("yearsOfExperience", yearsOfExperience)
        }
        if (bio != null) {
            requestBody.put("bio", bio)
        }
        if (resume != null) {
            requestBody.put("resume", resume)
        }

        // Add the occupation and skillset hashtags
        if (occupationHashtags != null) {
            requestBody.put("occupationHashtags", occupationHashtags)
        }
        if (skillsetsHashtags != null) {
            requestBody.put("skillsetsHashtags", skillsetsHashtags)
        }

        val jsonResponse = ds.getRequestData("user-detail.json", true, requestType = DataService.RequestType.POST, params = requestBody)

        val response = JSONObject(jsonResponse)
        // The new user's id and full name come only from this response. getLong and getString
        // throw if the server leaves them out, and userId then stays at -1.
        userId = response.getLong("user_id")
        userFullname = response.getString("user_fullname")
    }

    /**
     * Save the details of an existing user
     * @param (userDetail: UserDetail): The user details to be updated
     * @return none
     */
    fun updateUserDetails(userDetail: UserDetail) {
        // Unlike createNewUser, the phone number is not sent on update, only the editable profile
        // fields.
        val locale = Locale.getDefault()
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "firstname" to userDetail.firstName,
            "lastname" to userDetail.lastName, "email" to userDetail.email, "regionCode" to locale.country)

        // Add the optional parameters - location, yearsOfExperience, bio, resume
        if (userDetail.location != null) {
            requestBody.put("location", userDetail.location!!)
        }
        if (userDetail.yearsOfExperience != null) {
            requestBody.put("yearsOfExperience", userDetail.yearsOfExperience!!)
        }
        if (userDetail.bio != null) {
            requestBody.put("bio", userDetail.bio!!)
        }
        if (userDetail.resume != null) {
            requestBody.put("resume", userDetail.resume!!)
        }

        // Add the occupation and skillset hashtags
        if (userDetail.occupationHashtags != null) {
            requestBody.put("occupationHashtags", userDetail.occupationHashtags!!)
        }
        if (userDetail.skillsetsHashtags != null) {
            requestBody.put("skillsetsHashtags", userDetail.skillsetsHashtags!!)
        }

        ds.getRequestData("user-detail.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Save the profile picture of the user
     * @param (pictureData: String): The base 64 image data
     * @return none
     */
    fun saveProfilePicture(pictureData: String) {
        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "pictureData" to pictureData)
        ds.getRequestData("user-profile-picture.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Get the contact lists of the user
     * @param (none)
     * @return (contactDetailsArray: Array<AddContactDetail>): Array of contact detail objects
     */
    fun getUserContacts(): Array<AddContactDetail> {
        // Get the user contacts
        val urlAttributes = "user-contact.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val contactDetailsArray = arrayOfAddContactDetails(jsonResponse)
        return contactDetailsArray
    }

    /**
     * Parse a JSON array of contacts into an array of Contact Detail objects
     * @param (jsonArray: org.json.JSONArray): A json array of contact objects
     * @return (contactDetails.toTypedArray(): Array<AddContactDetail>): Array of contact detail objects
     */
    private fun arrayOfAddContactDetails(jsonArray: org.json.JSONArray) : Array<AddContactDetail> {
        var contactDetails = mutableListOf<AddContactDetail>()

        // The inclusive range 0..length()-1 becomes 0..-1 for an empty array, which runs no
        // iterations, so an empty response yields an empty array.
        for (i in 0..jsonArray.length()-1) {
            jsonArray.getJSONObject(i).let {
                contactDetails.add(AddContactDetail(it))
            }
        }
        return contactDetails.toTypedArray()
    }

    /**
     * Get a picture details object the basis of which we load the profile picture for a colleague
     * @param (forUserId: Long): id of the user for which we want to get the profile picture
     * @return (pictureDetail: PictureDetail): Picture detail object
     */
    fun getProfilePictureDetail(forUserId: Long): PictureDetail {
        // The cache is keyed by the id's decimal string, so 42L is stored under "42". The
        // server-refresh method must build the key the same way to find this entry.
        val key = forUserId.toString()
        var pictureDetail = mapUserProfilePictures.get(key)

        // On a cache miss a placeholder is stored as UNLOADED, and no network call is made. This
        // keeps the lookup cheap, and getProfilePictureDetailFromServer later fills the same
        // object.
        if (pictureDetail == null) {
            // Create a default and unloaded picture detail
            pictureDetail = PictureDetail()
            pictureDetail.pictureStatus = PictureStatus.UNLOADED
            mapUserProfilePictures.set(key, pictureDetail)
        }

        return pictureDetail
    }

    /**
     * Actually pull the users profile picture directly from server
     * @param (forUserId: Long): id of the user for which we want to get the profile picture
     * @return (pictureDetail: PictureDetail): Picture detail object
     */
    fun getProfilePictureDetailFromServer(forUserId: Long) : PictureDetail? {
        // Get the user details for a picture detail
        val key = forUserId.toString()
        var pictureDetail = mapUserProfilePictures.get(key)

        // The server is queried only when getProfilePictureDetail has already created a cache
        // entry for this user. Otherwise nothing is fetched and null is returned, so callers must
        // register the user through getProfilePictureDetail first.
        if (pictureDetail != null) {
            val urlAttributes = "colleague-profile-picture.json?sid=$sessionId&cid=$forUserId"
            val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
            val response = JSONObject(jsonResponse)
            val pictureData = response.getNullableString("picture_data")

            // The cached object is changed in place, so every holder of the PictureDetail returned
            // earlier by getProfilePictureDetail sees the new image and status without asking
            // again.
            pictureDetail.base64ImageData = pictureData
            pictureDetail.lastUpdated = Date()

            // A null picture moves the entry to NOT_AVAILABLE and fills alternateText with the
            // initials. AVAILABLE leaves any earlier alternateText as it was.
            if (pictureData != null) {
                pictureDetail.pictureStatus = PictureStatus.AVAILABLE
            }
            else {
                pictureDetail.pictureStatus = PictureStatus.NOT_AVAILABLE
                pictureDetail.alternateText = response.getNullableString("user_initials")
            }
        }

        return pictureDetail
    }

    /**
     * Get the pending add contact requests from server
     * @param (none)
     * @return (contactDetailsArray: Array<AddContactDetail>): Array of contact detail objects
     */
    fun getPendingContacts(): Array<AddContactDetail> {
        // Get the pending contact requests
        val urlAttributes = "user-pending-contact.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        // The pending request count is updated as a side effect of fetching the list, so it stays
        // stale until this method runs again.
        pendingAddFriendRequests = jsonResponse.length()
        val contactDetailsArray = arrayOfAddContactDetails(jsonResponse)

        return contactDetailsArray
    }

    /**
     * Get a list of contacts that this user can add as friends
     * @param (none)
     * @return (contactDetailsArray: Array<AddContactDetail>): Array of contact detail objects that are available
     */
    fun getContactsUserCanAdd(): Array<AddContactDetail> {
        // Get the contacts that can be added
        val urlAttributes = "user-contact-add.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val contactDetailsArray = arrayOfAddContactDetails(jsonResponse)
        return contactDetailsArray
    }

    /**
     * Get a list of app users matching a given search string
     * @param (searchString: String): The string the server matches app users against
     * @return (contactDetailsArray: Array<AddContactDetail>): Array of contact detail objects that are available
     */
    fun getAppUsersMatching(searchString: String): Array<AddContactDetail> {
        // Encode the search string according to standard
        val encodedSearchString = URLEncoder.encode(searchString, "utf-8")

        val urlAttributes = "app-users-search.json?sid=$sessionId&ss=$encodedSearchString"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val contactDetailsArray = arrayOfAddContactDetails(jsonResponse)
        return contactDetailsArray
    }

    /**
     * Saves whether a given add contact request was accepted or not
     * @param (forContact: AddContactDetail, didAccept: Boolean): Refers to the add contact request
     * @return none
     */
    fun processPendingContactRequest(forContact: AddContactDetail, didAccept: Boolean) {
        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "requestedByUserId" to forContact.contactUserId, "didAccept" to didAccept)
        ds.getRequestData("user-pending-contact.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Save specific contacts as pending add contact requests
     * @param (forContacts: Array<AddContactDetail>): List of contacts for which add request is to be saved
     * @return none
     */
    fun saveAddContactRequest(forContacts: Array<AddContactDetail>) {
        var contactUserIds = mutableListOf<Long>()
        // Only the user ids of the selected contacts are sent. Duplicates in the input are passed
        // through unchanged.
        forContacts.forEach {
            contactUserIds.add(it.contactUserId)
        }

        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "contactUserIds" to contactUserIds)
        ds.getRequestData("user-contact-add.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Save an array of phone contacts to server and returns back those phone contacts that were indeed app users
     * @param (phoneContacts: Array<PhoneContactDetail>): An array of phone contact objects to be synced with app back end
     * @return (phoneContacts: Array<PhoneContactDetail>): An array of phone contact objects returned by the server
     */
    fun saveOrUpdatePhoneContacts(phoneContacts: Array<PhoneContactDetail>) : Array<PhoneContactDetail> {
        val phoneContactMapArray = mutableListOf<Map<String, String?>>()
        phoneContacts.forEach {
            // Each contact contributes its own map, and the server answers with a list of
            // contacts, which is parsed into new PhoneContactDetail objects.
            phoneContactMapArray.add(it.map)
        }

        // Perform the request to upload the contacts
        var locale = Locale.getDefault()
        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "phoneContacts" to phoneContactMapArray, "regionCode" to locale.country)
        val jsonArrayResponse = ds.getRequestData("user-phone-contacts.json", true, requestType = DataService.RequestType.PUT, params = requestBody)

        // Prepare the returning array with all the details that were derived
        val responsePhoneContact = JSONArray(jsonArrayResponse)
        var phoneContactDetails = mutableListOf<PhoneContactDetail>()

        // The returned array may be shorter than the input, because it holds only what the server
        // sends back.
        for (i in 0..responsePhoneContact.length()-1) {
            responsePhoneContact.getJSONObject(i).let {
                phoneContactDetails.add(PhoneContactDetail(it))
            }
        }

        return phoneContactDetails.toTypedArray()
    }

    /**
     * Get the friend status of the given contact with respect to the currently logged in user
     * @param (forContactId: Long): Id of the contact for whom the friend status has to be obtained
     * @return (friendStatusId: Int?): contact status id if the contact is valid
     */
    fun getContactFriendStatus(forContactId: Long): Int? {
        // Get the friend status of the contact
        val urlAttributes = "contact-friend-status.json?sid=$sessionId&cid=$forContactId"
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Only one value for parsing
        val response = JSONObject(jsonResponse)
        // A missing or null friend status gives null instead of an exception.
        val friendStatusId = response.getNullableInt("friend_status")

        return friendStatusId
    }

    /**
     * Get the dates for a given month for which the user is available.
     * @param (forDate: Date): Date for which the month is derived and availability data is pulled
     * @return (availableDates: ArrayList<Date>): The dates that the user has set as available
     */
    fun getAvailableDates(forDate: Date): ArrayList<Date> {
        // The date is converted to the backend format and URL-encoded before it goes into the
        // query.
        val encodedDateString = URLEncoder.encode(forDate.backendDateString(), "utf-8")
        val urlAttributes = "user-date-available.json?sid=$sessionId&fd=$encodedDateString"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Parse the received dates from the array and return
        val jsonResponse = JSONArray(jsonArrayResponse)
        var availableDates = arrayListOf<Date>()

        for (i in 0..jsonResponse.length()-1) {
            // Each array element must be a date string in the backend date format. A malformed
            // entry fails inside dateFromBackendDateString and aborts the whole list.
            val dateString = jsonResponse.getString(i)
            availableDates.add(dateString.dateFromBackendDateString())
        }

        return availableDates
    }

    /**
     * Similar to the method to return what user has set as self as available, this returns dates
     * that the given contact id is available
     * @param (forContactId: Long): The id of contact for which we need to get the available dates
     *        (forDate: Date): The first day of the month for which the user is interested in available dates
     * @return (availableDates: ArrayList<Date>): The dates that the user has set as available
     */
    fun getAvailableDates(forContactId: Long, forDate: Date) : ArrayList<Date> {
        // The contact variant uses the same date encoding and parsing as the own-dates overload,
        // with the contact id added.
        val encodedDateString = URLEncoder.encode(forDate.backendDateString(), "utf-8")
        val urlAttributes = "contact-date-available.json?sid=$sessionId&cid=$forContactId&fd=$encodedDateString"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Parse the received dates from the array and return
        val jsonResponse = JSONArray(jsonArrayResponse)
        var availableDates = arrayListOf<Date>()

        for (i in 0..jsonResponse.length()-1) {
            val dateString = jsonResponse.getString(i)
            availableDates.add(dateString.dateFromBackendDateString())
        }

        return availableDates
    }

    /**
     * Set a single given date as available by the user
     * @param (dateAvailable: Date, setDate: Boolean): The Date that is to be set (or unset) as available
     * @return (none)
     */
    fun setDateAvailable(dateAvailable: Date, setDate: Boolean) {
        // The date travels as a backend date string. setDate chooses between marking and unmarking
        // that single day.
        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "dateAvailable" to dateAvailable.backendDateString(), "setDate" to setDate)
        ds.getRequestData("user-date-available.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Get all the friends use has in Available of a given contact
     * @param (forContactId: Long): The id of contact for whom the friends list is required
     * @return (contacts: Array<AddContactDetail>): The list of contacts that are friends with this contact on the app
     */
    fun getFriendsAll(forContactId: Long): Array<AddContactDetail> {
        val urlAttributes = "contact-friends-all.json?sid=$sessionId&cid=$forContactId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val friendsArrayAddContactDetails = arrayOfAddContactDetails(jsonResponse)
        return friendsArrayAddContactDetails
    }

    /**
     * Get the mitual friends of a given contact
     * @param (forContactId: Long): The id of contact for which the friends list is required
     * @return (contacts: Array<AddContactDetail>): The list of contacts that are friends with this contact on the app
     */
    fun getFriendsMutual(forContactId: Long): Array<AddContactDetail> {
        val urlAttributes = "contact-friends-mutual.json?sid=$sessionId&cid=$forContactId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val friendsArrayAddContactDetails = arrayOfAddContactDetails(jsonResponse)
        return friendsArrayAddContactDetails
    }

    /**
     * Gets the list of open jobs for the current user
     * @param none
     * @return (jobs: Array<OpenJobDetail>): The list of open jobs presently available
     */
    fun getOpenJobs(): Array<OpenJobDetail> {
        // Get the open jobs
        val urlAttributes = "open-jobs.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val openJobDetailsArray = arrayOfOpenJobDetails(jsonResponse)
        return openJobDetailsArray
    }

    /**
     * Parse a JSON array of contacts into an array of Open Job Detail objects
     * @param (jsonArray: org.json.JSONArray): A json array of open job objects
     * @return (openJobDetailsArray.toTypedArray(): Array<OpenJobDetail>): Array of open job detail objects
     */
    private fun arrayOfOpenJobDetails(jsonArray: org.json.JSONArray) : Array<OpenJobDetail> {
        var openJobDetails = mutableListOf<OpenJobDetail>()

        for (i in 0..jsonArray.length()-1) {
            jsonArray.getJSONObject(i).let {
                openJobDetails.add(OpenJobDetail(it))
            }
        }
        return openJobDetails.toTypedArray()
    }

    /**
     * Gets the list of jobs applied for by the current user
     * @param none
     * @return (jobs: Array<OpenJobDetail>): The list applied jobs presently available for this user
     */
    fun getAppliedJobs(): Array<OpenJobDetail> {
        // Get the applied jobs
        val urlAttributes = "apply-job.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        val openJobDetailsArray = arrayOfOpenJobDetails(jsonResponse)
        return openJobDetailsArray
    }

    /**
     * Gets the list of posted jobs for the current user
     * @param none
     * @return (postedJobDetails.toTypedArray(): Array<PostedJobDetail>): The list posted jobs presently available for this user
     */
    fun getPostedJobs(): Array<PostedJobDetail> {
        // Get the posted jobs
        val urlAttributes = "posted-jobs-list.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var postedJobDetails = mutableListOf<PostedJobDetail>()

        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                postedJobDetails.add(PostedJobDetail(it))
            }
        }

        return postedJobDetails.toTypedArray()
    }

    /**
     * Gets the list of archived jobs for the current user
     * @param none
     * @return (archivedJobDetails.toTypedArray(): Array<PostedJobDetail>): The list posted jobs archived for this user
     */
    fun getArchivedJobs(): Array<PostedJobDetail> {
        // Get the archived jobs
        val urlAttributes = "archive-job.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var archivedJobDetails = mutableListOf<PostedJobDetail>()

        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                archivedJobDetails.add(PostedJobDetail(it))
            }
        }

        return archivedJobDetails.toTypedArray()
    }

    /**
     * Get the picture data for a given job or booking
     * @param (forJobId: Long?, forBookingId: Long?): Job or booking id for which picture data is required
     * @return (pictureData: String): Base64 image data
     */
    fun getJobPictureData(forJobId: Long?, forBookingId: Long?) : String {
        var urlAttributes = "job-picture.json?sid=$sessionId"
        // When both ids are given, only the job id is sent and the booking id is ignored. When
        // neither is given, the request goes out with just the session id.
        if (forJobId != null) {
            urlAttributes += "&jid=$forJobId"
        }
        else if (forBookingId != null) {
            urlAttributes += "&bid=$forBookingId"
        }
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val response = JSONObject(jsonResponse)
        val error = response.getNullableString("error")
        // An error string from the server is rethrown as a plain Exception carrying only that
        // text. Callers that show the message get the server's wording unchanged.
        if (!error.isNullOrBlank()) {
            throw Exception("$error")
        }
        else {
            // getString is used here rather than getNullableString, so a response with neither
            // "error" nor "picture_data" throws a JSONException instead of returning null.
            val pictureData = response.getString("picture_data")
            return pictureData
        }
    }

    /**
     * Get the profile of colleagues or friends
     * @param (forContactId: Long): Id of the contact for whom profile data is required
     * @return (profile: JSONObject): The profile data from the server
     */
    fun getProfile(forContactId: Long) : JSONObject {
        val urlAttributes = "contact-profile.json?sid=$sessionId&cid=$forContactId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        // The profile is returned as raw JSON, and only the first array element is used, so an
        // empty array throws.
        val responseValue = jsonResponse.getJSONObject(0)
        return responseValue
    }

    /**
     * Share a job with all contacts of the currently logged in user according to the job sharing rules
     * @param (jobId: Long): The job that is to be shared with contacts
     * @return (none)
     */
    fun share(jobId: Long) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobId)
        ds.getRequestData("share-job.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Apply for a particular job for the currently logged in user
     * @param (jobId: Long): the job for which user wants to apply
     * @return (none)
     */
    fun apply(jobId: Long) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobId)
        ds.getRequestData("apply-job.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Tag the given colleagues to the given job
     * @param (jobId: Long, forContactIds: List<Long>): The jobid and the list of contacts it is to be tagged to
     * @return (none)
     */
    fun tag(jobId: Long, forContactIds: List<Long>) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobId, "contactUserIds" to forContactIds)
        ds.getRequestData("tag-job.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Get the job detail shared by whom
     * @param (jobId: Long): The job for which we want the list of contacts it was shared by
     * @return (jobApplicantContactDetails: Array<JobApplicantContactDetail>): The list of job applicant contact detail objects
     */
    fun getJobSharedBy(jobId: Long) : Array<JobApplicantContactDetail> {
        var urlAttributes = "job-shared.json?sid=$sessionId&jid=$jobId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)
        val jobApplicantContactDetails = arrayOfJobApplicantContactDetail(jsonResponse)
        return jobApplicantContactDetails
    }

    /**
     * Parse a JSON array of contacts into an array of Job Applicant Contact Detail objects
     * @param (jsonArray: org.json.JSONArray): A json array of job applicant contact objects
     * @return (jobApplicantContacts.toTypedArray(): Array<JobApplicantContactDetail>): Array of job applicant contact detail objects
     */
    private fun arrayOfJobApplicantContactDetail(jsonArray: org.json.JSONArray) : Array<JobApplicantContactDetail> {
        var jobApplicantContacts = mutableListOf<JobApplicantContactDetail>()

        for (i in 0..jsonArray.length()-1) {
            jsonArray.getJSONObject(i).let {
                jobApplicantContacts.add(JobApplicantContactDetail(it))
            }
        }
        return jobApplicantContacts.toTypedArray()
    }

    /**
     * Get the colleagues that the job has been tagged to
     * @param (jobId: Long): The job for which we want the list of contacts it was tagged to
     * @return (jobApplicantContacts: Array<JobApplicantContactDetail>): The list of job applicant contact detail objects
     */
    fun getJobTaggedTo(jobId: Long) : Array<JobApplicantContactDetail> {
        var urlAttributes = "job-tagged.json?sid=$sessionId&jid=$jobId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)
        val jobApplicantContacts = arrayOfJobApplicantContactDetail(jsonResponse)
        return jobApplicantContacts
    }

    /**
     * Get the colleagues that have applied for the job
     * @param (jobId: Long): The job for which we want the list of contacts who applied
     * @return (jobApplicantContacts: Array<JobApplicantContactDetail>): The list of job applicant contact detail objects
     */
    fun getJobAppliedBy(jobId: Long): Array<JobApplicantContactDetail> {
        // Get the applicants
        var urlAttributes = "job-applied.json?sid=$sessionId&jid=$jobId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)
        val jobApplicantContacts = arrayOfJobApplicantContactDetail(jsonResponse)
        return jobApplicantContacts
    }

    /**
     * A new job is posted using the following method on server
     * @param (jobPostDetail: JobPostDetail): Object containing all job details
     * @return None
     */
    fun saveJobDetails(jobPostDetail: JobPostDetail) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "name" to jobPostDetail.name,
            "occupation" to jobPostDetail.occupation, "description" to jobPostDetail.description, "jobDates" to jobPostDetail.dates,
            "rate" to jobPostDetail.rate, "visibleToCircle" to jobPostDetail.visibleToCircle)

        // Add optional parameters - time, location, base64PictureData, visible to groups
        if (jobPostDetail.time != null) {
            requestParams.put("time", jobPostDetail.time!!)
        }
        if (jobPostDetail.location != null) {
            requestParams.put("location", jobPostDetail.location!!)
        }
        if (jobPostDetail.base64PictureData != null) {
            requestParams.put("base64PictureData", jobPostDetail.base64PictureData!!)
        }
        if (jobPostDetail.visibleToGroups != null) {
            requestParams.put("visibleToGroups", jobPostDetail.visibleToGroups!!)
        }

        ds.getRequestData("posted-job.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * An existing posted job is updated using the following method on server
     * @param (jobPostDetail: JobPostDetail): Object containing all job details
     * @return None
     */
    fun updateJobDetails(jobPostDetail: JobPostDetail) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobPostDetail.jobId, "name" to jobPostDetail.name,
            "occupation" to jobPostDetail.occupation, "description" to jobPostDetail.description, "jobDates" to jobPostDetail.dates,
            "rate" to jobPostDetail.rate, "isClosed" to jobPostDetail.isClosed, "visibleToCircle" to jobPostDetail.visibleToCircle)

        // Add optional parameters - time, location, base64PictureData, visible to groups
        if (jobPostDetail.time != null) {
            requestParams.put("time", jobPostDetail.time!!)
        }
        if (jobPostDetail.location != null) {
            requestParams.put("location", jobPostDetail.location!!)
        }
        if (jobPostDetail.base64PictureData != null) {
            requestParams.put("base64PictureData", jobPostDetail.base64PictureData!!)
        }
        if (jobPostDetail.visibleToGroups != null) {
            requestParams.put("visibleToGroups", jobPostDetail.visibleToGroups!!)
        }

        ds.getRequestData("posted-job.json", false, requestType = DataService.RequestType.PUT, params = requestParams)
    }

    /**
     * Archive the job specified by the id
     * @param (jobId: Long): The job that needs to be archived
     * @return none
     */
    fun archiveJob(jobId: Long) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobId)
        ds.getRequestData("archive-job.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * Save a user booking for a job
     * @param (bookingDetailsJson: JSONObject, forJobDetail: JobDetail): Object containing booking details for a colleague and the job details
     * @return None
     */
    fun bookUsers(bookingDetailsJson: JSONObject, forJobDetail: JobDetail) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "bookingDetails" to bookingDetailsJson,
            "name" to forJobDetail.name, "occupation" to forJobDetail.occupation, "description" to forJobDetail.description, "rate" to forJobDetail.rate)

        // Add optional parameters - time, location, base64PictureData
        if (forJobDetail.time != null) {
            requestParams.put("time", forJobDetail.time!!)
        }
        if (forJobDetail.location != null) {
            requestParams.put("location", forJobDetail.location!!)
        }
        if (forJobDetail.base64PictureData != null) {
            requestParams.put("base64PictureData", forJobDetail.base64PictureData!!)
        }

        ds.getRequestData("book-user.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * Save a user booking for a job from someone who had applied for it
     * @param (contactId: Long, forPostedJobId: Long): The contact id for which the booking is being done and the posted job id for which booking is done
     * @return None
     */
    fun bookUser(contactId: Long, forPostedJobId: Long) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "postedJobId" to forPostedJobId, "contactUserId" to contactId)
        ds.getRequestData("job-applied-book.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * Get the booking status for the job id requested
     * @param (forJobId: Long): The job id for which booking status needs to be retrieved
     * @return (bookingStatusId: Int?, status: String?): The booking status id and booking status name
     */
    fun getBookingStatus(forJobId: Long) : Pair<Int?, String?> {
        val urlAttributes = "booking-status.json?sid=$sessionId&jid=$forJobId"
        val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // The booking status for the job is returned in the response
        val response = JSONObject(jsonResponse)
        val bookingStatusId = response.getNullableInt("booking_status_id")
        val status = response.getNullableString("status")

        val returnValue = Pair(bookingStatusId, status)
        return returnValue
    }

    /**
     * Changes the booking status for the job specified by the given id
     * @param (bookingStatusId: Int, forJobId: Long): The id of the new booking status and the job id to which it is applied
     * @return None
     */
    fun setBookingStatus(bookingStatusId: Int, forJobId: Long) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "jobId" to forJobId, "booking_status_id" to bookingStatusId)
        ds.getRequestData("booking-status.json", false, requestType = DataService.RequestType.PUT, params = requestParams)
    }

    /**
     * Get a list of bookings for logged in user as a particular date
     * @param (forDate: Date): The date for which the list of bookings is required
     * @return (bookingDetails.toTypedArray(): Array<BookingDetails>): Array of booking details objects
     */
    fun getUserBookings(forDate: Date) : Array<BookingDetail> {
        // The same date conversion and encoding is used by the bookings and booked-users queries.
        val encodedDateString = URLEncoder.encode(forDate.backendDateString(), "utf-8")

        // Get the user bookings
        val urlAttributes = "user-bookings.json?sid=$sessionId&fd=${encodedDateString}"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var bookingDetails = mutableListOf<BookingDetail>()

        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                bookingDetails.add(BookingDetail(it))
            }
        }

        return bookingDetails.toTypedArray()
    }

    /**
     * Get a list of available colleagues for the logged in user for the given dates
     * @param (forDates: Array<Date>, showYourCircle: Boolean): The array of dates for which the check is required
     *        and a boolean indicating whether only own circle or all contacts
     * @param (groupIds: Array<Long>?): An array of group ids for which we need available colleague details (AND group)
     * @return (availableColleagues.toTypedArray(): Array<AvailableColleagues>): An array containing available colleague details for each of the given dates
     */
    fun getColleaguesAvailable(forDates: Array<Date>, showYourCircle: Boolean, groupIds: Array<Long>?) : Array<AvailableColleagues> {
        // Get the string values for the dates
        val dateStringList = arrayListOf<String>()
        // The dates are sent in the backend string form, in the same order as given.
        forDates.forEach {
            dateStringList.add(it.backendDateString())
        }

        // Post params for the request
        var params = mutableMapOf<String, Any?>("sessionId" to sessionId, "forDates" to dateStringList, "showYourCircle" to showYourCircle)
        // The group filter is added only when groupIds is non-null, so a null and an empty array
        // are sent differently.
        if (groupIds != null) {
            params.put("andGroups", groupIds)
        }

        // Get the JSON data
        val jsonResponse = ds.getRequestData("colleagues-available.json", true, requestType = DataService.RequestType.POST, params = params)

        // Now iterate over the received json data and parse it as an array of available colleague objects
        val response = JSONObject(jsonResponse)
        var availableColleagues = mutableListOf<AvailableColleagues>()

        // Each top-level key in the response is taken as a date string, and its value must be a
        // JSON array of colleagues. A key whose value is not an array makes getJSONArray throw,
        // which aborts the whole parse. The order of the returned array follows the iterator of
        // JSONObject.keys(), not the order of forDates.
        val keys = response.keys()
        keys.forEach {
            val dateStringKey = it
            val availableColleaguesJSONArray = response.getJSONArray(dateStringKey)
            availableColleagues.add(AvailableColleagues(dateStringKey, availableColleaguesJSONArray))
        }

        return availableColleagues.toTypedArray()
    }

    /**
     * Get a list of a given colleagues available on the given dates
     * @param (forColleagueUserIds: Array<Long>, forDates: Array<Date>): The array of dates for which the check is required
     *        for the given set of colleagues
     * @return (availableColleagues.toTypedArray(): Array<AvailableColleagues>): An array containing available colleague details for each of the given dates
     */
    fun getColleagueAvailability(forColleagueUserIds: Array<Long>, forDates: Array<Date>) : Array<AvailableColleagues> {
        // Get the string values for the dates
        val dateStringList = arrayListOf<String>()
        forDates.forEach {
            dateStringList.add(it.backendDateString())
        }

        // Request params
        val params = mutableMapOf<String, Any?>("sessionId" to sessionId, "forDates" to dateStringList, "colleagueUserIds" to forColleagueUserIds)

        // Get the JSON data
        val jsonResponse = ds.getRequestData("colleague-availability.json", true, requestType = DataService.RequestType.POST, params = params)

        // Now iterate over the received json data and parse it as an array of available colleague objects
        val response = JSONObject(jsonResponse)
        var availableColleagues = mutableListOf<AvailableColleagues>()

        // This walks the response keys exactly as getColleaguesAvailable does. One
        // AvailableColleagues entry is built per date key, and the iteration order of keys()
        // decides the result order.
        val keys = response.keys()
        keys.forEach {
            val dateStringKey = it
            val availableColleaguesJSONArray = response.getJSONArray(dateStringKey)
            availableColleagues.add(AvailableColleagues(dateStringKey, availableColleaguesJSONArray))
        }

        return availableColleagues.toTypedArray()
    }

    /**
     * Get a list of available colleagues for the logged in user for the given job. The date(s) are inherent in the job
     * @param (forJobId: Long, showYourCircle: Boolean): The job for which the check is required
     *        and a boolean indicating whether only own circle or all contacts
     * @param (groupIds: Array<Long>?): An array of group ids for which we need available colleague details (AND group)
     * @return (availableColleagues.toTypedArray(): Array<AvailableColleagues>): An array containing available colleague details for that job
     */
    fun getColleaguesAvailableForJob(forJobId: Long, showYourCircle: Boolean, groupIds: Array<Long>?) : Array<AvailableColleagues> {
        // Get the JSON data
        var jsonResponse: String?
        if (groupIds != null) {
            val groupIdsStrings = groupIds.map {
                it.toString()
            }
            // The group ids are joined with commas into a single query value, so ids 4, 9 and 12
            // become "grps=4,9,12". Long values print only digits and a minus sign, so they need
            // no URL encoding here, unlike the search string and date values elsewhere.
            val groups: String = groupIdsStrings.joinToString(separator = ",")
            // syc carries the circle flag as 1 or 0, not true or false, the same way db does in
            // getBookingDetails. The query form of this request depends on it.
            val urlString = "booking-add.json?sid=$sessionId&jid=$forJobId&syc=${if (showYourCircle) 1 else 0}&grps=$groups"
            jsonResponse = ds.getRequestData(urlString, true, requestType = DataService.RequestType.GET, params = null)
        }
        else {
            val urlString = "booking-add.json?sid=$sessionId&jid=$forJobId&syc=${if (showYourCircle) 1 else 0}"
            jsonResponse = ds.getRequestData(urlString, true, requestType = DataService.RequestType.GET, params = null)
        }

        // Now iterate over the received json data and parse it as an array of available colleague objects
        val response = JSONObject(jsonResponse)
        var availableColleagues = mutableListOf<AvailableColleagues>()

        // The per-date parsing is the same as in the two other availability calls. An empty
        // response object gives an empty array rather than an error.
        val keys = response.keys()
        keys.forEach {
            val dateStringKey = it
            val availableColleaguesJSONArray = response.getJSONArray(dateStringKey)
            availableColleagues.add(AvailableColleagues(dateStringKey, availableColleaguesJSONArray))
        }

        return availableColleagues.toTypedArray()
    }

    /**
     * Get a list of booked users for logged in user as a particular date
     * @param (forDate: Date): The date for which the list of booked users is required
     * @return (bookedUserDetails.toTypedArray(): Array<BookedUserDetail>): Array of booked user detail objects
     */
    fun getBookedUsers(forDate: Date) : Array<BookedUserDetail> {
        val encodedDateString = URLEncoder.encode(forDate.backendDateString(), "utf-8")

        // Get the booked users
        val urlAttributes = "booked-users.json?sid=$sessionId&fd=${encodedDateString}"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var bookedUserDetails = mutableListOf<BookedUserDetail>()

        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                bookedUserDetails.add(BookedUserDetail(it))
            }
        }

        return bookedUserDetails.toTypedArray()
    }

    /**
     * Save notes for a booking
     * @param (notes: String, forBookingId: Long): booking notes to be saved and the booking id for which these notes are saved
     * @return None
     */
    fun saveBookingNotes(notes: String, forBookingId: Long) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "bookingId" to forBookingId, "notes" to notes)
        ds.getRequestData("booking-notes.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * Update a bulk number of bookings for details like job time and job location which users
     * have freedom to update after booking
     * @param (forBookingIds: Array<Long>, jobTime: String?, jobLocation: String?, pictureData: String?): The bookings for which the given information is to be updated
     * @return None
     */
    fun updateBooking(forBookingIds: Array<Long>, jobTime: String?, jobLocation: String?, pictureData: String?) {
        // Only non-null optional values are sent. A null argument leaves the stored value
        // unchanged rather than clearing it.
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "bookingIds" to forBookingIds)
        if (jobTime != null) {
            requestParams.put("jobTime", jobTime)
        }
        if (jobLocation != null) {
            requestParams.put("jobLocation", jobLocation)
        }
        if (pictureData != null) {
            // set is the indexing form of put, so this behaves the same as the two entries above.
            requestParams.set("base64PictureData", pictureData)
        }

        ds.getRequestData("booked-users.json", false, requestType = DataService.RequestType.PUT, params = requestParams)
    }

    /**
     * Delete a booking that is no longer required for the user
     * @param (forBookingIds: Array<Long>): Booking ids for which a delete request comes
     * @return None
     */
    fun deleteBooking(forBookingIds: Array<Long>) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "bookingIds" to forBookingIds)
        // This is the same endpoint as updateBooking, with the request method deciding whether
        // bookings are changed or removed.
        ds.getRequestData("booked-users.json", false, requestType = DataService.RequestType.DELETE, params = requestParams)
    }

    /**
     * Add a booking or additional bookings for a job after saving job as a posted job
     * @param (bookingDetailsJson: JSONObject, jobId: Long): The additional booking details and the job id for which those changes are to be applied
     * @return None
     */
    fun addToBooking(bookingDetailsJson: JSONObject, jobId: Long) {
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "jobId" to jobId,
            "bookingDetails" to bookingDetailsJson)
        ds.getRequestData("booking-add.json", false, requestType = DataService.RequestType.POST, params = requestParams)
    }

    /**
     * Register a device token for notifications
     * @param (deviceToken: String, endpoint: String?): The device token and endpoint for notification registration
     * @return (newEndpoint: String): The endpoint returned by the server
     */
    fun registerForNotification(deviceToken: String, endpoint: String?): String {
        // The binding type is fixed as "fcm". An existing endpoint is passed along when known, and
        // the endpoint the server returns should be kept for the next registration.
        var requestParams = mutableMapOf<String, Any?>("sessionId" to sessionId, "deviceToken" to deviceToken, "BindingType" to "fcm")
        if (endpoint != null) {
            requestParams.put("endpoint", endpoint)
        }
        val jsonResponse = ds.getRequestData("notification-register.json", true, requestType = DataService.RequestType.POST, params = requestParams)

        // New endpoint is parsed and returned
        val response = JSONObject(jsonResponse)
        // getString throws when the response lacks "endpoint", so a registration without an
        // endpoint surfaces as an exception.
        val newEndpoint = response.getString("endpoint")
        return newEndpoint
    }

    /**
     * Get the details for a given booking
     * @param (forBookingId: Long, forDeletedBooking: Boolean): Booking id for which details are requested along with a flag indicating if this booking detail is for a deleted booking
     * @return (bookingDetail: BookingDetail): Booking details retrieved from server
     */
    fun getBookingDetails(forBookingId: Long, forDeletedBooking: Boolean) : BookingDetail {
        // db sends the deleted-booking flag as 1 or 0.
        val urlAttributes = "booking-details.json?sid=$sessionId&bid=$forBookingId&db=${if (forDeletedBooking) 1 else 0}"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        // Only one value for parsing
        val jsonObject = jsonResponse.getJSONObject(0)
        val bookingDetail = BookingDetail(jsonObject)

        return bookingDetail
    }

    /**
     * Get the booked user details of a given booked user in a given job
     * @param (forJobId: Long, forBookedUserId: Long): The job for which booked user is referenced and
     * the id of the booked user
     * @return (bookedUserDetail: BookedUserDetail): The booking details of the user
     */
    fun getBookedUserDetails(forJobId: Long, forBookedUserId: Long): BookedUserDetail {
        val urlAttributes = "booked-user-details.json?sid=$sessionId&jid=$forJobId&buid=$forBookedUserId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        // Only one value for parsing
        val jsonObject = jsonResponse.getJSONObject(0)
        val bookedUserDetail = BookedUserDetail(jsonObject)

        return bookedUserDetail
    }

    /**
     * Get the user chat rooms available
     * @param (none)
     * @return (chatRooms): The chat rooms available to the user
     */
    fun getUserChatRooms(): Array<ChatRoomDetail> {
        // At most this many rooms are asked for in one request, and no further pages are fetched.
        val pageSize = 100

        val urlAttributes = "chat-rooms.json?sid=$sessionId&ps=$pageSize"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var chatRooms = mutableListOf<ChatRoomDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                chatRooms.add(ChatRoomDetail(it))
            }
        }

        return chatRooms.toTypedArray()
    }

    /**
     * Get the virtual assistant chat room
     * @param (none)
     * @return (Triple(lastMessageText, lastMessageDate, unreadMessagesCount)): Summary of the virtual assistant chat room
     */
    fun getVirtualAssistantChatRoom(): Triple<String, Date, Long> {
        val urlAttributes = "virtual-assistant-chat-room.json?sid=$sessionId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        // An empty array means the room does not exist, and that is reported by the exception
        // below instead of by a null return.
        if (jsonResponse.length() != 0) {
            jsonResponse.getJSONObject(0).let {
                val lastMessageText = jsonResponse.getJSONObject(0).getString("last_message_text")
                val lastMessageDateString = jsonResponse.getJSONObject(0).getString("last_message_timestamp")
                // The last message time is a backend timestamp, parsed differently from plain
                // backend date strings.
                val lastMessageDate = lastMessageDateString.dateFromBackendTimestamp()
                val unreadMessagesCount = jsonResponse.getJSONObject(0).getLong("unread_messages_count")

                return Triple(lastMessageText, lastMessageDate, unreadMessagesCount)
            }
        }

        // Reached only when the response array is empty.
        throw Exception("Virtual assistant chat room not found!")
    }

    /**
     * Get the user chat rooms for a given contact
     * @param (contactId: Long): The contact id for which the chat room is to be found
     * @return (chatRoom): The chat room available
     */
    fun getChatRoomForContact(contactId: Long): ChatRoomDetail {
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "contactUserId" to contactId)
        val jsonArrayResponse = ds.getRequestData("chat-rooms.json", true, requestType = DataService.RequestType.POST, params = requestBody)
        val jsonResponse = JSONArray(jsonArrayResponse)

        // Only the first room in the response is used. An empty array becomes the "Chat room not
        // found!" exception.
        if (jsonResponse.length() != 0)
            return jsonResponse.getJSONObject(0).let {
                ChatRoomDetail(it)
            }

        throw Exception("Chat room not found!")
    }

    /**
     * Get the user chat rooms for a given booking
     * @param (jobId: Long): The job id for which the chat room is to be found
     * @return (chatRoom): The chat room available
     */
    fun getChatRoomForBooking(jobId: Long): ChatRoomDetail {
        val urlAttributes = "chat-room-booking.json?sid=$sessionId&jid=$jobId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        if (jsonResponse.length() != 0)
            return jsonResponse.getJSONObject(0).let {
                ChatRoomDetail(it)
            }

        throw Exception("Chat room not found!")
    }

    /**
     * Get the user chat rooms for a given group
     * @param (groupId: Long): The group id for which the chat room is to be found
     * @return (chatRoom): The chat room available
     */
    fun getChatRoomForGroup(groupId: Long): ChatRoomDetail {
        val urlAttributes = "chat-room-group.json?sid=$sessionId&gid=$groupId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        if (jsonResponse.length() != 0)
            return jsonResponse.getJSONObject(0).let {
                ChatRoomDetail(it)
            }

        throw Exception("Chat room not found!")
    }


    /**
     * Get the chat messages in a given room
     * @param (roomId: Long): The room id in which chat messages are to be retrieved
     * @return (chatMessages: Array<ChatMessageDetail>): The chat messages retrieved from server
     */
    fun getChatMessages(roomId: Long) : Array<ChatMessageDetail> {
        // Only the most recent page of up to 500 messages is requested, and no further pages are
        // fetched.
        val pageSize = 500

        val urlAttributes = "chat-messages.json?sid=$sessionId&crid=$roomId&ps=$pageSize"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var chatMessages = mutableListOf<ChatMessageDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                chatMessages.add(ChatMessageDetail(it))
            }
        }

        return chatMessages.toTypedArray()
    }

    /**
     * Get the chat messages of the virtual assistant chat room
     * @param (none)
     * @return (chatMessages: Array<VirtualAssistantChatMessageDetail>): The chat messages retrieved from server
     */
    fun getVirtualAssistantChatMessages(): Array<VirtualAssistantChatMessageDetail> {
        val pageSize = 500

        val urlAttributes = "virtual-assistant-chat-messages.json?sid=$sessionId&ps=$pageSize"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var chatMessages = mutableListOf<VirtualAssistantChatMessageDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                chatMessages.add(VirtualAssistantChatMessageDetail(it))
            }
        }

        return chatMessages.toTypedArray()
    }

    /**
     * Send a chat message in a given room
     * @param (message: String, roomId: Long): The message to be sent and the room id in which it is to be sent
     * @return (none)
     */
    fun sendChatMessage(message: String, roomId: Long) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "roomId" to roomId,
            "messageText" to message)

        ds.getRequestData("chat-messages.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Stamp all the messages in a given chat room as read by the currently logged in user
     * @param (roomId: Long): The room id in which chat messages are to be read
     * @return (none)
     */
    fun setAllChatMessagesRead(roomId: Long) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "roomId" to roomId,
            "lastReadMessageId" to -1)

        ds.getRequestData("chat-messages-read.json", false, requestType = DataService.RequestType.PUT, params = requestBody)

        // After marking messages read, the channel list and tab bar are notified so their unread
        // badges can refresh. The chat view is left out here, unlike in handleChatNotification.
        channelListView?.newChatNotification(roomId)
        tabBarWindow?.newChatNotification(roomId)
    }

    /**
     * Get the members of the chat room that is specified
     * @param (roomId: Long): The room id for which members are to be retrieved
     * @return (members: Array<ChatMemberDetail>): The array of members of the chat room
     */
    fun getChatMembers(roomId: Long) : Array<ChatMemberDetail> {
        val urlAttributes = "chat-members.json?sid=$sessionId&crid=$roomId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var members = mutableListOf<ChatMemberDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                members.add(ChatMemberDetail(it))
            }
        }

        return members.toTypedArray()
    }

    /**
     * Get the count of any unread chat messages of the user
     * @param (none)
     * @return (count: Long): The count of unread messages
     */
    fun getChatUnreadMessagesCount() : Long {
        val urlAttributes = "chat-unread-count.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        // The unread count comes back as an object with a "count" field, and getLong throws if it
        // is missing.
        val response = JSONObject(jsonArrayResponse)

        val count = response.getLong("count")
        return count
    }

    /**
     * Get the public or private groups that the currently logged in user can find and request to join
     * @param (none)
     * @return (groups: Array<GroupDetail>): Gets the list of available public and private groups
     */
    fun getPublicGroups() : Array<GroupDetail> {
        val urlAttributes = "groups.json?sid=$sessionId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var publicGroups = mutableListOf<GroupDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                publicGroups.add(GroupDetail(it))
            }
        }

        return publicGroups.toTypedArray()
    }

    /**
     * Get a picture details object the basis of which we load the profile picture for a group
     * @param (forGroupId: Long): id of the group for which we want to get the profile picture
     * @return (pictureDetail: PictureDetail): Picture detail object
     */
    fun getGroupPictureDetail(forGroupId: Long): PictureDetail {
        val key = forGroupId.toString()
        var pictureDetail = mapGroupProfilePictures.get(key)

        if (pictureDetail == null) {
            // Create a default and unloaded picture detail
            pictureDetail = PictureDetail()
            pictureDetail.pictureStatus = PictureStatus.UNLOADED
            mapGroupProfilePictures.set(key, pictureDetail)
        }

        return pictureDetail
    }

    /**
     * Actually pull the groupss profile picture directly from server
     * @param (forGroupId: Long): id of the group for which we want to get the profile picture
     * @return (pictureDetail: PictureDetail): Picture detail object
     */
    fun getGroupPictureDetailFromServer(forGroupId: Long) : PictureDetail? {
        // Get the group details for a picture detail
        val key = forGroupId.toString()
        var pictureDetail = mapGroupProfilePictures.get(key)

        // As with user pictures, the fetch only happens for a group already registered through
        // getGroupPictureDetail. An unknown group id returns null without any request.
        if (pictureDetail != null) {
            val urlAttributes = "group-profile-picture.json?sid=$sessionId&gid=$forGroupId"
            val jsonResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
            val response = JSONObject(jsonResponse)
            val pictureData = response.getNullableString("picture_data")

            pictureDetail.base64ImageData = pictureData
            pictureDetail.lastUpdated = Date()

            if (pictureData != null) {
                pictureDetail.pictureStatus = PictureStatus.AVAILABLE
            }
            else {
                pictureDetail.pictureStatus = PictureStatus.NOT_AVAILABLE
                // Groups use the "group_initials" field as their fallback text, where user
                // pictures use "user_initials".
                pictureDetail.alternateText = response.getNullableString("group_initials")
            }
        }

        return pictureDetail
    }

    /**
     * Set the group picture data in backend for a given group
     * @param (forGroupId: Long, pictureData: String): the given group id and the picture data for the group
     * @return None
     */
    fun saveGroupPictureDetail(forGroupId: Long, pictureData: String) {
        // The session and group id go both in the query string and in the body of this POST.
        val urlAttributes = "group-profile-picture.json?sid=$sessionId&gid=$forGroupId"
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "groupId" to forGroupId, "pictureData" to pictureData)
        ds.getRequestData(urlAttributes, false, requestType = DataService.RequestType.POST, params = requestBody)

        // Remove the cached value
        val key = forGroupId.toString()
        // The cached entry is dropped after the upload, so the next getGroupPictureDetail call
        // creates a fresh UNLOADED placeholder and the new picture is fetched again. Anyone still
        // holding the old PictureDetail keeps the stale data.
        mapGroupProfilePictures.remove(key)
    }

    /**
     * Get the public or private groups that the currently logged in user can find and request to join
     * @param (none)
     * @return (groups: Array<GroupDetail>): Gets the list of available public and private groups
     */
    fun getGroupsUserCanJoin() : Array<GroupDetail> {
        val urlAttributes = "groups-join.json?sid=$sessionId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var availableGroups = mutableListOf<GroupDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                availableGroups.add(GroupDetail(it))
            }
        }

        return availableGroups.toTypedArray()
    }

    /**
     * Setup whether the user should join the given group or leave it
     * @param (groupId: Long, didJoin: Boolean, accessCode: String?): The given group and join is true/ leave is false along with an access code if required
     * @return (none)
     */
    fun joinLeaveGroup(groupId: Long, didJoin: Boolean, accessCode: String? = null) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "groupId" to groupId,
            "didJoin" to didJoin)
        // An access code is sent only when given, for example for a private group.
        if (accessCode != null) {
            requestBody.put("accessCode", accessCode)
        }

        ds.getRequestData("group-user-join.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Set whether the user wants to hide availability from this group
     * @param (groupId: Long, hideAvailability: Boolean): The given group and hide availability is true/ show availability is false
     * @return (none)
     */
    fun setGroupHideAvailability(groupId: Long, hideAvailability: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "groupId" to groupId,
            "hideAvailability" to hideAvailability)

        ds.getRequestData("group-user-availability.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Set whether the user wants to mute chat notifications from this group
     * @param (groupId: Long, muteChatNotifications: Boolean): The given group and mute is true/ unmute is false
     * @return (none)
     */
    fun setGroupMuteChatNotifications(groupId: Long, muteChatNotifications: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "groupId" to groupId,
            "muteChatNotifications" to muteChatNotifications)

        ds.getRequestData("group-mute-chat.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Delete the group given by the id
     * @param (groupId: Long): The given group will be deleted
     * @return (none)
     */
    fun groupDelete(groupId: Long) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "groupId" to groupId)
        ds.getRequestData("group-delete.json", false, requestType = DataService.RequestType.DELETE, params = requestBody)
    }

    /**
     * Gets the list of all members of a given group
     * @param (forGroupId: Long): The given group id for which members list is required
     * @return (groupMembers: Array<GroupMemberDetail>): The group members returned from the server
     */
    fun getGroupMembers(forGroupId: Long) : Array<GroupMemberDetail> {
        val urlAttributes = "group-members.json?sid=$sessionId&gid=$forGroupId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var groupMembers = mutableListOf<GroupMemberDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                groupMembers.add(GroupMemberDetail(it))
            }
        }

        return groupMembers.toTypedArray()
    }

    /**
     * Gets the list of all members that are pending approval in a given group
     * @param (forGroupId: Long): The given group id for which members list is required
     * @return (groupMembers: Array<GroupMemberDetail>): The group members returned from the server
     */
    fun getPendingGroupMembers(forGroupId: Long) : Array<GroupMemberDetail> {
        val urlAttributes = "group-pending-members.json?sid=$sessionId&gid=$forGroupId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var groupMembers = mutableListOf<GroupMemberDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                groupMembers.add(GroupMemberDetail(it))
            }
        }

        return groupMembers.toTypedArray()
    }

    /**
     * Approve or decline a contact into a private group
     * @param (memberContactId: Long, forGroupId: Long, isApproved: Boolean): The contact for which a group membership is approved / declined and the group reference
     * @return (none)
     */
    fun approveDecline(memberContactId: Long, forGroupId: Long, isApproved: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "groupId" to forGroupId,
            "pendingMemberUserId" to memberContactId, "didApprove" to isApproved)

        ds.getRequestData("group-pending-members.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Ban or unban a member from a public group
     * @param (memberContactId: Long, forGroupId: Long, isBanned: Boolean): The member, the group reference and ban/unban action
     * @return (none)
     */
    fun banUnban(memberContactId: Long, forGroupId: Long, isBanned: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "memberUserId" to memberContactId,
            "groupId" to forGroupId, "isBanned" to isBanned)

        ds.getRequestData("group-user-ban.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Get the access code for the current admin of the group
     * @param (none)
     * @return (accessCode: String?): The access code for a joining contact to a private group
     */
    fun getGroupAccessCode() : String? {
        val urlAttributes = "group-access-code.json?sid=$sessionId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val responseObject = JSONObject(jsonArrayResponse)

        // null means the server returned no access code.
        return responseObject.getNullableString("access_code")
    }

    /**
     * Gets a list of hashtags that are available for use in groups
     * @param (none)
     * @return (groupHashtags: Array<HashtagDetails>): The hashtags that are valid for group hashtags and available for this user
     */
    fun getGroupHashtags() : Array<HashtagDetail> {
        val urlAttributes = "group-hashtags.json?sid=$sessionId"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var groupHashtags = mutableListOf<HashtagDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                groupHashtags.add(HashtagDetail(it))
            }
        }

        return  groupHashtags.toTypedArray()
    }

    /**
     * Method to create a new public group using the details from given group detail
     * @param (groupDetail: GroupDetail): Details of the new group to be created
     * @return (newGroupId: Long): The newly created group from backend
     */
    fun createNewPublicGroup(groupDetail: GroupDetail) : Long {
        // Optional group fields are added below only when non-null.
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "name" to groupDetail.name,
                "description" to groupDetail.description, "typeId" to groupDetail.groupTypeId,
            "hashtags" to groupDetail.hashtags)

        // Add the optional parameters
        if (groupDetail.accessCode != null) {
            requestBody.put("accessCode", groupDetail.accessCode!!)
        }
        if (groupDetail.websiteUrl != null) {
            requestBody.put("websiteUrl", groupDetail.websiteUrl!!)
        }

        // Get the newly created group id
        val jsonArrayResponse = ds.getRequestData("groups.json", true, requestType = DataService.RequestType.POST, params = requestBody)
        val response = JSONObject(jsonArrayResponse)

        // Error in creating group is raised as an exception which can be displayed
        val error = response.getNullableString("error")
        // A blank or missing "error" means the group was created, and only then is "new_group_id"
        // read. If both are absent, getLong throws a JSONException instead of returning a default.
        if (!error.isNullOrBlank()) {
            throw Exception("$error")
        }
        else {
            val newGroupId = response.getLong("new_group_id")
            return newGroupId
        }
    }

    /**
     * Method to update existing public group using the details from given group detail
     * @param (groupDetail: GroupDetail): Details of the group to be updated
     * @return none
     */
    fun updateGroupDetails(groupDetail: GroupDetail) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "groupId" to groupDetail.groupId, "name" to groupDetail.name,
            "description" to groupDetail.description, "typeId" to groupDetail.groupTypeId,
            "hashtags" to groupDetail.hashtags)

        // Add the optional parameters
        if (groupDetail.accessCode != null) {
            requestBody.put("accessCode", groupDetail.accessCode!!)
        }
        if (groupDetail.websiteUrl != null) {
            requestBody.put("websiteUrl", groupDetail.websiteUrl!!)
        }

        val jsonArrayResponse = ds.getRequestData("groups.json", true, requestType = DataService.RequestType.PUT, params = requestBody)
        val response = JSONObject(jsonArrayResponse)

        // If error occurs, exception is raised
        val success = response.getNullableBoolean("success") ?: true
        val error = response.getNullableString("message")
        if (!success) {
            throw Exception("$error")
        }
    }
    /**
     * Method to get a list of all possible hashtags that the currently logged in user can
     * use for profile settings occupation
     * @param none
     * @return (occupationHashtags: Array<HashtagDetail>): Array of occupation hashtags retrieved from server
     */
    fun getUserOccupationHashtags() : Array<HashtagDetail> {
        val urlAttributes = "user-occupation-hashtags.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)

        var hashtagDetails = arrayListOf<HashtagDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                hashtagDetails.add(HashtagDetail(it))
            }
        }

        return hashtagDetails.toTypedArray()
    }

    /**
     * Method to get a list of all possible hashtags that the currently logged in user can
     * use for profile settings skillsets
     * @param none
     * @return (skillsetsHashtags: Array<HashtagDetail>): Array of skillsets hashtags retrieved from server
     */
    fun getUserSkillsetsHashtags() : Array<HashtagDetail> {
        val urlAttributes = "user-skillsets-hashtags.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)

        var hashtagDetails = arrayListOf<HashtagDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                hashtagDetails.add(HashtagDetail(it))
            }
        }

        return hashtagDetails.toTypedArray()
    }

    /**
     * Method to get the virtual assistant configuration data from the server
     * @param none
     * @return (configDetail: VirtualAssistantConfigDetail): Configuration detail object for the virtual assistant
     */
    fun getVirtualAssistantConfig() : VirtualAssistantConfigDetail {
        val urlAttributes = "virtual-assistant-config.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // The assistant config is a single JSON object, not an array like most list endpoints.
        val jsonResponse = JSONObject(jsonArrayResponse)
        return VirtualAssistantConfigDetail(jsonResponse)
    }

    /**
     * Saves the result of a virtual assistant text request or voice request
     * @param forActualPhrase:String, withTriggerPhraseId: Int, andWasSuccessful:Boolean: The phrase that was matched based on which action was performed,
     *        trigger id for which an action was performed and a flag indicating if action was successful or not
     * @return None
     */
    fun saveVirtualAssistantFeedback(forActualPhrase: String, withTriggerPhraseId: Int, andWasSuccessful: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "actualPhrase" to forActualPhrase,
            "triggerPhraseId" to withTriggerPhraseId, "wasSuccessful" to andWasSuccessful)

        // Feedback, config reads and settings updates share one endpoint and differ only by
        // request method.
        ds.getRequestData("virtual-assistant-config.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Updates the user settings for the virtual assistant feature
     * @param (isColleaguesDismissed: Boolean): A flag that determines if user has dismissed a request to find available colleagues
     * @return (none)
     */
    fun updateVirtualAssistantSettings(isColleaguesDismissed: Boolean) {
        var requestBody = mapOf<String, Any?>("sessionId" to sessionId, "isColleaguesDismissed" to isColleaguesDismissed)
        ds.getRequestData("virtual-assistant-config.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Rebooks multiple bookings to a new date at once
     * @param (bookingIds: Array<Long>, forNewDate: Date): Booking ids referencing specific bookings which are to be moved to a new date
     * @return (none)
     */
    fun rebookUsers(bookingIds: Array<Long>, forNewDate: Date) {
        // The new date is sent as a backend date string for every listed booking.
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "newDate" to forNewDate.backendDateString(),
            "bookingIds" to bookingIds)
        ds.getRequestData("booking-date.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Find the jobs the given user has been previously booked into
     * @param (forUserId: Long): The user for whom the job history is required
     * @return (userJobDetails.toTypedArray(): Array<UserJobHistoryDetail>): Array of job details that this user is previously booked into
     */
    fun getJobsHistory(forUserId: Long): Array<UserJobHistoryDetail> {
        val urlAttributes = "user-jobs-history.json?sid=$sessionId&hfuid=$forUserId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var userJobDetails = mutableListOf<UserJobHistoryDetail>()

        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                userJobDetails.add(UserJobHistoryDetail(it))
            }
        }

        return userJobDetails.toTypedArray()
    }

    /**
     * Log a user activity with app analytics
     * @param (activity: String, withData: String?): The activity code which indicates what activity the user performed and additional data for that activity
     * @return (none)
     */
    fun logUser(activity: String, withData: String?) {
        // Activity data is optional and is left out of the body when null.
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "activity" to activity)
        if (withData != null) {
            requestBody.put("activityData", withData)
        }
        ds.getRequestData("user-log-activity.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Set the user rating for a job done (past booking), given by the logged in user towards a particular worker
     * for that booking
     * @param (newRating: Int, forJobId: Long, workerUserId: Long): The rating for a booked user and the job for which the user was booked and the booked
     *        user id for which the user rating is set
     * @return (none)
     */
    fun setJobRating(newRating: Int, forJobId: Long, workerUserId: Long) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "workerUserId" to workerUserId, "jobId" to forJobId,
            "jobRating" to newRating)
        ds.getRequestData("user-job-rating.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Method to get members to add to the given group from the given array of phone contacts
     * @param (forGroupId: Long, phoneContacts: Array<PhoneContactDetail>): Given group id for which the members are to be retrieved and the phone contacts from which it is requested
     * @return (addContactDetails: Array<AddContactDetail>): Add contact detail objects returned by the server
     */
    fun getMembersToAdd(forGroupId: Long, phoneContacts: Array<PhoneContactDetail>) : Array<AddContactDetail> {
        // Create the attributes for the request
        val phoneContactMapArray = mutableListOf<Map<String, String?>>()
        phoneContacts.forEach {
            phoneContactMapArray.add(it.map)
        }

        var locale = Locale.getDefault()
        // regionCode is the device locale's country, as in saveOrUpdatePhoneContacts.
        val requestBody = mapOf<String, Any?>("sessionId" to sessionId, "groupId" to forGroupId, "phoneContacts" to phoneContactMapArray,
            "regionCode" to locale.country)
        val jsonArrayResponse = ds.getRequestData("group-member-add.json", true, requestType = DataService.RequestType.POST, params = requestBody)

        val response = JSONArray(jsonArrayResponse)
        var addContactDetails = mutableListOf<AddContactDetail>()

        // Parse the returned contacts
        for (i in 0..response.length()-1) {
            response.getJSONObject(i).let {
                val addContactDetail = AddContactDetail(it)
                addContactDetails.add(addContactDetail)
            }
        }

        return addContactDetails.toTypedArray()
    }

    /**
     * Add the given users as new members of the given group
     * @param (memberUserIds: Array<Long>, forGroupId: Long): The list of user ids and the group to which they need to be added
     * @return None
     */
    fun addNewMembers(memberUserIds: Array<Long>, forGroupId: Long) {
        var requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "groupId" to forGroupId,
            "newMemberUserIds" to memberUserIds)
        ds.getRequestData("group-member-add.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Gets all dates in a given month for which a booking is available for the logged in userid
     * @param (forMonth: Date): The date for which the month is to be derived and look for all the date bookings
     * @return (bookingDates: Array<Date>): An array of dates for which booking exists
     */
    fun getBookingDates(forMonth: Date) : Array<Date> {
        val encodedDateString = URLEncoder.encode(forMonth.backendDateString(), "utf-8")

        // Get the booking dates
        val urlAttributes = "booking-date.json?sid=$sessionId&fm=${encodedDateString}"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        val jsonResponse = JSONArray(jsonArrayResponse)
        var bookingDates = mutableListOf<Date>()

        for (i in 0..jsonResponse.length()-1) {
            val bookingDateString = jsonResponse.getString(i)
            bookingDates.add(bookingDateString.dateFromBackendDateString())
        }

        return bookingDates.toTypedArray()
    }
    /**
     * Get a list of chat rooms that are user defined and based on booking
     * @param (jobIds: Array<Long>): The job ids for which the chat room is being queried
     * @return (chatRooms: Array<ChatRoomDetail>): An array of chat rooms that exist already for this booking
     */
    fun getUserChatRoomsForBooking(jobIds: Array<Long>) : Array<ChatRoomDetail> {
        val pageSize = 100
        // Job ids are comma-joined into a single query value, so 3, 7 become "jids=3,7".
        val jobIdList = jobIds.joinToString(",")

        val urlAttributes = "chat-rooms-for-booking.json?sid=$sessionId&jids=$jobIdList&ps=$pageSize"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var chatRooms = mutableListOf<ChatRoomDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                chatRooms.add(ChatRoomDetail(it))
            }
        }

        return chatRooms.toTypedArray()
    }

    /**
     * Get a list of booked users for the bookings provided by the job ids
     * @param (jobIds: Array<Long>): The job ids for which the booked users are being queried
     * @return (bookedUsers: Array<AddContactDetail>): An array of booked users that exist for the given jobs
     */
    fun getBookedUsersForChat(jobIds: Array<Long>) : Array<AddContactDetail> {
        val jobIdList = jobIds.joinToString(",")

        val urlAttributes = "booked-users-for-chat.json?sid=$sessionId&jids=$jobIdList"

        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        var bookedUsers = mutableListOf<AddContactDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                bookedUsers.add(AddContactDetail(it))
            }
        }

        return bookedUsers.toTypedArray()
    }

    /**
     * Create a new chat room for a booking and the given contacts
     * @param (jobIds: Array<Long>, name: String, members: Array<AddContactDetails>): The job ids for binding the chatroom to a booking
     *        chatroom name and members to whom the group chat is to be created
     * @return (none)
     */
    fun createBookingChatRoom(jobIds: Array<Long>, name: String, members: Array<AddContactDetail>) {
        // Get member user ids from the array of contacts
        val memberUserIds = members.map {
            // Only user ids are sent as members, not whole contact objects.
            it.contactUserId
        }

        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "chatRoomName" to name,
            "jobIds" to jobIds, "memberUserIds" to memberUserIds)

        ds.getRequestData("chat-rooms-for-booking.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Update an existing chat room with new name or new members
     * @param (roomId: Long, name: String, members: Array<AddContactDetail>): The chat room id for which the update is to be done,
     *        new name and members for the given group
     * @return (none)
     */
    fun updateBookingChatRoom(roomId: Long, name: String, members: Array<AddContactDetail>) {
        // Get member user ids from the array of contacts
        val memberUserIds = members.map {
            it.contactUserId
        }

        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "chatRoomId" to roomId,
            "chatRoomName" to name, "memberUserIds" to memberUserIds)

        ds.getRequestData("chat-rooms-for-booking.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Delete a given chat room specified by the id
     * @param (roomId: Long): The chat room id that is to be deleted
     * @return (none)
     */
    fun deleteChatRoom(roomId: Long) {
        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "roomId" to roomId)
        ds.getRequestData("chat-rooms.json", false, requestType = DataService.RequestType.DELETE, params = requestBody)
    }

    /**
     * Get a list of countries supported by the app
     * @param none
     * @return (countryDetails: Array<AppCountryDetail>): Array of app country objects
     */
    fun getAppCountries() : Array<AppCountryDetail> {
        // Get the countries list
        val jsonArrayResponse = ds.getRequestData("app-countries.json", true, requestType = DataService.RequestType.GET, params = null)
        val jsonResponse = JSONArray(jsonArrayResponse)

        // Iterate through each of the countries and add it to the list
        var countryDetails = mutableListOf<AppCountryDetail>()
        for (i in 0..jsonResponse.length()-1) {
            jsonResponse.getJSONObject(i).let {
                countryDetails.add(AppCountryDetail(it))
            }
        }

        return countryDetails.toTypedArray()
    }

    /**
     * Set an entire month as available
     * @param (month: Date): The first day of the month for which available dates is set
     * @return (none)
     */
    fun setMonthAvailable(month: Date) {
        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "monthAvailable" to month.backendDateString())
        ds.getRequestData("user-month-available.json", false, requestType = DataService.RequestType.POST, params = requestBody)
    }

    /**
     * Get the details of a given group for the logged in user
     * @param (forGroupId: Long): The given group id for which the details are required
     * @return (groupDetail: GroupDetail) The given group detail object specified by the id
     */
    fun getGroupDetails(forGroupId: Long) : GroupDetail {
        // Get details of the given group detail from server
        val urlAttributes = "group-detail.json?sid=$sessionId&gid=$forGroupId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Only one value for parsing
        val jsonResponse = JSONArray(jsonArrayResponse)
        // Only the first group in the array is used, so an empty response throws.
        val groupDetail = jsonResponse.getJSONObject(0).let {
            GroupDetail(it)
        }

        return groupDetail
    }

    /**
     * Get a boolean value indicating whether the group message warning has been shown to the logged in user
     * @param none
     * @return (groupMessageWarningShown: Boolean): A boolean that is true if the warning has been shown
     */
    fun getGroupMessageWarningShown() : Boolean {
        val urlAttributes = "group-message-warning.json?sid=$sessionId"
        val jsonArrayResponse = ds.getRequestData(urlAttributes, true, requestType = DataService.RequestType.GET, params = null)

        // Only one value for parsing
        val jsonResponse = JSONObject(jsonArrayResponse)
        // getBoolean throws if the flag is absent, instead of treating it as false.
        val groupMessageWarningShown = jsonResponse.getBoolean("group_message_warning_shown")

        return groupMessageWarningShown
    }

    /**
     * Update the backend to indicate that user has been shown the group message warning
     * @param none
     * @return none
     */
    fun setGroupMessageWarningShown() {
        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId)
        ds.getRequestData("group-message-warning.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Set the notification as read on the API end
     * @param (forNotificationId: Long): Id of the notification for which the mark as read is to be performed
     * @return (none)
     */
    fun setNotifcationRead(forNotificationId: Long) {
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "notificationId" to forNotificationId)
        ds.getRequestData("notification-read.json", false, requestType = DataService.RequestType.PUT, params = requestBody)
    }

    /**
     * Delete the logged in user account from the backend
     * @param none
     * @return none
     */
    fun deleteUserAccount() {
        // Request body parameters
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId)
        // The local session is not cleared here, so logout must still be called afterwards.
        ds.getRequestData("user-delete-account.json", false, requestType = DataService.RequestType.DELETE, params = requestBody)
    }


    /**
     * Get a web link for a job
     * @param (forJobId: Long): The job id for which the link is required
     * @return webLink: String?: An optional string value indicating the link
     *
     */
    fun getWebLink(forJobId: Long) : String? {
        val requestBody = mutableMapOf<String, Any?>("sessionId" to sessionId, "jobId" to forJobId)
        val jsonArrayResponse = ds.getRequestData("job-web-link.json", true, requestType = DataService.RequestType.POST, params = requestBody)

        val jsonResponse = JSONObject(jsonArrayResponse)
        // A null link means the server produced no link for this job.
        val webLink = jsonResponse.getNullableString("job_web_link")
        return webLink
    }
}
