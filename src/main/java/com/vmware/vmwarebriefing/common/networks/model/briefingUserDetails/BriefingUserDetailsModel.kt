package com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so any key missing from the response stays null.
 */
data class BriefingUserDetailsModel(
    @SerializedName("data")
    val `data`: List<Data>?,
    @SerializedName("status")
    val status: Boolean?
)
