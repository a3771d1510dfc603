/*
 * Marks a table row as a date header or a colleague entry.
 */
package dorbevik.com.available

enum class CalendarTableCellType {
    header,
    colleague
}
