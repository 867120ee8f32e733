/*
 * Holds one pending-feedback entry parsed by Gson from JSON, linking an attendee to a briefing, an
 * agenda item and its speaker. Each @SerializedName maps a JSON key to a property, and the
 * property name can differ from the key, as id does for "_id". Every field is nullable because
 * Gson fills fields reflectively and leaves absent keys null. Nested lists parse into
 * FeedbackQuestion and SpeakerContactDetail elements.
 */
package com.vmware.vmwarebriefing.common.networks.model.feedbackPending

import com.google.gson.annotations.SerializedName

data class Data(

    @SerializedName("agendaEndAt")
    val agendaEndAt: String?,

    @SerializedName("agendaEndTime")
    val agendaEndTime: String?,
    @SerializedName("agendaId")
    val agendaId: String?,
    @SerializedName("agendaStartAt")
    val agendaStartAt: String?,
    @SerializedName("agendaStartTime")
    val agendaStartTime: String?,
    @SerializedName("agendaTopic")
    val agendaTopic: String?,
    @SerializedName("anonymousFeedbackGiven")
    val anonymousFeedbackGiven: Boolean?,
    @SerializedName("attendeeEmail")
    val attendeeEmail: String?,
    @SerializedName("attendeeId")
    val attendeeId: String?,
    @SerializedName("briefingEndDate")
    val briefingEndDate: String?,
    @SerializedName("briefingEndTme")
    val briefingEndTme: String?,
    @SerializedName("briefingFeedbackNotificationSent")
    val briefingFeedbackNotificationSent: Boolean?,
    @SerializedName("briefingId")
    val briefingId: String?,
    @SerializedName("briefingStartDate")
    val briefingStartDate: String?,
    @SerializedName("briefingStartTime")
    val briefingStartTime: String?,
    @SerializedName("createdTime")
    val createdTime: Long?,
    @SerializedName("feedbackGiven")
    val feedbackGiven: Boolean?,
    @SerializedName("feedbackQuestion")
    val feedbackQuestion: List<FeedbackQuestion>?,
    @SerializedName("_id")
    val id: String?,
    @SerializedName("presenterCount")
    val presenterCount: Int?,
    @SerializedName("section")
    val section: String?,
    @SerializedName("serverAgendaEndDate")
    val serverAgendaEndDate: String?,
    @SerializedName("serverAgendaEndTime")
    val serverAgendaEndTime: String?,
    @SerializedName("serverAgendaStartDate")
    val serverAgendaStartDate: String?,
    @SerializedName("serverAgendaStartTime")
    val serverAgendaStartTime: String?,
    @SerializedName("serverBriefingEndDate")
    val serverBriefingEndDate: String?,
    @SerializedName("serverBriefingEndTime")
    val serverBriefingEndTime: String?,
    @SerializedName("serverBriefingStartDate")
    val serverBriefingStartDate: String?,
    @SerializedName("serverBriefingStartTime")
    val serverBriefingStartTime: String?,
    @SerializedName("showFeedback")
    val showFeedback: Boolean?,
    @SerializedName("speakerContactDetails")
    val speakerContactDetails: List<SpeakerContactDetail>?,
    @SerializedName("speakerEmail")
    val speakerEmail: String?,
    @SerializedName("speakerId")
    val speakerId: String?,
    @SerializedName("speakerName")
    val speakerName: String?,
    @SerializedName("updatedTime")
    val updatedTime: Long?,

    var header: String?


)
