/*
 * Gson fills these user-details fields from JSON by the keys named in @SerializedName, so a key
 * can be renamed here without touching the Kotlin property. Every property is nullable, and any
 * key missing from the response stays null.
 */
package com.vmware.vmwarebriefing.common.networks.model.userDetails

import com.google.gson.annotations.SerializedName

/**
 * createdAt, isAdmin, otp and updatedAt are typed Any?, so Gson keeps whatever JSON type arrives
 * (a number becomes a Double, an object becomes a map), and readers must cast.
 */
data class Data(
    @SerializedName("accountNonExpired")
    val accountNonExpired: Boolean?,
    @SerializedName("accountNonLocked")
    val accountNonLocked: Boolean?,
    @SerializedName("authorities")
    val authorities: List<String?>?,
    @SerializedName("createdAt")
    val createdAt: Any?,
    @SerializedName("credentialsNonExpired")
    val credentialsNonExpired: Boolean?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("enabled")
    val enabled: Boolean?,
    @SerializedName("firstName")
    val firstName: String?,
    @SerializedName("isAdmin")
    val isAdmin: Any?,
    @SerializedName("lastName")
    val lastName: String?,
    @SerializedName("otp")
    val otp: Any?,
    @SerializedName("password")
    val password: String?,
    @SerializedName("principal")
    val principal: String?,
    @SerializedName("updatedAt")
    val updatedAt: Any?,
    @SerializedName("username")
    val username: String?
)
