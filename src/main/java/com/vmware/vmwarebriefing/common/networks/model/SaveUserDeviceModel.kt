package com.vmware.vmwarebriefing.common.networks.model

import com.google.gson.annotations.SerializedName

data class SaveUserDeviceModel(
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
