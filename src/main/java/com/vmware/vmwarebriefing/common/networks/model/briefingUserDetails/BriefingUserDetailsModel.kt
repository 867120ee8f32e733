package com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so any key missing from the response stays null, and even
 * entries in the list may be null.
 */
data class BriefingUserDetailsModel(
    @SerializedName("data")
    val `data`: List<Data?>?,
    @SerializedName("status")
    val status: Boolean?
)
