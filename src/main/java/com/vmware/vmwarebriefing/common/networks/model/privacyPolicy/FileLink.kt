/*
 * Wraps the single file string found under a file entry's fileLink key.
 */
package com.vmware.vmwarebriefing.common.networks.model.privacyPolicy

import com.google.gson.annotations.SerializedName

data class FileLink(
    @SerializedName("file")
    val `file`: String?
)
