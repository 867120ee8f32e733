/*
 * Holds one rated or commented answer inside a FeedbackBody's "feedbackQuestion" list.
 */
package com.vmware.vmwarebriefing.common.networks.requestModel

import com.google.gson.annotations.SerializedName

/**
 * The comment property is written under the key "commentResponse".
 */
data class RequestFeedbackQuestion(

    @SerializedName("id")
    var id: String?,
    @SerializedName("question")
    var question: String?,
    @SerializedName("ratings")
    var ratings: Int?,
    @SerializedName("section")
    var section: String?,
    @SerializedName("type")
    var type: String?,
    @SerializedName("commentResponse")
    var comment: String?
)
