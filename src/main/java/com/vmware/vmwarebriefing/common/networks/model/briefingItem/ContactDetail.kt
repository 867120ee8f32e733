package com.vmware.vmwarebriefing.common.networks.model.briefingItem

import com.google.gson.annotations.SerializedName

/**
 * One way to reach a contact: type is email, phone number, linkedin or twitter; title the value.
 */
data class ContactDetail(
    @SerializedName("title")
    val title: String?,
    @SerializedName("type")
    val type: String?
)
