package com.vmware.vmwarebriefing.common.networks.model

import com.google.gson.annotations.SerializedName

/**
 * message carries the policy HTML, or the server's note on an acceptance.
 */
data class PrivacyPolicyModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
