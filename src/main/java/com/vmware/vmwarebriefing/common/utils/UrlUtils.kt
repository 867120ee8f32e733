/*
 * Collects the relative paths of the auth server and the briefing server's API as compile-time
 * constants, plus the full single sign-on authorize address. Sign-in runs from getSsoUrl to
 * GET_OAUTH_TOKEN_URL, which names the same redirect_uri so the returned authorization code can be
 * exchanged for a token. GET_REFRESH_TOKEN_URL renews that token with the refresh_token grant. The
 * passcode group pairs a client_credentials token path with the generate path and a bare token
 * path.
 */
package com.vmware.vmwarebriefing.common.utils

/**
 * Holds no state, and the paths carry no host, so whatever issues a request supplies the base.
 */
object UrlUtils {
    const val GET_OAUTH_TOKEN_URL = "/auth-server/oauth/token?grant_type=authorization_code&redirect_uri=https://sso-gateway.example/auth-server/access_response"
    const val GET_REFRESH_TOKEN_URL = "auth-server/oauth/token?grant_type=refresh_token"
    const val POST_USER_REGISTRATION = "vdc-server/api/v1/vdc/notification/user/register"
    const val POST_SAVE_USER_DEVICE_URL = "vdc-server/api/v1/vdc/notification/user/device"
    const val GET_VBC_PRIVACY_POLICY = "vdc-server/api/v1/vdc/user/policy"
    const val GET_POLICY_ACCEPTANCE_STATUS_URL = "vdc-server/api/v1/vdc/user/getUserPolicyAcceptanceStatus"

    const val POST_PRIVACY_ACCEPTANCE_URL = "vdc-server/api/v1/vdc/user/policyAcceptance"
    const val GET_CONFIG_URL = "vdc-server/api/v1/vdc/briefings/briefing_centers/details"

    const val GET_AGENDA_URL = "vdc-server/api/v1/vdc/briefings/agenda"

    const val GET_PRIVACY_POLICY_URL = "vdc-server/api/v1/vdc/briefings/briefing_centers/file"
    const val GET_ASSET_URL = "vdc-server/api/v1/vdc/briefings/briefing_centers/static/asset"
    const val GET_BRIEFING_USER_DETAILS_URL = "vdc-server/api/v1/vdc/briefings/user/details"
    const val GET_BRIEFING_TEAM_URL = "vdc-server/api/v1/vdc/briefings/vdcteam"
    const val POST_BRIEFCASE_EMAIL_SHARE_URL = "vdc-server/api/v1/vdc/downstream/briefcase/share"
    const val POST_SHARE_MEDIA_URL = "vdc-server/api/v1/vdc/downstream/user/share/media"
    const val POST_BRIEFCASE_URL = "vdc-server/api/v1/vdc/downstream/user/briefcase"
    const val POST_DELETE_BRIEFCASE_URL = "vdc-server/api/v1/vdc/downstream/user/delete/briefcase"

    const val GET_WIFI_CREDS_URL = "vdc-server/api/v1/vdc/clearpass/wifi/userCredentials"

    const val GET_PASSCODE_OAUTH_TOKEN_URL = "/auth-server/oauth/token?grant_type=client_credentials"
    const val POST_PASSCODE_URL = "/vdc-server/api/v1/vdc/passcodes/generate"
    /**
     * Unlike the other token paths, this one carries no grant_type in its query.
     */
    const val POST_PASSCODE_VALIDATION_URL = "auth-server/oauth/token"

    const val POST_FEEDBACK_DETAIL_URL = "vdc-server/api/v1/vdc/briefings/feedback/details"
    const val GET_FEEDBACK_PENDING_URL = "vdc-server/api/v1/vdc/briefings/feedback/pending"
    /**
     * The query sets feedbackGiven=true on every submit made through this path.
     */
    const val POST_FEEDBACK_SUBMIT_URL = "vdc-server/api/v1/vdc/briefings/save/feedback?feedbackGiven=true"

    /**
     * Returns a fixed string. Its redirect_uri matches the one in GET_OAUTH_TOKEN_URL, which OAuth
     * requires when the code is exchanged.
     */
    fun getSsoUrl(): String {
        return "https://sso-gateway.example/auth-server/oauth/authorize?response_type=code&redirect_uri=https://sso-gateway.example/auth-server/access_response&client_id=YOUR_CLIENT_ID"
    }
}
