/*
 * Runs a policy agreement screen that first asks for the signed-in user's briefing details, picks
 * a briefing center from them, checks access to that center's policy, then loads the returned
 * policy HTML into a WebView. The user-details answer comes back as an EventBus event rather than
 * a return value, so the chain only continues while the fragment is registered between onStart and
 * onStop. Two chained Retrofit calls both need the access token from the "oath" argument and a
 * chosen briefingCenterId. SSL errors raised by the WebView go through one consent dialog whose
 * answer is cached and applied to any handlers queued while it was open. Agree and disagree taps
 * report the choice through CommonApiCalls.
 */
package com.vmware.vmwarebriefing.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel
import com.vmware.vmwarebriefing.common.networks.model.PrivacyPolicyModel
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.BriefingUserDetailsModel
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.Data
import com.vmware.vmwarebriefing.common.networks.model.privacyPolicy.PrivacyModel
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils.getFormattedDateTimeObject
import com.vmware.vmwarebriefing.utils.MiscUtils.isNetworkConnected
import com.vmware.vmwarebriefing.utils.MiscUtils.showDialog
import com.vmware.vmwarebriefing.utils.events.DialogEvents
import com.vmware.vmwarebriefing.utils.events.UserDetailsEvent

import java.io.Serializable
import java.util.Collections
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PrivacyPolicyFragment : Fragment() {
    /**
     * Set in onAttach by casting the context; most methods force-unwrap it, so they assume the
     * fragment is attached to a MainActivity.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Read from the "oath" argument and cast to OAuthTokenModel wherever a token is needed; when
     * it is null, every request method skips its call.
     */
    var oathObject: Serializable? = null
    /**
     * Compared with WebLoginFragment's simple name when Agree is tapped, to choose the caller name
     * passed to the acceptance API.
     */
    private var fragmentName: String? = null
    /**
     * Holds SSL handlers that arrive while the consent dialog is open or the fragment is not
     * added; clearSSLQueue answers all of them with the user's single decision.
     */
    private val sslErrorQueue = ArrayList<SslErrorHandler>(0)
    /**
     * Set just before the consent dialog is shown; while true, further SSL errors are queued
     * instead of opening a second dialog.
     */
    private var isSSLErrorShown = false
    /**
     * Chosen in onUserDetailsResponse and force-unwrapped by both policy calls, so it must be set
     * before either runs; null after the selection loop means no briefing qualified.
     */
    private var briefingCenterId: String? = null
    /**
     * Three states: null means the user has not been asked yet, true means proceed and false means
     * cancel for all later SSL errors.
     */
    private var isUserConsentGiven: Boolean? = null
    private var commonApiCalls: CommonApiCalls = CommonApiCalls()

    init {
        // Keeps this instance across configuration changes, so fields such as briefingCenterId and
        // the SSL consent survive rotation.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // When arguments are supplied, they must contain "oath", because a missing value makes
            // the cast to non-null Serializable throw.
            oathObject = arguments?.getSerializable("oath") as Serializable
            fragmentName = arguments?.getString("fragmentName")
        }
        // The flow starts here and ends in onCreateView, so it spans only the time until the
        // layout is inflated.
        Crittercism.beginUserFlow("VBC Policy Agreement Screen Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow("VBC Policy Agreement Screen Visit")
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }


    /**
     * Toolbar and listener setup read the fragment's view, which exists only after onCreateView
     * returns; setupWebView runs last because it starts the network chain.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()
        setupListeners()
        setupWebView()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Does not touch the WebView itself; it only starts the user-details request, whose answer
     * arrives later in onUserDetailsResponse. Without a network, it shows the shared no-network
     * dialog and hides the spinner.
     */
    private fun setupWebView() {
        if (!isNetworkConnected(mainActivity!!)) {
            showDialog(
                mainActivity!!,
                Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok)
            )
            val pb = view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)
            pb?.visibility = View.GONE
            return
        }
        val briefingToken = if (oathObject == null) null else (oathObject as OAuthTokenModel).accessToken

        if (briefingToken != null) {
            // The result is posted as a UserDetailsEvent, not returned here.
            CommonApiCalls().callApiToGetBriefingUserDetails(briefingToken)
        }
    }

    private fun setupListeners() {
        view?.findViewById<Button>(R.id.btn_agree)?.setOnClickListener(onClickListener)
        view?.findViewById<Button>(R.id.btn_disagree)?.setOnClickListener(onClickListener)


        // The Agree button's enabled state follows the checkbox, and onPageFinished enables the
        // checkbox, so agreeing becomes possible once the policy page has loaded.
        view?.findViewById<CheckBox>(R.id.cb_terms)?.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            val agreeBtn = view?.findViewById<Button>(R.id.btn_agree)
            agreeBtn?.isEnabled = isChecked
        }


    }

    private fun setupToolbar() {
        val toolbar = view?.findViewById<Toolbar>(R.id.layout_toolbar)
        toolbar?.setBackgroundResource(R.drawable.ic_toolbar_bg)
        val leftIcon = view?.findViewById<ImageButton>(R.id.iv_toolbar_back)
        leftIcon?.visibility = View.VISIBLE
        val title = view?.findViewById<TextView>(R.id.tv_toolbar_title)
        title?.text = getString(R.string.caps_policy_agreement)
        val rightIcon = view?.findViewById<ImageButton>(R.id.iv_toolbar_hamburger)
        rightIcon?.visibility = View.GONE
        // The back arrow shares the fragment-wide listener, which decides what to do by comparing
        // the clicked view.
        leftIcon?.setOnClickListener(onClickListener)
    }

    /**
     * First of two chained calls. It fetches a PrivacyModel for briefingCenterId, but its body is
     * only checked for non-null before callGetPrivacyPolicyApi runs. A 401 response opens the
     * passcode-expired dialog, whose buttons onDialogEvent turns into a logout. A 400 or 403
     * response forces logout at once. Other unsuccessful codes normally carry a null body in
     * Retrofit, so the chain simply stops.
     */
    private fun callApiToGetPrivacyPolicy() {
        if (!isNetworkConnected(mainActivity!!)) {
            showDialog(
                mainActivity!!,
                Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok)
            )
            val pb = view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)
            pb?.visibility = View.GONE
            return
        }
        val briefingToken = if (oathObject == null) null else (oathObject as OAuthTokenModel).accessToken

        // The call is null when there is no token or no RetrofitController instance, and then
        // enqueue is skipped through the safe call.
        val privacyCall: Call<PrivacyModel>? =
            briefingToken?.let { RetrofitController.instance?.getBriefingTempApi(it)?.getPrivacyPolicy(briefingCenterId!!) }
        privacyCall?.enqueue(object : Callback<PrivacyModel?> {
            override fun onResponse(call: Call<PrivacyModel?>, response: retrofit2.Response<PrivacyModel?>) {

                // Callbacks can arrive after the fragment is detached; returning early avoids
                // getString and activity access without a host.
                if (!isAdded) return
                if (!response.isSuccessful) {
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        showDialog(
                            mainActivity!!,
                            Constants.PASSCODE_EXPIRED,
                            getString(R.string.passcode_expired),
                            getString(R.string.passcode_generate_new),
                            getString(R.string.caps_cancel),
                            getString(R.string.okay),
                            false
                        )
                        return
                    } else if (response.code() == Constants.ERROR_CODE_400 ||  response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                        Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                        mainActivity?.forceLogout()
                        return
                    }
                }
                if (response.body() != null) {
                    callGetPrivacyPolicyApi()
                }
            }

            override fun onFailure(call: Call<PrivacyModel?>, t: Throwable) {
                if (!isAdded) return
            }
        })
    }

    /**
     * Second call in the chain, with the same error handling as the first, except that it returns
     * after any unsuccessful response. A successful body is passed to loadWebView.
     */
    private fun callGetPrivacyPolicyApi() {

        val briefingToken = if (oathObject == null) null else (oathObject as OAuthTokenModel).accessToken

        val privacyPolicyCall: Call<PrivacyPolicyModel>? =
            briefingToken?.let { RetrofitController.instance?.getBriefingTempApi(it)?.getVBCPrivacyPolicy(briefingCenterId!!) }
        privacyPolicyCall?.enqueue(object : Callback<PrivacyPolicyModel?> {
            override fun onResponse(call: Call<PrivacyPolicyModel?>, response: retrofit2.Response<PrivacyPolicyModel?>) {

                if (!isAdded) return
                if (!response.isSuccessful) {
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        showDialog(
                            mainActivity!!,
                            Constants.PASSCODE_EXPIRED,
                            getString(R.string.passcode_expired),
                            getString(R.string.passcode_generate_new),
                            getString(R.string.caps_cancel),
                            getString(R.string.okay),
                            false
                        )
                    } else if (response.code() == Constants.ERROR_CODE_400 ||  response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                        Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                        mainActivity?.forceLogout()
                    }
                    return
                }
                if (response.body() != null) {
                    loadWebView(response.body()!!)
                }
            }

            override fun onFailure(call: Call<PrivacyPolicyModel?>, t: Throwable) {

            }
        })
    }

    /**
     * An empty or null message hides both the WebView and the spinner. Otherwise it configures the
     * WebView settings, installs the client, checks the network again and loads the HTML.
     */
    private fun loadWebView(response: PrivacyPolicyModel) {
        if (!TextUtils.isEmpty(response.message)) {
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.javaScriptEnabled = true
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.javaScriptCanOpenWindowsAutomatically = true
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.pluginState = WebSettings.PluginState.ON
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.setAppCacheEnabled(true)
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.allowFileAccessFromFileURLs
            view?.findViewById<WebView?>(R.id.wv_privacy)?.settings?.allowUniversalAccessFromFileURLs
            // Handles links inside the policy page and the page-finished and SSL callbacks for it.
            view?.findViewById<WebView?>(R.id.wv_privacy)?.webViewClient = object : WebViewClient() {
                // mailto links become an ACTION_SENDTO intent that carries only the parsed
                // recipient. All other URLs are reloaded in this same WebView. It returns true in
                // every case, so the WebView never navigates on its own.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.toString().startsWith("mailto:")) {
                        if (mainActivity != null) {
                            val mt = MailTo.parse(request.url.toString())
                            val i = Intent(Intent.ACTION_SENDTO)
                            i.data = Uri.parse("mailto:" + mt.to)
                            startActivity(i)
                            return true
                        }
                    } else {
                        view.loadUrl(request.url.toString())
                    }
                    return true
                }

                // Reveals the page only when loading ends: the spinner hides, the WebView shows
                // and the checkbox becomes usable.
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    this@PrivacyPolicyFragment.view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
                    this@PrivacyPolicyFragment.view?.findViewById<CheckBox>(R.id.cb_terms)?.isEnabled = true
                    this@PrivacyPolicyFragment.view?.findViewById<WebView?>(R.id.wv_privacy)?.visibility = View.VISIBLE
                }


                // Once the user has answered the consent dialog, later errors reuse that answer
                // without asking again.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    if (isUserConsentGiven == false) { //means user gave or cancel consent..no need to ask for consent again
                        handler.cancel()
                    } else if (isUserConsentGiven == true) {
                        handler.proceed()
                    } else {
                        takeSSLConsentFromUser(handler, error)
                    }
                }
            }
            if (!isNetworkConnected(mainActivity!!)) {
                showDialog(
                    mainActivity!!,
                    Constants.NO_NETWORK,
                    getString(R.string.no_network_connection_error_title),
                    getString(R.string.no_network_connection_error_message),
                    getString(R.string.ok)
                )
                view?.findViewById<WebView?>(R.id.wv_privacy)?.visibility = View.GONE
                view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
            } else {
                // loadData treats its content as URL-encoded, so '%' and '#' are escaped. '%' is
                // replaced first so the '%' added by "%23" is not escaped again. For example, "50%
                // #1" becomes "50%25 %231".
                view?.findViewById<WebView?>(R.id.wv_privacy)
                    ?.loadData(response.message!!.replace("%", "%25").replace("#", "%23"), "text/html", "UTF-8")
            }
        } else {
            view?.findViewById<WebView?>(R.id.wv_privacy)?.visibility = View.GONE
            view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
        }
    }

    /**
     * Builds the consent dialog for the first SSL error and queues the rest. The message starts
     * with the generic ssl_error text unless primaryError is one of four known kinds; for example,
     * SSL_EXPIRED yields the ssl_expired text followed by ssl_continue_anyway.
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {
        if (!isAdded || isSSLErrorShown) {
            // Queued handlers stay pending until clearSSLQueue answers them.
            sslErrorQueue.add(handler)
        } else {
            val builder = AlertDialog.Builder(mainActivity!!)
            var errorMsg = mainActivity!!.getString(R.string.ssl_error)
            when (error.primaryError) {
                SslError.SSL_NOTYETVALID -> errorMsg = mainActivity!!.getString(R.string.ssl_not_yet_valid)
                SslError.SSL_EXPIRED -> errorMsg = mainActivity!!.getString(R.string.ssl_expired)
                SslError.SSL_IDMISMATCH -> errorMsg = mainActivity!!.getString(R.string.ssl_hostname_mismatch)
                SslError.SSL_UNTRUSTED -> errorMsg = mainActivity!!.getString(R.string.ssl_untrusted)
            }
            errorMsg += mainActivity!!.getString(R.string.ssl_continue_anyway)
            builder.setTitle(mainActivity!!.getString(R.string.ssl_error))
            builder.setMessage(errorMsg)
            // Only its buttons close it; Back would leave isSSLErrorShown set with nothing answered.
            builder.setCancelable(false)
            // Consent is stored before the handlers are released, so any error raised afterwards
            // proceeds directly in onReceivedSslError.
            builder.setPositiveButton(mainActivity!!.getString(R.string.ssl_continue)) { dialogInterface: DialogInterface, i: Int ->
                isUserConsentGiven = true
                clearSSLQueue(true)
                handler.proceed()
                dialogInterface.dismiss()
            }
            // Declining cancels every queued request and leaves the screen if the fragment is
            // still added.
            builder.setNegativeButton(mainActivity!!.getString(R.string.ssl_cancel)) { dialogInterface: DialogInterface, i: Int ->
                isUserConsentGiven = false
                clearSSLQueue(false)
                if (isAdded)
                    mainActivity!!.onBackPressed()
                dialogInterface.dismiss()
            }
            val dialog = builder.create()
            // The dialog's buttons can be looked up only once it is shown, so their colors are set
            // in the show listener.
            dialog.setOnShowListener {
                val cancelbtn = dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)
                cancelbtn.setTextColor(
                    ContextCompat.getColor(
                        mainActivity!!,
                        R.color.colorPrimary
                    )
                )
                val okbtn = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                okbtn.setTextColor(
                    ContextCompat.getColor(
                        mainActivity!!,
                        R.color.colorPrimary
                    )
                )
            }
            // The flag is raised before show, so errors reported while the dialog is visible are
            // queued instead of opening another dialog.
            if (isAdded) {
                isSSLErrorShown = true
                dialog.show()
            }
        }
    }

    /**
     * Identifies the tapped view by comparing it with views looked up at click time; each branch
     * first checks the network and shows the no-network dialog if it is down.
     */
    private val onClickListener = View.OnClickListener {
        when (it) {
            view?.findViewById<Button>(R.id.btn_agree) -> {
                if (!isNetworkConnected(mainActivity!!)) {
                    showDialog(
                        mainActivity!!,
                        Constants.NO_NETWORK,
                        getString(R.string.no_network_connection_error_title),
                        getString(R.string.no_network_connection_error_message),
                        getString(R.string.ok)
                    )
                } else {
                    // The caller name sent with the acceptance is WebLoginFragment's name when
                    // this screen was opened from there, and this class's name otherwise.
                    if (!fragmentName.isNullOrBlank() && fragmentName == WebLoginFragment::class.java.simpleName)
                        commonApiCalls.callPrivacyAcceptanceApi(
                            WebLoginFragment::class.java.simpleName,
                            true,
                            oathObject as OAuthTokenModel?
                        )
                    else
                        commonApiCalls.callPrivacyAcceptanceApi(
                            this.javaClass.simpleName, true, oathObject as OAuthTokenModel?)
                }

            }
            view?.findViewById<Button>(R.id.btn_disagree) -> {
                if (!isNetworkConnected(mainActivity!!)) {
                    showDialog(
                        mainActivity!!,
                        Constants.NO_NETWORK,
                        getString(R.string.no_network_connection_error_title),
                        getString(R.string.no_network_connection_error_message),
                        getString(R.string.ok)
                    )
                } else {
                    // Reports the refusal and leaves the screen at once, without waiting for the
                    // acceptance response.
                    commonApiCalls.callPrivacyAcceptanceApi(
                        this.javaClass.simpleName,
                        false, oathObject as OAuthTokenModel?
                    )
                    mainActivity!!.onBackPressed()
                }

            }

            view?.findViewById<ImageButton>(R.id.iv_toolbar_back) -> {
                mainActivity!!.onBackPressed()
            }
        }
    }

    /**
     * Answers every queued handler with the same decision.
     */
    private fun clearSSLQueue(hasConsent: Boolean) {
        if (hasConsent) { //User gave consent..Allow flow
            for (queuedHandler in sslErrorQueue) {
                queuedHandler.proceed()
            }
        } else { // User cancelled ..trigger handler to cancel the http request.
            for (queuedHandler in sslErrorQueue) {
                queuedHandler.cancel()
            }
        }
    }

    /**
     * A null response shows the generic failure dialog and hides the spinner. 401, 400 and 403
     * force logout. A list whose first entry has a non-blank center id is searched in order for
     * the first ongoing briefing (now between start and end) or upcoming one (now before start).
     * For example, at 10:00 an 08:00–09:00 entry is skipped and a 09:30–11:00 entry is chosen. Any
     * other body shows the no-briefing dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserDetailsResponse(userDetailsEvent: UserDetailsEvent) {
        if(!isAdded)
            return
        if (userDetailsEvent.response == null) {
            showDialog(
                mainActivity!!,
                Constants.API_FAILURE,
                getString(R.string.oops),
                getString(R.string.something_went_wrong_please_try_again_later),
                getString(R.string.ok)
            )
            view?.findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
            return
        }

        val userDetailsResponse: Response<BriefingUserDetailsModel> = userDetailsEvent.response!!

        if(!userDetailsResponse.isSuccessful){
            if (userDetailsResponse.code() == Constants.ERROR_CODE_UNAUTHORISED || userDetailsResponse.code() == Constants.ERROR_CODE_400 ||  userDetailsResponse.code() == Constants.ERROR_CODE_FORBIDDEN) {
                Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                mainActivity?.forceLogout()
                return
            }
        }
        // Only the first entry's center id is checked here, and that check decides between
        // selection and the no-briefing dialog.
        if (userDetailsResponse.body() != null && (userDetailsResponse.body()?.data != null && userDetailsResponse.body()?.data!!.isNotEmpty()) &&
            (!userDetailsResponse.body()?.data!![0]?.briefingCenterId.isNullOrBlank())
        ) {
            for (data in userDetailsResponse.body()?.data!!) {
                val startTime = getFormattedDateTimeObject(
                    "${data?.scheduledDate} ${data?.startTime}",
                    "yyyy-MM-dd HH:mm:ss"
                )
                val endTime = getFormattedDateTimeObject(
                    "${data?.scheduledEndDate} ${data?.endTime}",
                    "yyyy-MM-dd HH:mm:ss"
                )
                // Start and end are built by joining each entry's date and time, parsed as
                // "yyyy-MM-dd HH:mm:ss".
                if ((Date().before(endTime) && Date().after(startTime)) || (Date().before(startTime))) {
                    briefingCenterId = data!!.briefingCenterId!!
                    callApiToGetPrivacyPolicy()
                    break
                }
            }
            if (briefingCenterId == null) {
                // No ongoing or upcoming briefing: fall back to the one with the latest start
                Collections.sort(
                    userDetailsResponse.body()?.data!!,
                    Comparator<Data> { o1: Data, o2: Data ->
                        if (o2.scheduledDate == null || o1.scheduledDate == null) 0 else {
                            val startDate1 = getFormattedDateTimeObject(
                                "${o1.scheduledDate!!} ${o1.startTime!!}",
                                "yyyy-MM-dd HH:mm:ss"
                            )
                            val startDate2 = getFormattedDateTimeObject(
                                "${o2.scheduledDate!!} ${o2.startTime!!}",
                                "yyyy-MM-dd HH:mm:ss"
                            )
                            startDate1!!.compareTo(startDate2)
                        }
                    })

                // After the ascending sort, the last element has the latest start.
                briefingCenterId = userDetailsResponse.body()?.data!![userDetailsResponse.body()?.data!!.size - 1]?.briefingCenterId
                if(briefingCenterId.isNullOrBlank()) {
                    showDialog(
                        mainActivity!!,
                        Constants.NO_BRIEFING_SCHEDULED,
                        getString(R.string.no_briefings_scheduled),
                        getString(R.string.please_contact_admin),
                        getString(R.string.okay)
                    )
                    return
                }
                callApiToGetPrivacyPolicy()
            }
        }else{
            showDialog(
                mainActivity!!,
                Constants.NO_BRIEFING_SCHEDULED,
                getString(R.string.no_briefings_scheduled),
                getString(R.string.please_contact_admin),
                getString(R.string.okay)
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host is not a MainActivity, since the cast is unchecked.
        mainActivity = context as MainActivity
    }

    override fun onStart() {
        super.onStart()
        // Both subscriber methods receive events only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        if (dialogEvents.dialogId == Constants.PASSCODE_EXPIRED) {
            if (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE || dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE) {
                mainActivity!!.forceLogout()
            }
        } else if (dialogEvents.dialogId == Constants.NO_BRIEFING_SCHEDULED) {
            if (dialogEvents.btnId ==  DialogInterface.BUTTON_NEUTRAL || dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE || dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE) {
                mainActivity?.forceLogout()
            }
        }
    }
}
