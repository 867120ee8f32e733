/*
 * Holds one briefing from the agenda JSON as parsed by Gson. Each @SerializedName key maps a JSON
 * field, including snake_case keys such as end_time, to a camelCase property. Every property is
 * nullable, so a missing key simply leaves that value null.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

/**
 * pendingFeedbackCount is the only var, so it can be changed after parsing. Dates, times and the
 * time zone stay as raw strings that callers must parse themselves.
 */
data class BriefingData(
    @SerializedName("briefcaseEnabled")
    val briefcaseEnabled: Boolean?,
    @SerializedName("briefingAgenda")
    val briefingAgenda: List<BriefingAgenda>?,
    @SerializedName("briefingId")
    val briefingId: String?,
    @SerializedName("briefingLocation")
    val briefingLocation: String?,
    @SerializedName("briefingTimeZone")
    val briefingTimeZone: String?,
    @SerializedName("briefingTitle")
    val briefingTitle: String?,
    @SerializedName("customerLogo")
    val customerLogo: List<Any?>?,
    @SerializedName("end_time")
    val endTime: String?,
    @SerializedName("externalAttendees")
    val externalAttendees: List<ExternalAttendee?>?,
    @SerializedName("feedbackEnabled")
    val feedbackEnabled: Boolean?,
    @SerializedName("nfcEnabled")
    val nfcEnabled: Boolean?,
    @SerializedName("pendingFeedbackCount")
    var pendingFeedbackCount: Int?,
    @SerializedName("scheduled_date")
    val scheduledDate: String?,
    @SerializedName("scheduled_end_date")
    val scheduledEndDate: String?,
    @SerializedName("start_time")
    val startTime: String?
)
