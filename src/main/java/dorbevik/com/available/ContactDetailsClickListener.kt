/*
 * Handles a tap on a colleague row by starting GetContactDetailsTask for that row's colleague user
 * id.
 */
package dorbevik.com.available

import android.view.View

internal class ContactDetailsClickListener(
    private val holder: CalendarFragment.ColleaguesTableAdapter.TableModelViewHolder,
    private val calendarTableModel: CalendarTableModel
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Sets skipRefresh on the fragment before the task starts.
        holder.adapter.fragment.skipRefresh = true

        holder.adapter.fragment.GetContactDetailsTask().execute(calendarTableModel.colleagueUserId)
    }
}
