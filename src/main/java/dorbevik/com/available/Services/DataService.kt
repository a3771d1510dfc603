package dorbevik.com.available.Services

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Scanner

import org.json.JSONObject

class DataService {
    private val AUTH_TOKEN = "YOUR_AUTH_TOKEN"
    // The system property "available.hostUrl" points the app at another server.
    private val hostUrl = System.getProperty("available.hostUrl", "https://api.example/")

    enum class RequestType {
        GET,
        POST,
        PUT,
        DELETE
    }

    @Throws(Exception::class)
    fun getRequestData(resource: String, parseJson: Boolean, requestType: RequestType, params: Map<String, Any?>?): String? {

        val url = URL(this.hostUrl + resource)
        var urlJson: JSONObject
        // The cast holds only for http and https URLs; the https host keeps the cast valid for
        // every resource.
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.connectTimeout = 60000
        urlConnection.readTimeout = 60000
        urlConnection.requestMethod = requestType.name
        urlConnection.setRequestProperty("Authorization-Token", AUTH_TOKEN)

        // The body has to be written before connect() and responseCode are read, since writing
        // starts the request; null sends no body or content headers at all. Writing is inside the
        // try, so its failures are handled and the connection released like the others.
        try {
            if (params != null) {
                urlJson = JSONObject(params)
                urlConnection.doOutput = true
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val os = urlConnection.outputStream
                os.write(urlJson.toString().toByteArray(Charset.forName("UTF-8")))
                os.close()
            }

            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // success
            if (statusCode in 200..299) {
                // A 2xx reply with parseJson false returns null even if it carries a body, so
                // callers that only need success pass false.
                return if (parseJson) {
                    this.getResponseText(urlConnection.inputStream)
                } else {
                    null
                }
            } else if (statusCode == 403) {
                throw Exception("Please upgrade to the latest version of the app.")
            } else {
                // Any status other than 2xx or 403 ends up here and throws the server's error text,
                // or the status message when the reply has no body.
                val err = this.getResponseText(urlConnection.errorStream).ifEmpty { urlConnection.responseMessage ?: "" }
                // remove any quotes as a cheap solution to deal with json.
                throw Exception(err.replace("\"", ""))
            }
        } catch (ex: UnknownHostException) {
            // no internet connection
            throw InternetException("The internet connection appears to be offline.")
        } finally {
            // Runs on every path, including the throws above, so the connection is always
            // released.
            urlConnection.disconnect()
        }
    }

    private fun getResponseText(stream: InputStream?): String {
        // The "\A" delimiter matches only at input start, so next() returns the whole stream as
        // one token; a missing or empty stream gives "".
        val scanner = Scanner(BufferedInputStream(stream ?: return "")).useDelimiter("\\A")
        return if (scanner.hasNext()) scanner.next() else ""
    }
}
