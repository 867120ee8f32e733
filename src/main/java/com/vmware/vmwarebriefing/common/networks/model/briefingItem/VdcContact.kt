package com.vmware.vmwarebriefing.common.networks.model.briefingItem

import com.google.gson.annotations.SerializedName

/**
 * A member of the briefing team, or an agenda contact converted by MiscUtils. header is set by the
 * app for list headings only.
 */
data class VdcContact(
    @SerializedName("bio")
    var bio: String? = null,
    @SerializedName("company")
    var company: String? = null,
    @SerializedName("contactDetails")
    var contactDetails: List<ContactDetail>? = null,
    @SerializedName("displayName")
    var displayName: String? = null,
    @SerializedName("fullImage")
    var fullImage: String? = null,
    var header: String? = null,
    @SerializedName("image")
    var image: String? = null,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("type")
    var type: String? = null
)
