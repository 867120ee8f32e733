/*
 * Wraps an agenda response, with Gson filling data, message and status from JSON keys of the same
 * names.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

data class AgendaModel(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
