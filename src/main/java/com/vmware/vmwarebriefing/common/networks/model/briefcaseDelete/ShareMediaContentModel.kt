package com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete

import com.google.gson.annotations.SerializedName

/**
 * Callers compare message with "success".
 */
data class ShareMediaContentModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
