/*
 * Holds one agenda entry as Gson parses it from JSON, mapping snake_case keys such as
 * agenda_start_time onto properties; every mapped property is nullable, so a missing key leaves
 * null.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

data class AgendaItem(
    @SerializedName("agenda_date")
    val agendaDate: String?,
    @SerializedName("agenda_end_time")
    val agendaEndTime: String?,
    @SerializedName("agenda_id")
    val agendaId: String?,
    @SerializedName("agenda_start_time")
    val agendaStartTime: String?,
    @SerializedName("agenda_title")
    val agendaTitle: String?,
    @SerializedName("agenda_type")
    val agendaType: String?,
    @SerializedName("contacts")
    var contacts: List<Contact>?,
    @SerializedName("feedbackGiven")
    var feedbackGiven: Boolean?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("notes")
    val notes: String?,
    @SerializedName("room_id")
    val roomId: String?,
    @SerializedName("room_name")
    val roomName: String?,
    @SerializedName("showFeedback")
    val showFeedback: Boolean?,
    @SerializedName("topic")
    val topic: Topic?,
    var header: String?,
    var feedbackShared: Boolean = false

)
