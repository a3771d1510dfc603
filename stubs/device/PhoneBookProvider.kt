// Stand-in for the device's phone book: a content provider for the "com.android.contacts" authority that answers the
// ContactsContract queries the app makes (contacts, structured names, phone numbers, e-mail addresses) from a list of
// entries, filled from a small file by the start or directly by tests.
package device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import java.io.File

class PhoneBookEntry(val givenName: String, val familyName: String, val phone: String, val email: String?)

class PhoneBookProvider : ContentProvider() {

    companion object {
        val entries = mutableListOf<PhoneBookEntry>()

        /** Reads lines of "Given Family; phone number; e-mail" (the e-mail may be left out); # starts a comment. */
        fun load(file: File) {
            entries.clear()
            file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val parts = line.split(";").map { it.trim() }
                val name = parts[0].split(" ", limit = 2)
                entries.add(PhoneBookEntry(name[0], name.getOrElse(1) { "" }, parts[1], parts.getOrNull(2)?.ifEmpty { null }))
            }
        }
    }

    override fun onCreate(): Boolean = true

    /**
     * Selection, its arguments and sort order are ignored here, so every entry comes back in list
     * order, unlike the Android contacts provider, which filters and sorts by them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        val path = uri.path ?: ""
        // Rows of (column -> value); contact ids are the positions in the list, from 1
        val rows: List<Map<String, Any?>> = entries.mapIndexed { index, entry ->
            val id = (index + 1).toString()
            when {
                path.startsWith("/data/phones") -> mapOf(ContactsContract.Data.CONTACT_ID to id,
                    ContactsContract.CommonDataKinds.Phone.NUMBER to entry.phone)
                path.startsWith("/data/emails") -> if (entry.email == null) null else mapOf(ContactsContract.Data.CONTACT_ID to id,
                    ContactsContract.CommonDataKinds.Email.DATA to entry.email)
                path.startsWith("/data") -> mapOf(ContactsContract.Data.CONTACT_ID to id,
                    ContactsContract.Data.MIMETYPE to ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME to entry.givenName,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME to entry.familyName)
                else -> mapOf(ContactsContract.Contacts._ID to id, ContactsContract.Contacts.HAS_PHONE_NUMBER to 1)
            }
        }.filterNotNull()
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(ContactsContract.Contacts._ID)
        val cursor = MatrixCursor(columns)
        rows.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
