/*
 * Holds the image, fullImage and contactDetails keys Gson reads from a JSON object.
 */
package com.vmware.vmwarebriefing.common.networks.model.feedbackPending

import com.google.gson.annotations.SerializedName

/**
 * Since contactDetails is typed List<Any>, Gson fills it with generic values, such as maps for
 * objects.
 */
data class SpeakerContactDetail(

    @SerializedName("contactDetails")
    val contactDetails: List<Any>?,
    @SerializedName("fullImage")
    val fullImage: String?,
    @SerializedName("image")
    val image: String?
)
