package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableColleagues

class ColleagueExperienceComparator<T> : Comparator<T> {

    /**
     * Arguments are swapped (y before o), so colleagues sort by descending years of experience;
     * any T that is not ColleagueDetail throws ClassCastException.
     */
    override fun compare(o: T, y: T): Int {
        return compareValues((y as AvailableColleagues.ColleagueDetail).yearsOfExperience,
            (o as AvailableColleagues.ColleagueDetail).yearsOfExperience)
    }
}
