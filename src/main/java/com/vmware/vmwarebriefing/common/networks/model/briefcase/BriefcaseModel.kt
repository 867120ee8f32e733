/*
 * Gson maps a briefcase response's message, status flag and nested Data payload; absent keys leave
 * null.
 */
package com.vmware.vmwarebriefing.common.networks.model.briefcase

import com.google.gson.annotations.SerializedName

data class BriefcaseModel(

    @field:SerializedName("message")
    val message: String?,

    @field:SerializedName("data")
    val data: Data?,

    @field:SerializedName("status")
    val status: Boolean?
)
