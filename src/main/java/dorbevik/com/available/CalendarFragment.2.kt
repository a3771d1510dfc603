package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableColleagues

/**
 * Flattens per-date groups into one list: each date gives a header row followed by its colleague
 * rows, in ascending date order.
 */
fun availableColleaguesToTableModel(availableColleagues: Array<AvailableColleagues>):MutableList<CalendarTableModel> {

    var colleaguesTableModel = mutableListOf<CalendarTableModel>()

    if (availableColleagues.size > 1) {
        // Sorts the caller's array in place, so the caller sees the reordered array too.
        availableColleagues.sortBy {it.availableDate}
    }


    for (availableColleague in availableColleagues) {

        //add headers
        colleaguesTableModel.add(CalendarTableModel(availableColleague.availableDate))


        //add available colleagues
        for (colleague in  availableColleague.colleaguesList) {
            val colleagueTableModel = CalendarTableModel(availableColleague.availableDate,
                colleague.colleagueUserId,
                colleague.fullname,
                colleague.location,
                colleague.userRating)


            colleaguesTableModel.add(colleagueTableModel)
        }
    }

    return colleaguesTableModel
}
