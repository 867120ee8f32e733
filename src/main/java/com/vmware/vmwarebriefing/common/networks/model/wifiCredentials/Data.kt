/*
 * Holds the wifi credential payload Gson reads from the "data" key, with every field nullable.
 */
package com.vmware.vmwarebriefing.common.networks.model.wifiCredentials

import com.google.gson.annotations.SerializedName

/**
 * clearpassExpiration stays a raw String, so any date parsing is left to whoever reads it.
 */
data class Data(
    @SerializedName("clearpassExpiration")
    val clearpassExpiration: String?,
    @SerializedName("clearpassPassword")
    val clearpassPassword: String?,
    @SerializedName("clearpassUsername")
    val clearpassUsername: String?,
    @SerializedName("downloadLink")
    val downloadLink: String?,
    @SerializedName("success")
    val success: Boolean?
)
