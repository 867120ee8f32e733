package com.vmware.vmwarebriefing.Interface

import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee

/**
 * Tells the share screen when the attendee selection changes: null when nobody is selected.
 */
interface SharedContentInterface {
    fun isAttendeeSelected(selected: Boolean, selectedAttendees: ArrayList<ExternalAttendee>?)
}
