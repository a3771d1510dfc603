/*
 * Builds the list of phone book contacts to upload. It first loads three lookup maps keyed by
 * contact id, then walks every contact that has a phone number and joins the three maps for it.
 * getAllFullNames, getAllPhoneNumbers and getAllEmailAddresses must run before that walk, because
 * the walk only reads the maps they fill, and a contact with no name row is skipped. A null cursor
 * from any query leaves its map, or the result, empty.
 */
package dorbevik.com.available

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import dorbevik.com.available.ServerDataModels.PhoneContactDetail

/**
 * Reads the phone book: each contact with a phone number and letters in the name, with its first
 * number and an e-mail address. AddGroupMembersActivity and InviteFriendsActivity upload what it reads.
 */
class PhoneBookReader(private val contentResolver: ContentResolver) {

    /**
     * Contact id to (given name, middle plus family name); a contact with several structured name
     * rows keeps the last one read.
     */
    private val namesMap = mutableMapOf<String, Pair<String, String>>()
    /**
     * Contact id to the first phone number read for it, already normalized.
     */
    private val phoneNumbersMap = mutableMapOf<String, String>()
    /**
     * Contact id to one e-mail address; a contact without one gets null in its PhoneContactDetail.
     */
    private val emailAddressesMap = mutableMapOf<String, String>()

    fun retrieveAllUserContacts(): Array<PhoneContactDetail> {

        getAllFullNames()

        getAllPhoneNumbers()

        getAllEmailAddresses()

        val phoneContactDetailsList = mutableListOf<PhoneContactDetail>()

        val projection = arrayOf(ContactsContract.Contacts._ID)

        // The result keeps the order this query returns. The given name sort in getAllFullNames
        // only decides the order the map is filled in, not the output order.
        val cursor: Cursor? = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0",
            null,
            null
        )

        cursor?.let {

            val contactIdIndex = it.getColumnIndex(ContactsContract.Contacts._ID)

            // Only ASCII letters count, so a name such as "123", or one written only in another
            // script, is rejected below.
            val textFinder = "[a-zA-Z]".toRegex()

            while (it.moveToNext()) {

                val contactId = it.getString(contactIdIndex)

                val nameRecord = namesMap[contactId] ?: continue

                val firstName = nameRecord.first
                val lastName = nameRecord.second
                // An empty string stands for a contact with no phone row in the map, so the check
                // below rejects it.
                val phoneNumber = phoneNumbersMap[contactId] ?: ""
                val emailAddress = emailAddressesMap[contactId]

                //
                // Reject contacts without a phone number or without letters in the name
                //
                if (phoneNumber.isEmpty()
                    ||
                    textFinder.find(firstName + lastName) == null
                    ||
                    (firstName.isBlank() && lastName.isBlank())
                ) {
                    // Skipped contacts are simply left out; nothing records why.
                    continue
                }

                //
                // Collect the User Contact details
                //
                phoneContactDetailsList.add(
                    PhoneContactDetail(
                        firstName,
                        lastName,
                        phoneNumber,
                        emailAddress
                    )
                )
            }

            //
            // Close the cursor
            //
            it.close()
        }

        return phoneContactDetailsList.toTypedArray()
    }

    private fun getAllFullNames() {

        val contactIdKey = ContactsContract.Data.CONTACT_ID
        val givenNameKey = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
        val middleNameKey = ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
        val familyNameKey = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
        val mimetype = ContactsContract.Data.MIMETYPE
        val projection =
            arrayOf(contactIdKey, givenNameKey, middleNameKey, familyNameKey)
        val structuredNameMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        val selection = "$mimetype = ?"
        val selectionArgs = arrayOf(structuredNameMimeType)
        // Sorting here only orders the map filling, since later lookups go by contact id.
        val sortOrder = givenNameKey

        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        cursor?.let {

            val contactIdIndex = it.getColumnIndex(contactIdKey)
            val givenNameKeyIndex = it.getColumnIndex(givenNameKey)
            val middleNameKeyIndex = it.getColumnIndex(middleNameKey)
            val familyNameKeyIndex = it.getColumnIndex(familyNameKey)

            while (it.moveToNext()) {

                val contactId = it.getString(contactIdIndex)

                // A missing given name becomes "", so the later letter check then rests on the
                // suffix alone.
                val givenName = it.getString(givenNameKeyIndex) ?: ""

                //
                // Determine family name that should be used
                //
                var nameSuffix = ""

                val nameMiddle = it.getString(middleNameKeyIndex)
                val familyName = it.getString(familyNameKeyIndex)
                // Worked example: middle "Lee" and family "Park" give "Lee Park"; middle "Lee"
                // with no family name gives "Lee " with a trailing space; neither gives "".
                if (familyName != null) {

                    nameSuffix = familyName
                }
                if (!nameMiddle.isNullOrEmpty()) {

                    nameSuffix = "$nameMiddle $nameSuffix"
                }

                namesMap[contactId] = Pair(givenName, nameSuffix)
            }
            it.close()
        }
    }

    private fun getAllPhoneNumbers() {

        val contact_Id = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        val number = ContactsContract.CommonDataKinds.Phone.NUMBER
        val projection = arrayOf(contact_Id, number)
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        cursor?.let {

            val contactIdIndex = it.getColumnIndex(contact_Id)
            val numberIndex = it.getColumnIndex(number)

            while (it.moveToNext()) {

                val currentId = it.getString(contactIdIndex)
                val phoneNo = it.getString(numberIndex)

                // Only the first number seen per contact is kept, and this query has no sort
                // order, so "first" is whatever order the provider returns.
                if (!this.phoneNumbersMap.containsKey(currentId)) {

                    // normalizeNumber strips formatting, so "(555) 010-9999" is stored as
                    // "5550109999"; a leading "+" is kept.
                    this.phoneNumbersMap.put(
                        currentId,
                        PhoneNumberUtils.normalizeNumber(phoneNo)
                    )
                }
            }
            it.close()
        }
    }

    private fun getAllEmailAddresses() {

        val contact_Id = ContactsContract.CommonDataKinds.Email.CONTACT_ID
        val address = ContactsContract.CommonDataKinds.Email.DATA
        val projection = arrayOf(contact_Id, address)
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        cursor?.let {

            val contactIdIndex = it.getColumnIndex(contact_Id)
            val addressIndex = it.getColumnIndex(address)

            while (it.moveToNext()) {

                val currentId = it.getString(contactIdIndex)
                val emailAddress = it.getString(addressIndex)

                // Plain assignment, so with several address rows the last one read is the one
                // kept.
                this.emailAddressesMap[currentId] = emailAddress
            }
            it.close()
        }
    }
}
