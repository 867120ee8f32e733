package com.lanrilor.privacy.ui;

/**
 * The privacy screens the host activity can show.
 */
public enum AWPrivacyFragmentsType {
    PRIVACY_LANDING_FRAGMENT,
    PRIVACY_SETTING_FRAGMENT,
    DATA_SHARING_FRAGMENT,
    DATA_COLLECTED_FRAGMENT,
    APP_PERMISSION_FRAGMENT,
    WEBVIEW_FRAGMENT
}
