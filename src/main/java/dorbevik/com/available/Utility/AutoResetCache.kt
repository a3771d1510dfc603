package dorbevik.com.available.Utility

/**
 * Holds values handed from a notification to the page it opens. Each value is read once: get
 * removes it, so a later resume of the page does not act on the same notification again.
 */
object AutoResetCache {
    private val values = HashMap<String, Any>()

    fun set(key: String, value: Any) {
        synchronized(values) { values[key] = value }
    }

    operator fun get(key: String): Any? {
        // Reading and removing in one locked step lets only one caller get a value; a missing key
        // gives null.
        return synchronized(values) { values.remove(key) }
    }
}
