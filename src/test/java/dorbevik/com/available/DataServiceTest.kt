/*
 * Checks DataService's response handling against a local JDK HttpServer on a free port. A 201 with
 * a body comes back as the body text, and a 404 with no body becomes an exception whose message is
 * the status text "Not Found".
 */
package dorbevik.com.available

import com.sun.net.httpserver.HttpServer
import dorbevik.com.available.Services.DataService
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class DataServiceTest {
    @Test
    fun anySuccessCodeAnswersAndAnErrorWithoutBodyGivesItsStatus() {
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = if (exchange.requestURI.path == "/created.json") Pair(201, "{\"id\":1}") else Pair(404, "")
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val setting = System.getProperty("available.hostUrl")
        System.setProperty("available.hostUrl", "http://127.0.0.1:${server.address.port}/")
        val ds = DataService()
        // The setting is put back straight after construction, before any request, so the test
        // relies on DataService having taken the host URL when built.
        if (setting == null) System.clearProperty("available.hostUrl") else System.setProperty("available.hostUrl", setting)
        try {
            assertEquals("{\"id\":1}", ds.getRequestData("created.json", true, DataService.RequestType.GET, null))
            // Keeps the thrown exception, or null if the call returns.
            val error = try { ds.getRequestData("missing.json", true, DataService.RequestType.GET, null); null } catch (e: Exception) { e }
            assertEquals("Not Found", error?.message)
        } finally {
            server.stop(0)
        }
    }
}
