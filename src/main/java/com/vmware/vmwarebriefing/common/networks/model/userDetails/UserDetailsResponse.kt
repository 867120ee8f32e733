/*
 * Wraps a user-details response: the nested Data under "data" plus a "status" flag.
 */
package com.vmware.vmwarebriefing.common.networks.model.userDetails

import com.google.gson.annotations.SerializedName

data class UserDetailsResponse(
    @SerializedName("data")
    val data: Data?,
    @SerializedName("status")
    val status: Boolean?
)
