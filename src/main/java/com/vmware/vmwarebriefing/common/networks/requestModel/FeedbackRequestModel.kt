/*
 * Wraps a list of FeedbackBody entries under the JSON key "feedbackBody".
 */
package com.vmware.vmwarebriefing.common.networks.requestModel

import com.google.gson.annotations.SerializedName

data class FeedbackRequestModel(

    @SerializedName("feedbackBody")
    val feedbackBody: List<FeedbackBody>?
) {}
