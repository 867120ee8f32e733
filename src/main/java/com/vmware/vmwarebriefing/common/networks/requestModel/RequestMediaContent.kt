/*
 * Holds one media item in a RequestBody's "mediaContent" list. It carries both a mediaId and a
 * separate id, plus notes.
 */
package com.vmware.vmwarebriefing.common.networks.requestModel

import com.google.gson.annotations.SerializedName

data class RequestMediaContent(

    @SerializedName(value = "mediaId")
    var mediaId: String?,
    @SerializedName(value = "id")
    var id: String?,
    @SerializedName(value = "notes")
    var notes: String?
)
