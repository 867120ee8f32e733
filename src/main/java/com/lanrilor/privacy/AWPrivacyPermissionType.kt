package com.lanrilor.privacy

/**
 * Platform permissions whose icon AWPrivacyController.getPermissionResource returns.
 */
enum class AWPrivacyPermissionType {
    PERMISSION_CALENDAR,
    PERMISSION_CONTACTS,
    PERMISSION_CAMERA,
    PERMISSION_LOCATION_SERVICES,
    PERMISSION_PHONE,
    PERMISSION_PHOTO_GALLERY,
    PERMISSION_NOTIFICATION,
    PERMISSION_NETWORK,
    PERMISSION_STORAGE,
    PERMISSION_FINGERPRINT
}
