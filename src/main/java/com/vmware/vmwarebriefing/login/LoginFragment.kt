package com.vmware.vmwarebriefing.login

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.dashboard.DashboardFragment
import com.vmware.vmwarebriefing.utils.ApteligentAnalyticsTracker
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.PermissionUtils
import com.vmware.vmwarebriefing.utils.events.PolicyAcceptanceStatusEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Login by passcode: typed, from a passcode link (argument "code") or read from a QR code
 * (setCode). The passcode is exchanged for a token, then the policy status decides: accepted
 * stores the token and goes on, otherwise the policy screen asks for consent with that token.
 * Also asks for a new passcode by e-mail and leads to the web sign-in.
 */
class LoginFragment : Fragment() {

    companion object {
        /**
         * Set once the dashboard has asked for the location permission in this process.
         */
        var locPermissionRequested = false

        private var scannedCode: String? = null

        /**
         * After the policy-status check of a sign-in: an accepted policy stores the token and goes
         * on to the dashboard or the walkthrough; otherwise the policy screen, told who asked.
         */
        fun continueAfterPolicyStatus(mainActivity: MainActivity?, accepted: Boolean, oauthToken: OAuthTokenModel?, requester: String) {
            if (accepted) {
                MiscUtils.setTokenDetails(oauthToken)
                if (SharedPrefsUtils.getInstance()?.walkThrough == true) {
                    mainActivity?.openFragment(DashboardFragment(), true)
                } else {
                    mainActivity?.openFragment(WalkthroughFragment(), false)
                }
            } else {
                val privacyPolicyFragment = PrivacyPolicyFragment()
                val bundle = Bundle()
                bundle.putSerializable("oath", oauthToken)
                bundle.putString("fragmentName", requester)
                privacyPolicyFragment.arguments = bundle
                mainActivity?.openFragment(privacyPolicyFragment, true)
            }
        }

        /**
         * The QR scanner hands the read text here; it is used when the login screen shows again.
         */
        fun setCode(code: String?) {
            scannedCode = code
        }
    }

    private var mainActivity: MainActivity? = null
    private var oauthToken: OAuthTokenModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow(ApteligentAnalyticsTracker.LOGIN_USING_PASSCODE_FLOW)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow(ApteligentAnalyticsTracker.LOGIN_USING_PASSCODE_FLOW)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.showBottomNavBar(View.GONE)
        mainActivity?.setDrawerEnabled(false)
        view.findViewById<Button>(R.id.btn_login).setOnClickListener(onClickListener)
        view.findViewById<Button>(R.id.btn_scan_qr).setOnClickListener(onClickListener)
        view.findViewById<TextView>(R.id.tv_new_passcode).setOnClickListener(onClickListener)
        view.findViewById<Button>(R.id.btn_send_passcode).setOnClickListener(onClickListener)
        view.findViewById<Button>(R.id.btn_web_login).setOnClickListener(onClickListener)
    }

    override fun onResume() {
        super.onResume()
        // A passcode link's code is used once; a scanned one likewise.
        val linkCode = arguments?.getString("code")
        arguments?.remove("code")
        val code = linkCode ?: scannedCode?.let { passcodeFrom(it) }
        scannedCode = null
        if (code != null) {
            requireView().findViewById<EditText>(R.id.et_passcode).setText(code)
            loginWithPasscode(code)
        }
    }

    /**
     * The QR text is either the bare passcode or a passcode link ending in /passcode/<code>.
     */
    private fun passcodeFrom(text: String): String {
        val uri = Uri.parse(text.trim())
        return if (uri.path?.contains("/passcode") == true && !uri.lastPathSegment.isNullOrEmpty())
            uri.lastPathSegment!! else text.trim()
    }

    private val onClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.btn_login -> loginWithPasscode(requireView().findViewById<EditText>(R.id.et_passcode).text.toString().trim())
            R.id.btn_scan_qr -> openQrScanner()
            R.id.tv_new_passcode -> requireView().findViewById<LinearLayout>(R.id.ll_new_passcode).visibility = View.VISIBLE
            R.id.btn_send_passcode -> requestNewPasscode(requireView().findViewById<EditText>(R.id.et_email).text.toString().trim())
            R.id.btn_web_login -> mainActivity?.openFragment(WebLoginFragment(), true)
        }
    }

    private fun openQrScanner() {
        if (PermissionUtils().checkForPermission(mainActivity!!, Manifest.permission.CAMERA)) {
            mainActivity?.openFragment(QRScannerFragment(), true)
        } else {
            PermissionUtils().checkAndHandlePermissionsFromFragment(this, arrayOf(Manifest.permission.CAMERA),
                PermissionUtils.PERMISSION_REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionUtils.PERMISSION_REQ_CAMERA &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mainActivity?.openFragment(QRScannerFragment(), true)
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun isOnline(): Boolean {
        if (MiscUtils.isNetworkConnected(mainActivity!!)) return true
        MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK,
            getString(R.string.no_network_connection_error_title),
            getString(R.string.no_network_connection_error_message),
            getString(R.string.ok), null, false)
        return false
    }

    private fun showProgress(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.pb_login)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showApiFailure() {
        MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops),
            getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)
    }

    private fun loginWithPasscode(passcode: String) {
        if (passcode.isEmpty()) {
            requireView().findViewById<EditText>(R.id.et_passcode).error = getString(R.string.login_enter_passcode)
            return
        }
        if (!isOnline()) return
        showProgress(true)
        RetrofitController.getInstance()?.briefingApi?.validatePasscode("passcode", passcode)?.enqueue(object : Callback<OAuthTokenModel> {
            override fun onResponse(call: Call<OAuthTokenModel>, response: Response<OAuthTokenModel>) {
                if (!isAdded) return
                val token = response.body()
                if (response.isSuccessful && token?.accessToken != null) {
                    // The token is kept here until the policy status is known; only acceptance stores it.
                    oauthToken = token
                    CommonApiCalls().callApiToGetPolicyAcceptanceStatus(LoginFragment::class.java.simpleName, token)
                } else {
                    showProgress(false)
                    MiscUtils.showDialog(mainActivity!!, Constants.PASSCODE_INVALID, getString(R.string.passcode_invalid_title),
                        getString(R.string.passcode_invalid_message), getString(R.string.ok), null, false)
                }
            }

            override fun onFailure(call: Call<OAuthTokenModel>, t: Throwable) {
                if (!isAdded) return
                showProgress(false)
                showApiFailure()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPolicyAcceptanceStatus(event: PolicyAcceptanceStatusEvent) {
        if (event.requester != LoginFragment::class.java.simpleName || !isAdded) return
        showProgress(false)
        continueAfterPolicyStatus(mainActivity, event.accepted, oauthToken, LoginFragment::class.java.simpleName)
    }

    /**
     * A client token first, then the passcode request for the e-mail address with it.
     */
    private fun requestNewPasscode(email: String) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showInvalidEmail()
            return
        }
        if (!isOnline()) return
        showProgress(true)
        RetrofitController.getInstance()?.briefingApi?.getPasscodeOAuthToken()?.enqueue(object : Callback<OAuthTokenModel> {
            override fun onResponse(call: Call<OAuthTokenModel>, response: Response<OAuthTokenModel>) {
                if (!isAdded) return
                val accessToken = response.body()?.accessToken
                if (response.isSuccessful && accessToken != null) {
                    sendPasscodeRequest(email, accessToken)
                } else {
                    showProgress(false)
                    showApiFailure()
                }
            }

            override fun onFailure(call: Call<OAuthTokenModel>, t: Throwable) {
                if (!isAdded) return
                showProgress(false)
                showApiFailure()
            }
        })
    }

    private fun sendPasscodeRequest(email: String, accessToken: String) {
        val requestBody = RequestBody()
        requestBody.email = email
        RetrofitController.getInstance()?.getBriefingTempApi(accessToken)?.generatePasscode(requestBody)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (!isAdded) return
                showProgress(false)
                when {
                    response.isSuccessful -> {
                        requireView().findViewById<LinearLayout>(R.id.ll_new_passcode).visibility = View.GONE
                        MiscUtils.showDialog(mainActivity!!, Constants.PASSCODE_GENERATED, getString(R.string.passcode_sent_title),
                            getString(R.string.passcode_sent_message), getString(R.string.ok), null, false)
                    }
                    // The server knows no attendee with this address.
                    response.code() in 400..499 -> showInvalidEmail()
                    else -> showApiFailure()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (!isAdded) return
                showProgress(false)
                showApiFailure()
            }
        })
    }

    private fun showInvalidEmail() {
        MiscUtils.showDialog(mainActivity!!, Constants.EMAIL_INVALID, getString(R.string.oops),
            getString(R.string.please_enter_a_valid_email_address), getString(R.string.ok), null, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
