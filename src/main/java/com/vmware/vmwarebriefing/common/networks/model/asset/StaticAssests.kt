/*
 * Describes one static asset, filled by Gson: its name, its description, its set of image URLs and
 * its two timestamps.
 */
package com.vmware.vmwarebriefing.common.networks.model.asset

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "_id" maps to the id property, and createdAt and updatedAt are read as Long
 * numbers.
 */
data class StaticAssests(
		@SerializedName("assetDescription")
    val assetDescription: String?,
		@SerializedName("assetName")
    val assetName: String?,
		@SerializedName("assetUrls")
    val assetUrls: AssetUrls?,
		@SerializedName("createdAt")
    val createdAt: Long?,
		@SerializedName("_id")
    val id: String?,
		@SerializedName("updatedAt")
    val updatedAt: Long?
)
