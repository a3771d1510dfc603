package dorbevik.com.available

import android.content.Context
import backend.BackendServer
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.robolectric.RuntimeEnvironment

/**
 * One backend stand-in on a free loopback port for the whole test run; the app's DataService reads
 * the "available.hostUrl" setting once, so the port must not change between tests.
 */
object TestBackend {
    /**
     * The property is set as soon as the server starts, before any test can reach the data model.
     */
    val server: BackendServer = BackendServer(0).start().also { System.setProperty("available.hostUrl", it.url) }

    /**
     * Each call takes the next number, and the object lives for the whole run, so no two tests
     * share a phone.
     */
    private var nextPhone = 15550000000L

    /** A phone number no other test has used. */
    fun newPhone(): String = (nextPhone++).toString()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Logs in through the app's data model with the pin the stand-in made for the phone. */
    fun logIn(phone: String) {
        server
        AvailableDataModel.logout(context)
        AvailableDataModel.sendLoginPin(phone)
        AvailableDataModel.doLogin(phone, server.pins[phone]!!, context)
    }

    /** Registers a new user through the app's data model and leaves them logged in; returns the phone. */
    fun signUp(firstName: String, lastName: String = "Tester"): String {
        val phone = newPhone()
        logIn(phone)
        AvailableDataModel.createNewUser(firstName, lastName, phone, "${firstName.lowercase()}@example.com", "Leeds", "2", "",
            "", listOf("#nurse"), listOf("#firstaid"))
        logIn(phone)
        return phone
    }
}
