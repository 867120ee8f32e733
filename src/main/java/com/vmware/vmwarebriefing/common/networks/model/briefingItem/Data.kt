package com.vmware.vmwarebriefing.common.networks.model.briefingItem

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("vdcContacts")
    val vdcContacts: List<VdcContact>?
)
