package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableColleagues

class ColleagueExperienceComparator<T> : Comparator<T> {

    /**
     * Arguments are swapped (second before first), so colleagues sort by descending years of experience;
     * any T that is not ColleagueDetail throws ClassCastException.
     */
    override fun compare(first: T, second: T): Int {
        return compareValues((second as AvailableColleagues.ColleagueDetail).yearsOfExperience,
            (first as AvailableColleagues.ColleagueDetail).yearsOfExperience)
    }
}
