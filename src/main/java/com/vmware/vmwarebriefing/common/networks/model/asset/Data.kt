/*
 * Gson maps an asset access token, a numeric id and a list of static assets into this class.
 */
package com.vmware.vmwarebriefing.common.networks.model.asset

import com.google.gson.annotations.SerializedName

/**
 * The list may be null, and so may each of its entries.
 */
data class Data(
		@SerializedName("assetURLAccessToken")
    val assetURLAccessToken: String?,
		@SerializedName("id")
    val id: Int?,
		@SerializedName("staticAssestsList")
    val staticAssestsList: List<StaticAssests?>?
)
