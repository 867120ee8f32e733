package com.lanrilor.privacy

/**
 * How the privacy flow ended: SUCCESS after a consent decision, CANCEL when the user exits setup.
 */
enum class AWPrivacyResultType {
    SUCCESS,
    CANCEL
}
