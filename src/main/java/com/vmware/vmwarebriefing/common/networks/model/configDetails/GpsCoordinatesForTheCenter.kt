/*
 * Holds the center's latitude and longitude as nullable Doubles, read from the
 * gpsCoordinatesForTheCenter object inside Data.
 */
package com.vmware.vmwarebriefing.common.networks.model.configDetails

import com.google.gson.annotations.SerializedName

data class GpsCoordinatesForTheCenter(
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?
)
