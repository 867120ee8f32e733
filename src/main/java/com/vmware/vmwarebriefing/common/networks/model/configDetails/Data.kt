/*
 * Models one briefing center's configuration as Gson reads it from JSON, each property bound by
 * @SerializedName to the key of the same name, with the center's location nested as a
 * GpsCoordinatesForTheCenter object. Every property is nullable, so code that reads them must
 * handle null for any key the payload leaves out.
 */
package com.vmware.vmwarebriefing.common.networks.model.configDetails

import com.google.gson.annotations.SerializedName

/**
 * As a data class it compares, hashes and copies by all eighteen properties, so two configs with
 * identical values are equal; wifiFlagLastUpdated is a Long, so values beyond Int range parse
 * without overflow.
 */
data class Data(
    @SerializedName("briefingCampusStaticEnabled")
    val briefingCampusStaticEnabled: Boolean?,
    @SerializedName("briefingCenterAddress")
    val briefingCenterAddress: String?,
    @SerializedName("briefingCenterEnabled")
    val briefingCenterEnabled: Boolean?,
    @SerializedName("centerMapEnabled")
    val centerMapEnabled: Boolean?,
    @SerializedName("daysBeforeBriefingToSendWelcomeEmail")
    val daysBeforeBriefingToSendWelcomeEmail: Int?,
    @SerializedName("eulaTextForBriefingCenter")
    val eulaTextForBriefingCenter: String?,
    @SerializedName("gpsCoordinatesForTheCenter")
    val gpsCoordinatesForTheCenter: GpsCoordinatesForTheCenter?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("newsEnabled")
    val newsEnabled: Boolean?,
    @SerializedName("newsLink")
    val newsLink: String?,
    @SerializedName("privacyTextForBriefingCenter")
    val privacyTextForBriefingCenter: String?,
    @SerializedName("sendAllEmailsEnabledForBriefingCenter")
    val sendAllEmailsEnabledForBriefingCenter: Boolean?,
    @SerializedName("sendWelcomeEmailNotificationEnabledForBriefingCenter")
    val sendWelcomeEmailNotificationEnabledForBriefingCenter: Boolean?,
    @SerializedName("vrTourLink")
    val vrTourLink: String?,
    @SerializedName("vrTourLinkEnabled")
    val vrTourLinkEnabled: Boolean?,
    @SerializedName("wifiEnabledForBriefingCenter")
    val wifiEnabledForBriefingCenter: Boolean?,
    @SerializedName("wifiFlagLastUpdated")
    val wifiFlagLastUpdated: Long?
)
