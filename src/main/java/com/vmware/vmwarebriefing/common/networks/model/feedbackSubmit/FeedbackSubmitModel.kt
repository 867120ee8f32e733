/*
 * Gson reads a reply's message and status flag into this holder; missing keys stay null.
 */
package com.vmware.vmwarebriefing.common.networks.model.feedbackSubmit

import com.google.gson.annotations.SerializedName

data class FeedbackSubmitModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
