/*
 * One media item from Data's list. JSON keys mix snake_case and camelCase, and each SerializedName
 * binds its key to a Kotlin property, so renaming a property keeps parsing intact while editing a
 * key string breaks it.
 */
package com.vmware.vmwarebriefing.common.networks.model.briefcase

import com.google.gson.annotations.SerializedName

/**
 * The request date arrives twice, as a string and as a Long epoch value, and either may be null on
 * its own.
 */
data class MediaContent(

    @field:SerializedName("clippedByMe")
    val clippedByMe: Boolean?,

    @field:SerializedName("content_type")
    val contentType: String?,

    @field:SerializedName("created_at")
    val createdAt: String?,

    @field:SerializedName("expires_at")
    val expiresAt: String?,

    @field:SerializedName("file_id")
    val fileId: Int?,

    @field:SerializedName("filename")
    val filename: String?,

    @field:SerializedName("id")
    val id: String?,

    @field:SerializedName("mediaId")
    val mediaId: String?,

    @field:SerializedName("notes")
    val notes: String?,

    @field:SerializedName("sharedByUser")
    val sharedByUser: String?,

    @field:SerializedName("sharedByUserId")
    val sharedByUserId: String?,

    @field:SerializedName("thumb_url")
    val thumbUrl: String?,

    @field:SerializedName("url")
    val url: String?,

    @field:SerializedName("userAssestRequestDate")
    val userAssestRequestDate: String?,

    @field:SerializedName("userAssetRequestDateEpochFormat")
    val userAssetRequestDateEpochFormat: Long?
)
