/*
 * Gson model of an attendee listed under a briefing's externalAttendees.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

/**
 * Unlike Contact, it carries email but no bio, images or contact details.
 */
data class ExternalAttendee(
    @SerializedName("displayName")
    val displayName: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("userId")
    val userId: String?
)
