package com.vmware.vmwarebriefing.common.networks.model

import com.google.gson.annotations.SerializedName

/**
 * data is true when the user has already accepted the policy.
 */
data class PolicyAcceptanceModel(
    @SerializedName("data")
    val `data`: Boolean?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
