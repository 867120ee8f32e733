/*
 * Gson fills this from the data object: attendee email, briefing id and a MediaContent list, any
 * possibly null.
 */
package com.vmware.vmwarebriefing.common.networks.model.briefcase

import com.google.gson.annotations.SerializedName

data class Data(

    @field:SerializedName("attendeeEmail")
    val attendeeEmail: String?,

    @field:SerializedName("briefingId")
    val briefingId: String?,

    @field:SerializedName("mediaContent")
    val mediaContent: List<MediaContent>?
)
