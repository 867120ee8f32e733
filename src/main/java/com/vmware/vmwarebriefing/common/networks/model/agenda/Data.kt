package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

/**
 * The three flags repeat per-briefing ones in BriefingData.
 */
data class Data(
    @SerializedName("briefcaseEnabled")
    val briefcaseEnabled: Boolean?,
    @SerializedName("briefingData")
    val briefingData: List<BriefingData>?,
    @SerializedName("feedbackEnabled")
    val feedbackEnabled: Boolean?,
    @SerializedName("nfcEnabled")
    val nfcEnabled: Boolean?
)
