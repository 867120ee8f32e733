/*
 * Callback telling an implementer whether an agenda item's feedback was updated.
 */
package com.vmware.vmwarebriefing.agenda

import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem

interface AgendaHelper {

    fun updateFeedbackShared(isUpdated: Boolean, agendaItem: AgendaItem?)

}
