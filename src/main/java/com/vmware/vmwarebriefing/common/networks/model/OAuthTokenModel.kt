package com.vmware.vmwarebriefing.common.networks.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Token answer of the auth server. Serializable, so it can travel in fragment arguments.
 */
data class OAuthTokenModel(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("token_type")
    val tokenType: String?,
    @SerializedName("expires_in")
    val expiresIn: Int?
) : Serializable
