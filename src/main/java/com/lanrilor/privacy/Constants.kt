/*
 * Gathers fixed string keys and one URL as compile-time constants in a companion object, so
 * callers refer to them through the class name without creating an instance.
 */
package com.lanrilor.privacy

class Constants {
    companion object {
        const val PREVIEW_PRIVACY_POLICY = "PREVIEW_PRIVACY_POLICY"

        const val VMWARE_PRIVACY_POLICY = "http://www.vendor.example/help/privacy.html"

        //Webview intent keys
        const val PRIVACY_URL_TO_LOAD = "url"
        /**
         * Both values are keys for extras on the intent that opens the web view.
         */
        const val PRIVACY_WEBVIEW_HEADER = "Webviewheader"

        //Preference keys for preview privacy
        const val PRIVACY_AW_DATA_SHARING_DIALOG_PRESENTED = "datasharingdiapresnted"
        /**
         * Both values are preference keys for the preview flow.
         */
        const val PRIVACY_AW_DATA_SHARING_OPT_IN_STATUS = "datasharingoptinstatus"

        //Preference key for preference for privacy and EUA
        const val PRIVAVY_AW_USER_CONSENT_REQUIRED = "userconsentrequired"
        const val PRIVACY_AW_PRIVACY_TERMS_ACCEPTED = "privacyaccpted"
        const val PRIVAVY_AW_CONFIG_HASH = "configdatahash"

        /**
         * Both values are intent extra keys.
         */
        const val PRIVACY_INTENT_DATA_KEY = "privacydata"
        const val PRIVACY_INTENT_CONFIG_DATA_KEY = "privacyconfigdata"
    }
}
