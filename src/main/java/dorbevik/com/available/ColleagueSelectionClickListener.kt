package dorbevik.com.available

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class ColleagueSelectionClickListener(
    private val holder: CalendarFragment.ColleaguesTableAdapter.TableModelViewHolder,
    private val calendarTableModel: CalendarTableModel
) : View.OnClickListener {

    override fun onClick(view: View) {
        val fragment = holder.adapter.fragment

        var deselected = false
        // A second tap on a selected entry only removes this one instance of the colleague.
        if (fragment.selectedColleagues.contains(calendarTableModel)) {
            deselected = true
            fragment.selectedColleagues.remove(calendarTableModel)
        }

        // if this user hasnt been deselected then make sure all instances
        // of them are selected
        if (!deselected) {
            // Selection pulls in every entry with the same user id that is not selected yet, so a
            // colleague shown on several rows is selected on all of them, each once.
            fragment.selectedColleagues.addAll(fragment.availableColleagues.filter {
                it.colleagueUserId == calendarTableModel.colleagueUserId && !fragment.selectedColleagues.contains(it)
            })
        }

        val recyclerViewColleagues =
            fragment.requireView().findViewById<RecyclerView>(R.id.mainRecyclerView)
        // The whole list is refreshed because the selection may change rows other than the one
        // tapped.
        recyclerViewColleagues.adapter?.notifyDataSetChanged()

        fragment.refreshBookBtnState()
    }
}
