/*
 * Wraps Retrofit requests for privacy-policy acceptance, policy status, briefing user details and
 * device registration. Every request is enqueued asynchronously. Results reach the UI only through
 * EventBus posts, which carry the caller's requester string so subscribers can filter their own
 * replies. Failed, rejected or unsuccessful replies post an event with null data instead of
 * throwing. Device registration posts no event; it only logs errors and may clear stored
 * preferences.
 */
package com.vmware.vmwarebriefing.utils

import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log

import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel
import com.vmware.vmwarebriefing.common.networks.model.PolicyAcceptanceModel
import com.vmware.vmwarebriefing.common.networks.model.PrivacyPolicyModel
import com.vmware.vmwarebriefing.common.networks.model.SaveUserDeviceModel
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.BriefingUserDetailsModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.events.PolicyAcceptanceStatusEvent
import com.vmware.vmwarebriefing.utils.events.PrivacyPolicyEvent
import com.vmware.vmwarebriefing.utils.events.UserDetailsEvent

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no state, and each method returns right after enqueueing a single call.
 */
class CommonApiCalls {
    fun callPrivacyAcceptanceApi(requester: String, accepted: Boolean, oathApiResponse: OAuthTokenModel?) {
        // When the token model or its accessToken is null, no call is built and no event is ever
        // posted, so a subscriber waiting on this requester gets nothing.
        val call: Call<PrivacyPolicyModel>? = oathApiResponse?.accessToken?.let { RetrofitController.getInstance()?.getBriefingTempApi(it)?.getPrivacyAcceptanceApi(accepted) }
        call?.enqueue(object : Callback<PrivacyPolicyModel> {
            override fun onResponse(call: Call<PrivacyPolicyModel>?, response: Response<PrivacyPolicyModel>?) {
                // Success needs an HTTP 2xx reply, a body, and status == true; anything else,
                // including status false, posts a null model.
                if (response != null && response.isSuccessful && response.body() != null &&
                    response.body()?.status == true) {
                    // Token details are stored only after a successful acceptance; a successful
                    // decline leaves stored tokens as they were.
                    if (accepted)
                        MiscUtils.setTokenDetails(oathApiResponse)
                    EventBus.getDefault().post(PrivacyPolicyEvent(requester, response.body()!!, accepted))
                } else {
                    EventBus.getDefault().post(PrivacyPolicyEvent(requester, null, accepted))
                }
            }

            // A transport failure is reported exactly like a rejected reply, with a null model.
            override fun onFailure(call: Call<PrivacyPolicyModel>?, t: Throwable?) {
                EventBus.getDefault().post(PrivacyPolicyEvent(requester, null, accepted))
            }
        })
    }

    fun callApiToGetPolicyAcceptanceStatus(requester: String, oathApiResponse: OAuthTokenModel?) {
        // This follows the same null-token rule as above: nothing is enqueued and no event is
        // sent.
        val call: Call<PolicyAcceptanceModel>? = oathApiResponse?.accessToken?.let { RetrofitController.getInstance()?.getBriefingTempApi(it)?.getPolicyAcceptanceStatusApi() }
        call?.enqueue(object : Callback<PolicyAcceptanceModel> {
            override fun onResponse(call: Call<PolicyAcceptanceModel>?, response: Response<PolicyAcceptanceModel>?) {
                // Here the body's data flag must be true, so a valid reply saying the policy is
                // not accepted posts (null, false), just as an error does.
                if (response != null && response.isSuccessful && response.body() != null &&
                    response.body()?.data == true) {
                    EventBus.getDefault().post(PolicyAcceptanceStatusEvent(requester, response.body(), true))
                } else {
                    EventBus.getDefault().post(PolicyAcceptanceStatusEvent(requester, null, false))
                }
            }

            override fun onFailure(call: Call<PolicyAcceptanceModel>?, t: Throwable?) {
                EventBus.getDefault().post(PolicyAcceptanceStatusEvent(requester, null, false))
            }
        })
    }

    /**
     * If RetrofitController or the API it returns is null, the call is skipped silently and no
     * UserDetailsEvent arrives.
     */
    fun callApiToGetBriefingUserDetails(token: String) {
        RetrofitController.getInstance()?.getBriefingTempApi(token)?.getBriefingUserDetails()?.enqueue(object :
            Callback<BriefingUserDetailsModel> {
            override fun onFailure(call: Call<BriefingUserDetailsModel>, t: Throwable) {
                EventBus.getDefault().post(UserDetailsEvent(null, true))
            }

            override fun onResponse(call: Call<BriefingUserDetailsModel>, response: Response<BriefingUserDetailsModel>) {
                // The raw response is forwarded even for 4xx or 5xx codes, so subscribers must
                // check isSuccessful and the body themselves.
                EventBus.getDefault().post(UserDetailsEvent(response, true))
            }

        })
    }

    /**
     * Describes this install for the server: OS release, app version, device model, FCM token and
     * the notification choice.
     */
    fun callApiToSaveUserDevice(userId: String, pInfo: PackageInfo?, fcmToken: String?, notificationOpted: Boolean) {
        val requestBody =  RequestBody()
        requestBody.app_name = "vdc"
        requestBody.version = Build.VERSION.RELEASE
        requestBody.app_version = pInfo?.versionName
        requestBody.deviceToken = fcmToken
        requestBody.model_no = Build.MODEL
        requestBody.os = "Android"
        requestBody.userId = userId
        requestBody.notification_opted = notificationOpted

        // This goes through briefingApi rather than the token-based API, and userId is sent both
        // in the body and as a separate argument.
        val call: Call<SaveUserDeviceModel>?  = RetrofitController.getInstance()?.briefingApi?.getSaveUserDevice(requestBody, userId)
        call?.enqueue(object : Callback<SaveUserDeviceModel> {
            override fun onResponse(call: Call<SaveUserDeviceModel>, response: Response<SaveUserDeviceModel>) {
                // Opting out clears all stored preferences once the call completes, whatever the
                // HTTP result; onFailure does the same.
                if(!notificationOpted){
                    SharedPrefsUtils.getInstance()?.clearAllStoreData()
                }
                // Unsuccessful replies are only logged: 401 has its own message, 400 and forbidden
                // share one, and other codes are not logged.
                if (!response.isSuccessful) {
                    when {
                        response.code() == Constants.ERROR_CODE_UNAUTHORISED -> Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN ->
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app"
                            )
                    }

                }
            }

            override fun onFailure(call: Call<SaveUserDeviceModel>, t: Throwable) {
                if(!notificationOpted){
                    SharedPrefsUtils.getInstance()?.clearAllStoreData()
                }
            }
        })
    }

}
