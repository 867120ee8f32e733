package com.vmware.vmwarebriefing.dashboard

import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.utils.MiscUtils

/**
 * Orders AgendaItem by agendaStartTime parsed as "HH:mm:ss". Only the time of day counts, so items
 * from different days interleave by clock time.
 */
class AgendaItemComparator : Comparator<AgendaItem> {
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
    override fun compare(result1: AgendaItem, result2: AgendaItem): Int {
        // An item with a null start time sorts after every timed one. Two such items compare
        // equal.
        if (result2.agendaStartTime == null || result1.agendaStartTime == null) {
            return (result1.agendaStartTime == null).compareTo(result2.agendaStartTime == null)
        }
        // The time is parsed alone, with no date part. For example, "09:15:00" sorts before
        // "13:00:00". The left parse result is force-unwrapped.
        return MiscUtils.getFormattedDateTimeObject(result1.agendaStartTime!!, "HH:mm:ss")!!
                .compareTo(MiscUtils.getFormattedDateTimeObject(result2.agendaStartTime!!, "HH:mm:ss"))
    }
}
