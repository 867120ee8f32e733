/*
 * Gson model of a person shown in the agenda, with an optional list of ContactDetail entries.
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.ContactDetail

/**
 * The null default on contactDetails only lets Kotlin callers omit it. Gson parsing also leaves it
 * null when the key is absent.
 */
data class Contact(
    @SerializedName("bio")
    val bio: String?,
    @SerializedName("contactDetails")
    val contactDetails: List<ContactDetail>? = null,
    @SerializedName("displayName")
    val displayName: String?,
    @SerializedName("fullImage")
    val fullImage: String?,
    @SerializedName("image")
    val image: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("userId")
    val userId: String?
)
