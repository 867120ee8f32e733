/*
 * Gathers the fields for several kinds of request into one mutable class, and every property
 * starts as null. With Gson's default settings, null properties are left out of the JSON.
 */
package com.vmware.vmwarebriefing.common.networks.requestModel

import com.google.gson.annotations.SerializedName

class RequestBody {
    var email: String? = null

    var uri: String? = null
    var userId: String? = null
    var deviceToken: String? = null
    var version: String? = null
    var briefingId: String? = null
    var agendaId: String? = null
    var os: String? = null
    /**
     * Properties without an annotation keep their Kotlin names as JSON keys, so this one is sent
     * as model_no.
     */
    var model_no: String? = null
    var app_name: String? = null
    var app_version: String? = null
    var notification_opted: Boolean? = null
    var id: ArrayList<String>? = null
    var taggedUsers: ArrayList<String>? = null
    var speakers: ArrayList<String>? = null
    var attendeeEmail: String? = null
    var emails: ArrayList<String>? = null
    var body: String? = null
    var subject: String? = null

    /**
     * Sent under the key "mediaContent".
     */
    @SerializedName(value = "mediaContent")
    var reqMediaContent: ArrayList<RequestMediaContent>? = null

    /**
     * This property has no annotation, so it uses the same "feedbackBody" key as
     * FeedbackRequestModel.
     */
    var feedbackBody: List<FeedbackBody>?=null
}
