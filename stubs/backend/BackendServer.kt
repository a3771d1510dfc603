// Stand-in for the app's REST backend, which can't be had here: a small in-memory HTTP server on loopback
// (JDK com.sun.net.httpserver) serving the endpoints the app calls, with real logic over stored data.
// It prints each login pin to its console in place of the SMS.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Answered as the HTTP status with the message as body; the app shows the message. */
class ApiError(val status: Int, message: String) : Exception(message)

class Request(val query: Map<String, String>, val body: JSONObject) {
    /** A query value, or a body field when the request has a body. */
    fun param(name: String): String? = query[name] ?: if (body.has(name) && !body.isNull(name)) body.get(name).toString() else null
    fun required(name: String): String = param(name) ?: throw ApiError(400, "Missing parameter $name.")
    fun long(name: String): Long = required(name).toLongOrNull() ?: throw ApiError(400, "Invalid parameter $name.")
}

class User(val id: Long, val phone: String) {
    var firstName = ""
    var lastName = ""
    var email = ""
    var location: String? = null
    var yearsOfExperience: String? = null
    var bio: String? = null
    var resume = ""
    var occupationHashtags = listOf<String>()
    var skillsetsHashtags = listOf<String>()
    var lastLogin = Date()
    var inBossMode = false
    var shareCalendar = false
    /** The phone book last uploaded (user-phone-contacts.json): the app's phoneContact objects. */
    var phoneBook = listOf<JSONObject>()
    /** Whether the warning before messaging a large group has been shown (chat area). */
    var groupMessageWarningShown = false
    val fullname get() = "$firstName $lastName".trim()
}

class Session(val id: String, val phone: String, var userId: Long?)

class Membership(var isAdmin: Boolean = false) {
    var isBanned = false
    var hideAvailability = false
    var muteChatNotifications = false
}

class Group(val id: Long, val ownerId: Long) {
    var name = ""
    var description = ""
    var typeId = 1
    var hashtags = listOf<String>()
    var websiteUrl: String? = null
    var accessCode: String? = null
    var picture: String? = null
    val members = LinkedHashMap<Long, Membership>()
    val joinRequests = LinkedHashSet<Long>()
}

class Job(val id: Long, val ownerId: Long) {
    var name = ""
    var occupation = ""
    var description = ""
    var dates = listOf<String>()
    var rate = ""
    var time: String? = null
    var location: String? = null
    var picture: String? = null
    var isClosed = false
    var isArchived = false
    /** A job made by booking colleagues directly rather than posted on the jobs board. */
    var isBookingJob = false
    var visibleToCircle = true
    var visibleToGroups = listOf<Long>()
    var postedAt = Date()
    var updatedAt = Date()
    val sharedBy = LinkedHashMap<Long, Date>()
    val tagged = LinkedHashMap<Long, Long>() // tagged user -> who tagged
    val taggedAt = LinkedHashMap<Long, Date>() // tagged user -> when
    val applied = LinkedHashMap<Long, Date>()
}

class Booking(val id: Long, val jobId: Long, val userId: Long, var date: String) {
    var statusId = 1 // 1 pending, 2 accepted, 3 rejected
    var notes: String? = null
    var workerRating: Int? = null
    var ownerRating: Int? = null
    var isDeleted = false
}

class ChatRoom(val id: Long, val ownerId: Long, val typeId: Int) {
    var name: String? = null
    val memberIds = LinkedHashSet<Long>()
    var jobIds = listOf<Long>()
    var groupId: Long? = null
    val lastRead = HashMap<Long, Long>() // user -> last message id read
}

class ChatMessage(val id: Long, val roomId: Long, val authorId: Long, val text: String, val at: Date = Date())

open class BackendServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = Random()
    private val routes = HashMap<String, (Request) -> Any>()

    val pins = HashMap<String, Int>()
    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Session>()
    val friends = HashMap<Long, MutableSet<Long>>()
    /** Friend requests, requester to the set of users asked. */
    val friendRequests = HashMap<Long, MutableSet<Long>>()
    val userPictures = HashMap<Long, String>()
    val availableDates = HashMap<Long, MutableSet<String>>()
    val groups = LinkedHashMap<Long, Group>()
    val jobs = LinkedHashMap<Long, Job>()
    val bookings = LinkedHashMap<Long, Booking>()
    val chatRooms = LinkedHashMap<Long, ChatRoom>()
    val chatMessages = mutableListOf<ChatMessage>()
    /** What only the chat area keeps (ChatRoutes.kt). */
    val chat = ChatState()
    /** "METHOD resource" of every request served, in order. */
    val requests = mutableListOf<String>()
    private var nextId = 1L

    /** One sequence for every kind of stored thing, so ids never collide. */
    fun newId(): Long = synchronized(this) { nextId++ }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        route("POST user-login.json") { r ->
            val phone = r.required("phno")
            if (phone.isEmpty() || !phone.all { it.isDigit() }) throw ApiError(400, "Please enter a valid phone number.")
            val pin = 1000 + random.nextInt(9000)
            pins[phone] = pin
            println("[backend] login pin for +$phone: $pin")
            JSONObject()
        }
        route("GET user-login.json") { r ->
            val phone = r.required("phno")
            if (pins[phone] == null || pins[phone] != r.required("otp").toIntOrNull()) {
                return@route JSONObject().put("login_success", false).put("is_new_user", false)
                    .put("message", "The login pin is not correct. Please check the pin or request a new one.")
            }
            pins.remove(phone)
            val user = users.values.firstOrNull { it.phone == phone }
            val session = Session(newSessionId(), phone, user?.id)
            sessions[session.id] = session
            loginStatus(session)
        }
        route("GET user-relogin.json") { r ->
            val session = sessions[r.required("sid")]
                ?: return@route JSONObject().put("login_success", false).put("is_new_user", false)
                    .put("message", "Your session has expired. Please log in again.")
            loginStatus(session)
        }
        route("POST user-detail.json") { r ->
            val session = session(r)
            if (session.userId != null) throw ApiError(400, "This phone number is already registered.")
            val user = User(newId(), session.phone)
            updateUser(user, r)
            users[user.id] = user
            session.userId = user.id
            JSONObject().put("user_id", user.id).put("user_fullname", user.fullname)
        }
        route("GET user-settings.json") { r ->
            val user = user(r)
            JSONArray().put(JSONObject().put("in_boss_mode", user.inBossMode).put("share_calendar", user.shareCalendar)
                .put("calendar_link", if (user.shareCalendar) "${url}calendar.json?uid=${user.id}" else null))
        }
        route("PUT user-settings.json") { r ->
            val user = user(r)
            user.inBossMode = r.required("inBossMode").toBoolean()
            user.shareCalendar = r.required("shareCalendar").toBoolean()
            JSONObject()
        }
        installProfileRoutes()
        installBookingsRoutes()
        installJobsRoutes()
        installContactsRoutes()
        installGroupsRoutes()
        installChatRoutes()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    /** Adds or replaces the handler of "METHOD resource". */
    fun route(key: String, handler: (Request) -> Any) {
        routes[key] = handler
    }

    fun longs(array: JSONArray): List<Long> = (0 until array.length()).map { array.getLong(it) }

    fun start(): BackendServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun session(r: Request): Session =
        sessions[r.param("sid") ?: r.param("sessionId") ?: ""] ?: throw ApiError(401, "Your session has expired. Please log in again.")

    /** The registered user of the request's session. */
    fun user(r: Request): User =
        session(r).userId?.let { users[it] } ?: throw ApiError(401, "Please complete your profile first.")

    private fun newSessionId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    private fun loginStatus(session: Session): JSONObject {
        val user = session.userId?.let { users[it] }
        user?.lastLogin = Date()
        return JSONObject().put("login_success", true).put("is_new_user", user == null).put("session_id", session.id)
            .put("user_fullname", user?.fullname).put("user_id", user?.id)
    }

    fun updateUser(user: User, r: Request) {
        user.firstName = r.required("firstname").trim()
        user.lastName = r.required("lastname").trim()
        user.email = r.required("email").trim()
        if (user.firstName.isEmpty() || user.lastName.isEmpty()) throw ApiError(400, "Please enter your first and last name.")
        user.location = r.param("location")
        user.yearsOfExperience = r.param("yearsOfExperience")
        user.bio = r.param("bio")
        user.resume = r.param("resume") ?: ""
        r.body.optJSONArray("occupationHashtags")?.let { user.occupationHashtags = strings(it) }
        r.body.optJSONArray("skillsetsHashtags")?.let { user.skillsetsHashtags = strings(it) }
    }

    fun friendsOf(userId: Long): MutableSet<Long> = friends.getOrPut(userId) { LinkedHashSet() }

    fun makeFriends(a: Long, b: Long) {
        friendsOf(a).add(b)
        friendsOf(b).add(a)
        friendRequests[a]?.remove(b)
        friendRequests[b]?.remove(a)
    }

    /** The user base fields every user object of the API carries. */
    fun userJson(user: User): JSONObject = JSONObject().put("first_name", user.firstName).put("last_name", user.lastName)
        .put("phone_no", user.phone).put("email", user.email).put("user_location", user.location)
        .put("years_of_experience", user.yearsOfExperience).put("bio", user.bio).put("resume", user.resume)
        .put("last_login", utcTimestamp(user.lastLogin)).put("no_of_friends", friendsOf(user.id).size)
        .put("occupation_hashtags", JSONArray(user.occupationHashtags)).put("skillsets_hashtags", JSONArray(user.skillsetsHashtags))
        .put("job_history_count", jobHistory(user.id).length())
        .put("user_rating", userRating(user.id))

    /** Thumbs up less thumbs down that the user got as a worker, one per job (a job's rating is on each of its days). */
    fun userRating(userId: Long): Int =
        bookings.values.filter { it.userId == userId && it.workerRating != null }.distinctBy { it.jobId }.sumOf { it.workerRating!! }

    /** A user as seen by the viewer: the user base plus the contact fields. */
    fun contactJson(user: User, viewerId: Long): JSONObject = userJson(user).put("contact_user_id", user.id)
        .put("is_add_requested", friendRequests[viewerId]?.contains(user.id) == true)
        .put("mutual_friends", friendsOf(user.id).intersect(friendsOf(viewerId)).size)

    /** Initials for a user without a picture. */
    fun initials(user: User): String = "${user.firstName.take(1)}${user.lastName.take(1)}".uppercase()

    /** The job base fields every job object of the API carries. */
    fun jobJson(job: Job): JSONObject = JSONObject().put("job_id", job.id).put("job_name", job.name)
        .put("job_occupation", job.occupation).put("job_description", job.description).put("job_dates", JSONArray(job.dates))
        .put("job_time", job.time).put("job_location", job.location).put("rate", job.rate).put("is_closed", job.isClosed)
        .put("job_owner_id", job.ownerId).put("job_owner_fullname", users[job.ownerId]?.fullname ?: "")
        .put("is_picture_present", job.picture != null)

    fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    /** UTC timestamp in the backend's form, a six-digit microsecond fraction (to the millisecond). */
    fun utcTimestamp(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var bytes: ByteArray
        try {
            val path = exchange.requestURI.rawPath.trimStart('/')
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
            requests.add("${exchange.requestMethod} $path")
            val handler = routes["${exchange.requestMethod} $path"] ?: throw ApiError(404, "Unknown resource $path.")
            // A handler answers JSON, or the bytes of a PNG image
            val answer = handler(Request(query, body))
            bytes = if (answer is ByteArray) answer else answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", if (answer is ByteArray) "image/png" else "application/json")
        } catch (e: ApiError) {
            status = e.status
            bytes = (e.message ?: "").toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            status = 500
            bytes = "Server error: ${e.message}".toByteArray(Charsets.UTF_8)
        }
        if (status != 200) exchange.responseHeaders.add("Content-Type", "text/plain")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
