/*
 * Gathers integer message codes, HTTP status codes and string keys into one singleton object so
 * callers can compare against named values.
 */
package com.vmware.vmwarebriefing.utils

// Holds the constant values across the application
object Constants {

    /**
     * The small codes run from 1 to 17 with no gaps and no repeats, so each value identifies
     * exactly one case.
     */
    const val API_FAILURE = 11
    const val CALL_CONFIRM = 7
    const val DELETE_BRIEFCASE_ITEM = 16
    const val EMAIL_INVALID = 2
    /**
     * 400, 401 and 403 fall outside the 1 to 17 range, so they cannot be mistaken for the codes
     * above.
     */
    const val ERROR_CODE_400 = 400
    const val ERROR_CODE_FORBIDDEN = 403
    const val ERROR_CODE_UNAUTHORISED = 401
    const val FEEDBACK_FAILURE = 12
    const val LOGOUT_CONFIRM = 8
    const val NFC_ITEM_CLIPPED = 15
    const val NFC_TAP_PROPERLY = 14
    const val NOTIFICATION_BRIEFCASE_ITEM = 17
    const val NO_BRIEFING_SCHEDULED = 6
    const val NO_NETWORK = 9
    const val SHARE_MEDIA_API_FAILURE = 13

    const val PASSCODE_INVALID = 1
    const val PASSCODE_EXPIRED = 3
    const val PASSCODE_GENERATED = 4
    const val PRIVACY_POLICY = 5
    const val ROOTED_DEVICE = 10
    const val VBC_POLICY_LINK = "https://www.briefing-corp.example/help/privacy.html#privacy-noticein"


    /**
     * These use val rather than const val, so they are read through a getter instead of being
     * inlined at compile time.
     */
    val VBC_CENTER_MAP = "VBC-CENTER-MAP"
    val VBC_CAMPUS_MAP = "VBC-CAMPUS-MAP"
}
