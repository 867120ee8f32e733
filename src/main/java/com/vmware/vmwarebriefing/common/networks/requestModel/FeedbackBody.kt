/*
 * Holds one feedback submission tied to a briefing, agenda item or speaker. Gson writes each
 * property under its annotated JSON key, and the question list nests RequestFeedbackQuestion
 * entries.
 */
package com.vmware.vmwarebriefing.common.networks.requestModel

import com.google.gson.annotations.SerializedName

/**
 * The property requestFeedbackQuestion is sent under the key "feedbackQuestion", and every field
 * is nullable.
 */
data class FeedbackBody(
    @SerializedName("agendaId")
    var agendaId: String?,
    @SerializedName("anonymousFeedbackGiven")
    var anonymousFeedbackGiven: Boolean?,
    @SerializedName("attendeeEmail")
    var attendeeEmail: String?,
    @SerializedName("attendeeId")
    var attendeeId: String?,
    @SerializedName("briefingId")
    var briefingId: String?,
    @SerializedName("feedbackGiven")
    var feedbackGiven: Boolean?,
    @SerializedName("feedbackQuestion")
    var requestFeedbackQuestion: ArrayList<RequestFeedbackQuestion>?,
    @SerializedName("section")
    var section: String?,
    @SerializedName("showFeedback")
    var showFeedback: Boolean?,
    @SerializedName("speakerId")
    var speakerId: String?
)
