package com.vmware.vmwarebriefing.common.networks.model.briefingItem

import com.google.gson.annotations.SerializedName

data class BriefingTeamModel(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("status")
    val status: Boolean?
)
