/*
 * Gson fills these image URL strings from JSON keys of the same names; every field is nullable, so
 * a key missing from the JSON leaves its field null.
 */
package com.vmware.vmwarebriefing.common.networks.model.asset

import com.google.gson.annotations.SerializedName

data class AssetUrls(
		@SerializedName("image")
    val image: String?,
		@SerializedName("image140")
    val image140: String?,
		@SerializedName("image16")
    val image16: String?,
		@SerializedName("image30")
    val image30: String?,
		@SerializedName("image45")
    val image45: String?,
		@SerializedName("image70")
    val image70: String?
)
