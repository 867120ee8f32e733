/*
 * Gson maps one file entry onto this class, including timestamps, name, description and a nested
 * FileLink object.
 */
package com.vmware.vmwarebriefing.common.networks.model.privacyPolicy

import com.google.gson.annotations.SerializedName

/**
 * The JSON key _id is renamed to id here, and createdAt and updatedAt are parsed as Long.
 */
data class CenterFile(
    @SerializedName("createdAt")
    val createdAt: Long?,
    @SerializedName("fileDescription")
    val fileDescription: String?,
    @SerializedName("fileLink")
    val fileLink: FileLink?,
    @SerializedName("fileName")
    val fileName: String?,
    @SerializedName("_id")
    val id: String?,
    @SerializedName("updatedAt")
    val updatedAt: Long?
)
