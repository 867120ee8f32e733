/*
 * Top-level wifi credential response, which carries status and success flags next to a nested
 * Data.
 */
package com.vmware.vmwarebriefing.common.networks.model.wifiCredentials

import com.google.gson.annotations.SerializedName

data class WifiCredentialModel(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("status")
    val status: Boolean?,
    @SerializedName("success")
    val success: Boolean?
)
