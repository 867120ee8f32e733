package com.lanrilor.privacy

/**
 * The user's data-sharing choice reported with the result. UNKNOWN when no choice was made.
 */
enum class AWPrivacyUserOptInStatus {
    ENABLE_ANALYTICS,
    DISABLE_ANALYTICS,
    UNKNOWN
}
