package com.vmware.vmwarebriefing.dashboard

import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData
import com.vmware.vmwarebriefing.utils.MiscUtils

// Orders briefings by their scheduled end date and end time
class SortBriefingsComparator : Comparator<BriefingData> {
    /**
     * Joins end date and end time with one space and parses them with the "yyyy-MM-dd HH:mm:ss"
     * pattern, so together they must fit that form. Unparsable text throws.
     */
    override fun compare(result1: BriefingData, result2: BriefingData): Int {
        if (result2.scheduledEndDate != null && result2.endTime != null && result1.scheduledEndDate != null && result1.endTime != null) {
            return MiscUtils.getFormattedDateTimeObject(
                result1.scheduledEndDate!! + " " + result1.endTime!!,
                "yyyy-MM-dd HH:mm:ss"
            )!!
                .compareTo(
                    MiscUtils.getFormattedDateTimeObject(
                        result2.scheduledEndDate!! + " " + result2.endTime!!,
                        "yyyy-MM-dd HH:mm:ss"
                    )!!
                )
        }

        // A briefing without an end date or end time sorts after every briefing that has both.
        // Two such briefings compare as equal.
        return (result1.scheduledEndDate == null || result1.endTime == null)
            .compareTo(result2.scheduledEndDate == null || result2.endTime == null)
    }
}
