/*
 * Groups a list of AgendaItem entries under one date, which Gson reads from the agendaDate and
 * agendaItems keys.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

data class BriefingAgenda(
    @SerializedName("agendaDate")
    val agendaDate: String?,
    @SerializedName("agendaItems")
    val agendaItems: List<AgendaItem>?
)
