package com.vmware.vmwarebriefing.login

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.common.utils.UrlUtils
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.PolicyAcceptanceStatusEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Web sign-in for internal attendees: the sign-in page runs in a WebView; its redirect to the
 * redirect_uri carries the authorization code, which is exchanged for a token. The policy status
 * then decides as on the passcode login, with this screen as requester, so an accepted user is
 * marked internal.
 */
class WebLoginFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private var oauthToken: OAuthTokenModel? = null

    /**
     * The redirect_uri the sign-in URL names; the server sends the browser there with the code.
     */
    private val redirectUri: String = Uri.parse(UrlUtils.getSsoUrl()).getQueryParameter("redirect_uri") ?: ""

    private val webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleRedirect(request.url.toString())
        }

        // Before API 24 the WebView calls only this form.
        @Suppress("OverridingDeprecatedMember", "DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleRedirect(url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            this@WebLoginFragment.view?.findViewById<ProgressBar>(R.id.pb_web_login)?.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.showBottomNavBar(View.GONE)
        mainActivity?.setDrawerEnabled(false)
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        view.findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.web_login_title)
        // Back in the toolbar returns to the passcode login (the system back leaves the app here).
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener {
            mainActivity?.supportFragmentManager?.popBackStack()
        }

        val webView = view.findViewById<WebView>(R.id.wv_web_login)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient
        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok), null, false)
            view.findViewById<ProgressBar>(R.id.pb_web_login).visibility = View.GONE
        } else {
            webView.loadUrl(UrlUtils.getSsoUrl())
        }
    }

    /**
     * True when the url is the redirect back to the app: it is not loaded, its code is exchanged.
     */
    private fun handleRedirect(url: String): Boolean {
        if (redirectUri.isEmpty() || !url.startsWith(redirectUri)) return false
        val code = Uri.parse(url).getQueryParameter("code")
        if (code.isNullOrEmpty()) {
            showApiFailure()
        } else {
            view?.findViewById<ProgressBar>(R.id.pb_web_login)?.visibility = View.VISIBLE
            exchangeCode(code)
        }
        return true
    }

    private fun exchangeCode(code: String) {
        RetrofitController.getInstance()?.briefingApi?.getOAuthToken(code)?.enqueue(object : Callback<OAuthTokenModel> {
            override fun onResponse(call: Call<OAuthTokenModel>, response: Response<OAuthTokenModel>) {
                if (!isAdded) return
                val token = response.body()
                if (response.isSuccessful && token?.accessToken != null) {
                    // Kept until the policy status is known; only acceptance stores it.
                    oauthToken = token
                    CommonApiCalls().callApiToGetPolicyAcceptanceStatus(WebLoginFragment::class.java.simpleName, token)
                } else {
                    showApiFailure()
                }
            }

            override fun onFailure(call: Call<OAuthTokenModel>, t: Throwable) {
                if (!isAdded) return
                showApiFailure()
            }
        })
    }

    private fun showApiFailure() {
        view?.findViewById<ProgressBar>(R.id.pb_web_login)?.visibility = View.GONE
        MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops),
            getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPolicyAcceptanceStatus(event: PolicyAcceptanceStatusEvent) {
        if (event.requester != WebLoginFragment::class.java.simpleName || !isAdded) return
        view?.findViewById<ProgressBar>(R.id.pb_web_login)?.visibility = View.GONE
        if (event.accepted) {
            // As MainActivity does after a consent given from the web sign-in.
            SharedPrefsUtils.getInstance()?.isInternalAttendee = true
            SharedPrefsUtils.getInstance()?.isPartnerPersonaAttendee = false
        }
        LoginFragment.continueAfterPolicyStatus(mainActivity, event.accepted, oauthToken, WebLoginFragment::class.java.simpleName)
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
