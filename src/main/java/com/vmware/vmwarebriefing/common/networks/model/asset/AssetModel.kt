package com.vmware.vmwarebriefing.common.networks.model.asset

import com.google.gson.annotations.SerializedName

/**
 * asset model
 */
data class AssetModel(
		@SerializedName("data")
    val data: Data?,
		@SerializedName("status")
    val status: Boolean?
)
