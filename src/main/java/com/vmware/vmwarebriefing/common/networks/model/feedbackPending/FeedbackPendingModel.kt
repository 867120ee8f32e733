/*
 * Gson fills this holder from a JSON reply with the data list, message and status keys; an absent
 * key leaves its field null.
 */
package com.vmware.vmwarebriefing.common.networks.model.feedbackPending

import com.google.gson.annotations.SerializedName

data class FeedbackPendingModel(

    @SerializedName("data")
    val data: List<Data>?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("status")
    val status: Boolean?
)
