/*
 * Gson maps one feedback question object onto this class, from its id, section, type and question
 * text to its rating and comment values.
 */
package com.vmware.vmwarebriefing.common.networks.model.feedbackPending

import com.google.gson.annotations.SerializedName

/**
 * Every field is a var, so a parsed question can be changed in place; ratings is a Float while
 * maxRating is an Int.
 */
data class FeedbackQuestion(
    @SerializedName("commentResponse")

    var commentResponse: String?,
    @SerializedName("id")

    var id: String?,
    @SerializedName("maxRating")

    var maxRating: Int?,
    @SerializedName("question")

    var question: String?,
    @SerializedName("ratings")

    var ratings: Float?,
    @SerializedName("section")

    var section: String?,
    @SerializedName("type")

    var type: String?
)
