/*
 * Row model for a date-grouped calendar list. The one-argument constructor builds a header row.
 * The full constructor builds a colleague row under that date. Both fill `groupHeader` with the
 * date formatted as day, short month and year, then upper-cased. Equality and hashing use only
 * that header text and the colleague id.
 */
package dorbevik.com.available

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CalendarTableModel {
    var availableDate : Date
        private set

    var groupHeader : String
    private set

    /**
     * A value of -1 marks header rows, so all headers for the same day compare equal.
     */
    var colleagueUserId : Long = -1
        private set

    var fullname : String = ""
        private set

    var location : String? = null
        private set


    var cellType : CalendarTableCellType = CalendarTableCellType.header
        private set

    var userRating : Int? = null
        private set

   /**
    * The formatter uses US locale, so month abbreviations are English on every device.
    */
   private val sdf: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)

    constructor(availableDate : Date){
        this.availableDate = availableDate
        this.groupHeader = sdf.format(availableDate).toUpperCase()
    }

    constructor(availableDate : Date, colleagueUserId: Long, fullname : String, location : String?, userRating: Int?){
        this.availableDate = availableDate

        this.groupHeader = sdf.format(availableDate).toUpperCase()

        this.colleagueUserId = colleagueUserId
        this.fullname = fullname
        this.location = location

        this.cellType = CalendarTableCellType.colleague
        this.userRating  = userRating
    }

    override fun hashCode(): Int {
        // The Long id is truncated to Int. Equal rows still hash alike, because equals compares
        // the same two fields.
        return this.groupHeader.hashCode() + colleagueUserId.toInt()
    }

    override fun equals(other: Any?): Boolean {
        var result = false
        if (other != null && other is CalendarTableModel){
            // Time of day, name, location and rating are ignored here, so any two moments on the
            // same calendar day match.
            if (other.groupHeader == this.groupHeader && other.colleagueUserId == this.colleagueUserId){
                result = true
            }
        }

        return result
    }

}
