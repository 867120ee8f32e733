/*
 * Top of the parsed chain PrivacyModel, then Data, CenterFile and FileLink, with a status flag.
 */
package com.vmware.vmwarebriefing.common.networks.model.privacyPolicy

import com.google.gson.annotations.SerializedName

data class PrivacyModel(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("status")
    val status: Boolean?
)
