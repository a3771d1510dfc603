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

class Request(val method: String, val query: Map<String, String>, val body: JSONObject) {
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
    val fullname get() = "$firstName $lastName".trim()
}

class Session(val id: String, val phone: String, var userId: Long?)

open class BackendServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = Random()
    private val routes = HashMap<String, (Request) -> Any>()

    val pins = HashMap<String, Int>()
    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Session>()
    /** "METHOD resource" of every request served, in order. */
    val requests = mutableListOf<String>()
    private var nextId = 1L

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
            val user = User(nextId++, session.phone)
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
        server.createContext("/") { exchange -> handle(exchange) }
    }

    /** Adds or replaces the handler of "METHOD resource". */
    fun route(key: String, handler: (Request) -> Any) {
        routes[key] = handler
    }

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

    fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    /** UTC timestamp in the backend's form, six fraction digits kept at zero. */
    fun utcTimestamp(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000000").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var text: String
        try {
            val path = exchange.requestURI.rawPath.trimStart('/')
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
            requests.add("${exchange.requestMethod} $path")
            val handler = routes["${exchange.requestMethod} $path"] ?: throw ApiError(404, "Unknown resource $path.")
            text = handler(Request(exchange.requestMethod, query, body)).toString()
        } catch (e: ApiError) {
            status = e.status
            text = e.message ?: ""
        } catch (e: Exception) {
            status = 500
            text = "Server error: ${e.message}"
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
