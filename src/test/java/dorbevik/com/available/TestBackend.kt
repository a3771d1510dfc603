package dorbevik.com.available

import backend.BackendServer

/**
 * One backend stand-in on a free loopback port for the whole test run; the app's DataService reads
 * the "available.hostUrl" setting once, so the port must not change between tests.
 */
object TestBackend {
    val server: BackendServer = BackendServer(0).start().also { System.setProperty("available.hostUrl", it.url) }

    private var nextPhone = 15550000000L

    /** A phone number no other test has used. */
    fun newPhone(): String = (nextPhone++).toString()
}
