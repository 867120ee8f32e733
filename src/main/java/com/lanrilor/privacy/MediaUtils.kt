package com.lanrilor.privacy

/**
 * Picks the permission icon for a permission group title (R.array.group_title).
 */
class MediaUtils {

    fun getIconForTitle(title: String): Int {
        val name = title.lowercase()
        return when {
            name.contains("calendar") -> R.drawable.ic_calendar
            name.contains("contact") -> R.drawable.ic_contacts
            name.contains("camera") -> R.drawable.ic_camera
            name.contains("location") -> R.drawable.ic_location
            name.contains("phone") -> R.drawable.ic_phone
            name.contains("photo") -> R.drawable.ic_image
            name.contains("notification") -> R.drawable.ic_notification
            name.contains("network") -> R.drawable.ic_network
            name.contains("storage") -> R.drawable.ic_storage
            name.contains("fingerprint") -> R.drawable.ic_fingerprint
            else -> R.drawable.ic_app_info_40
        }
    }
}
