package com.vmware.vmwarebriefing.dashboard

import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData
import com.vmware.vmwarebriefing.utils.MiscUtils

/**
 * Orders BriefingData by scheduledDate plus startTime. A sort with this comparator puts the
 * earliest briefing first.
 */
class BriefingDataComparator : Comparator<BriefingData> {
    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     *
     *
     * In the foregoing description, the notation
     * `sgn(`<i>expression</i>`)` designates the mathematical
     * *signum* function, which is defined to return one of `-1`,
     * `0`, or `1` according to whether the value of
     * *expression* is negative, zero or positive.
     *
     *
     * The implementor must ensure that `sgn(compare(x, y)) ==
    -sgn(compare(y, x))` for all `x` and `y`.  (This
     * implies that `compare(x, y)` must throw an exception if and only
     * if `compare(y, x)` throws an exception.)<p>
     *
     *
     * The implementor must also ensure that the relation is transitive:
     * `((compare(x, y)>0) && (compare(y, z)>0))` implies
     * `compare(x, z)>0`.<p>
     *
     *
     * Finally, the implementor must ensure that `compare(x, y)==0`
     * implies that `sgn(compare(x, z))==sgn(compare(y, z))` for all
     * `z`.<p>
     *
     *
     * It is generally the case, but *not* strictly required that
     * `(compare(x, y)==0) == (x.equals(y))`.  Generally speaking,
     * any comparator that violates this condition should clearly indicate
     * this fact.  The recommended language is "Note: this comparator
     * imposes orderings that are inconsistent with equals."
     *
     * @param result1 the first object to be compared.
     * @param result2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first argument is less than, equal to, or greater than the
     * second.
     * @throws NullPointerException if an argument is null and this
     * comparator does not permit null arguments
     * @throws ClassCastException if the arguments' types prevent them from
     * being compared by this comparator.
     */
    override fun compare(result1: BriefingData?, result2: BriefingData?): Int {
        // A null item or an item with a null scheduledDate sorts after every dated one. Two such
        // entries compare equal.
        if (result2?.scheduledDate == null || result1?.scheduledDate == null) {
            return (result1?.scheduledDate == null).compareTo(result2?.scheduledDate == null)
        }
        // Both parse results and both startTime values are force-unwrapped, so a dated item with a
        // missing or unparsable time throws. For example, "2020-01-10 09:00:00" compares negative
        // against "2020-01-10 14:30:00".
        return MiscUtils.getFormattedDateTimeObject(result1.scheduledDate!! + " " + result1.startTime!!, "yyyy-MM-dd HH:mm:ss")!!
                .compareTo(MiscUtils.getFormattedDateTimeObject(result2.scheduledDate!! + " " + result2.startTime!!, "yyyy-MM-dd HH:mm:ss")!!)
    }
}
