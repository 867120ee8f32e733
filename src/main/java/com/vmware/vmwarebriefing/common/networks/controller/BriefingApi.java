package com.vmware.vmwarebriefing.common.networks.controller;

import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel;
import com.vmware.vmwarebriefing.common.networks.model.PolicyAcceptanceModel;
import com.vmware.vmwarebriefing.common.networks.model.PrivacyPolicyModel;
import com.vmware.vmwarebriefing.common.networks.model.SaveUserDeviceModel;
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaModel;
import com.vmware.vmwarebriefing.common.networks.model.asset.AssetModel;
import com.vmware.vmwarebriefing.common.networks.model.briefcase.BriefcaseModel;
import com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete.BriefcaseDeleteModel;
import com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete.ShareMediaContentModel;
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.BriefingTeamModel;
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.BriefingUserDetailsModel;
import com.vmware.vmwarebriefing.common.networks.model.configDetails.ConfigDetailsModel;
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.FeedbackPendingModel;
import com.vmware.vmwarebriefing.common.networks.model.feedbackSubmit.FeedbackSubmitModel;
import com.vmware.vmwarebriefing.common.networks.model.privacyPolicy.PrivacyModel;
import com.vmware.vmwarebriefing.common.networks.model.userDetails.UserDetailsResponse;
import com.vmware.vmwarebriefing.common.networks.model.wifiCredentials.WifiCredentialModel;
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody;
import com.vmware.vmwarebriefing.common.utils.UrlUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The briefing server and its auth server. Paths come from UrlUtils: those without a leading "/"
 * hang off the base path, the others off the host root.
 */
public interface BriefingApi {

    @GET(UrlUtils.GET_AGENDA_URL)
    Call<AgendaModel> getAgenda(@Query("isInternalAttendee") boolean isInternalAttendee);

    /** url is the clip address the NFC gateway answered with. */
    @GET
    Call<BriefcaseModel> getVbcNfcApi(@Url String url, @Query("briefingId") String briefingId);

    @GET(UrlUtils.GET_BRIEFING_TEAM_URL)
    Call<BriefingTeamModel> getBriefingTeam(@Query("briefingId") String briefingId);

    @GET(UrlUtils.GET_FEEDBACK_PENDING_URL)
    Call<FeedbackPendingModel> getFeedbackPending(@Query("briefingId") String briefingId);

    @POST(UrlUtils.POST_FEEDBACK_DETAIL_URL)
    Call<FeedbackPendingModel> getFeedbackDetailsPending(@Body RequestBody body);

    @POST(UrlUtils.POST_FEEDBACK_SUBMIT_URL)
    Call<FeedbackSubmitModel> getFeedbackSubmit(@Body RequestBody body);

    @POST(UrlUtils.POST_BRIEFCASE_EMAIL_SHARE_URL)
    Call<BriefcaseDeleteModel> sendBriefcaseEmail(@Body RequestBody body);

    @POST(UrlUtils.POST_BRIEFCASE_URL)
    Call<BriefcaseModel> getBriefcase(@Body RequestBody body, @Query("briefingId") String briefingId);

    @POST(UrlUtils.POST_DELETE_BRIEFCASE_URL)
    Call<BriefcaseDeleteModel> getBriefcaseDelete(@Body RequestBody body, @Query("briefingId") String briefingId);

    @POST(UrlUtils.POST_SHARE_MEDIA_URL)
    Call<ShareMediaContentModel> getShareMedia(@Body RequestBody body);

    @GET(UrlUtils.GET_ASSET_URL)
    Call<AssetModel> getAssets(@Query("briefingCenterId") String briefingCenterId);

    @POST(UrlUtils.POST_USER_REGISTRATION)
    Call<Object> registerUser(@Body RequestBody body);

    /** The signed-in user's profile, kept by the auth server. */
    @GET("auth-server/user/details")
    Call<UserDetailsResponse> getUserDetails();

    @GET(UrlUtils.GET_WIFI_CREDS_URL)
    Call<WifiCredentialModel> getWifiCredentials(@Query("email") String email);

    @GET(UrlUtils.GET_CONFIG_URL)
    Call<ConfigDetailsModel> getConfigDetails(@Query("briefingCenterId") String briefingCenterId);

    @POST(UrlUtils.POST_SAVE_USER_DEVICE_URL)
    Call<SaveUserDeviceModel> getSaveUserDevice(@Body RequestBody body, @Query("userId") String userId);

    @POST(UrlUtils.POST_PRIVACY_ACCEPTANCE_URL)
    Call<PrivacyPolicyModel> getPrivacyAcceptanceApi(@Query("accepted") boolean accepted);

    @GET(UrlUtils.GET_POLICY_ACCEPTANCE_STATUS_URL)
    Call<PolicyAcceptanceModel> getPolicyAcceptanceStatusApi();

    @GET(UrlUtils.GET_BRIEFING_USER_DETAILS_URL)
    Call<BriefingUserDetailsModel> getBriefingUserDetails();

    @GET(UrlUtils.GET_PRIVACY_POLICY_URL)
    Call<PrivacyModel> getPrivacyPolicy(@Query("briefingCenterId") String briefingCenterId);

    /** message carries the centre's policy HTML. */
    @GET(UrlUtils.GET_VBC_PRIVACY_POLICY)
    Call<PrivacyPolicyModel> getVBCPrivacyPolicy(@Query("briefingCenterId") String briefingCenterId);

    /** Passcode sign-in: grantType is "passcode". */
    @FormUrlEncoded
    @POST(UrlUtils.POST_PASSCODE_VALIDATION_URL)
    Call<OAuthTokenModel> validatePasscode(@Field("grant_type") String grantType, @Field("passcode") String passcode);

    /** Exchanges the one-time code from the web sign-in page. */
    @FormUrlEncoded
    @POST(UrlUtils.GET_OAUTH_TOKEN_URL)
    Call<OAuthTokenModel> getOAuthToken(@Field("code") String code);

    @FormUrlEncoded
    @POST(UrlUtils.GET_REFRESH_TOKEN_URL)
    Call<OAuthTokenModel> getRefreshToken(@Field("refresh_token") String refreshToken);

    /** The app's own token, for calls made before anyone signs in (passcode generation). */
    @POST(UrlUtils.GET_PASSCODE_OAUTH_TOKEN_URL)
    Call<OAuthTokenModel> getPasscodeOAuthToken();

    /** Sends a new passcode to body.email; use getBriefingTempApi(app token). */
    @POST(UrlUtils.POST_PASSCODE_URL)
    Call<ResponseBody> generatePasscode(@Body RequestBody body);
}
