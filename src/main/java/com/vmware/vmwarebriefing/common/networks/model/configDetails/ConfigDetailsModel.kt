/*
 * Wraps a single Data object from this package, not a list, with a status flag.
 */
package com.vmware.vmwarebriefing.common.networks.model.configDetails

import com.google.gson.annotations.SerializedName

data class ConfigDetailsModel(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("status")
    val status: Boolean?
)
