/*
 * Holds the fixed event names used for analytics: screen visits, popup and tab visits, and the
 * login flows. Keeping them in one object means every call site records the same spelling.
 */
package com.vmware.vmwarebriefing.utils

/**
 * As const vals these are compile-time strings, so callers inline the literal value rather than
 * reading the object at run time.
 */
public object ApteligentAnalyticsTracker {
    /**
     * The trailing period belongs to this name, and any edit to a string here records later events
     * under a different name from earlier ones.
     */
    const val DASHBOARD_SCREEN_VISIT = "Dashboard Screen Visit."
    const val LOGIN_USING_QR_CODE_FLOW = "Login using QR Code Flow"
    const val LOGIN_USING_PASSCODE_FLOW = "Login using Passcode Flow"
    const val LOGIN_USING_WORKSPACE_ONE_FLOW = "Login using Workspace One Flow"
    const val USER_FEEDBACK_SCREEN_VISIT = "User Feedback Screen Visit"
    const val BRIEFING_TEAM_SCREEN_VISIT = "Briefing Team Screen Visit"
    const val BRIEFING_TEAM_DETAILS_SCREEN_VISIT = "Briefing Team Details Screen Visit"
    const val CAMPUS_MAP_SCREEN_VISIT = "Campus Map Screen Visit"
    const val AGENDA_SCREEN_VISIT = "Agenda Screen Visit"
    const val AGENDA_DETAILS_SCREEN_VISIT = "Agenda Details Screen Visit"
    const val VBC_POLICY_AGREEMENT_SCREEN_VISIT = "VBC Policy Agreement Screen Visit"
    const val VMWARE_GLOBAL_POLICY_SCREEN_VISIT = "VMware Global Policy Screen Visit"
    const val SHARE_BRIEFCASE_SCREEN_VISIT = "Share Briefcase Screen Visit"
    const val PREVIEW_BRIEFCASE_SCREEN_VISIT = "Preview Briefcase Screen Visit"
    const val VIEW_BRIEFCASE_SCREEN_VISIT = "View Briefcase Screen Visit"
    const val BRIEFCASE_SCREEN_VISIT = "Briefcase Screen Visit"
    const val FEEDBACK_SCREEN_VISIT = "Feedback Screen Visit"
    const val FEEDBACK_HISTORY_SCREEN_VISIT = "Feedback History Screen Visit"
    const val NAVIGATE_TO_DISCOVERY_CENTER_SCREEN_VISIT = "Navigate to Discovery Center Screen Visit"
    const val VMWARE_NEWS_SCREEN_VISIT = "Vmware News Screen Visit"
    const val OPEN_SOURCE_LICENSE_SCREEN_VISIT = "Open Source License Screen Visit"
    const val ATTENDEES_TAB_VISIT = "Attendees Tab Visit"
    const val LINEUP_TAB_VISIT = "Lineup Tab Visit"
    const val BRIEFING_LIST_POPUP_VISIT = "Briefing List Popup Visit"
    const val NFC_SCAN_POPUP_VISIT = "NFC Scan Popup Visit"
    const val WIFI_DETAILS_POPUP_VISIT = "WiFi Details Popup Visit"
    const val DISCOVERY_CENTER_MAP_SCREEN_VISIT = "Discovery Center Map Screen Visit"
}
