/*
 * Holds one entry of the data list in BriefingUserDetailsModel. Gson maps each JSON key, whether
 * snake_case or camelCase, onto its Kotlin property through @SerializedName.
 */
package com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails

import com.google.gson.annotations.SerializedName

/**
 * Dates and times are kept as unparsed strings, and nothing here combines them with timezoneCode.
 */
data class Data(
    @SerializedName("briefcaseEnabled")
    val briefcaseEnabled: Boolean?,
    @SerializedName("briefing_center_id")
    val briefingCenterId: String?,
    @SerializedName("end_time")
    val endTime: String?,
    @SerializedName("feedbackEnabled")
    val feedbackEnabled: Boolean?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("nfcEnabled")
    val nfcEnabled: Boolean?,
    @SerializedName("scheduled_date")
    val scheduledDate: String?,
    @SerializedName("scheduled_end_date")
    val scheduledEndDate: String?,
    @SerializedName("start_time")
    val startTime: String?,
    @SerializedName("timezone_code")
    val timezoneCode: String?
)
