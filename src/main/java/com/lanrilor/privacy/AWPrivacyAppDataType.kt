package com.lanrilor.privacy

/**
 * @property APP_DATA_DEVICE_HARDWARE type for device hardware data.
 * @property APP_DATA_USER_INFORMATION type for user information data.
 * @property APP_DATA_NOTIFICATIONS type for notifications data.
 * @property APP_DATA_APP_INFORMATION type for app data.
 * @property APP_DATA_DIAGNOSTICS type for diagnostic data.
 */
enum class AWPrivacyAppDataType {
    /**
     * Declaration order matches the Int codes in AWPrivacyConfig, 0 to 4, though getAppDataContent
     * maps each value by name.
     */
    APP_DATA_DEVICE_HARDWARE,
    APP_DATA_USER_INFORMATION,
    APP_DATA_NOTIFICATIONS,
    APP_DATA_APP_INFORMATION,
    APP_DATA_DIAGNOSTICS
}
