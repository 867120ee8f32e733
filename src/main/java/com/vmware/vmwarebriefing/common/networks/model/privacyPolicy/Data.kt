/*
 * Carries an assetURLAccessToken, an Int id and the list of CenterFile entries parsed by Gson.
 */
package com.vmware.vmwarebriefing.common.networks.model.privacyPolicy

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("assetURLAccessToken")
    val assetURLAccessToken: String?,
    @SerializedName("centerFiles")
    val centerFiles: List<CenterFile>?,
    @SerializedName("id")
    val id: Int?
)
