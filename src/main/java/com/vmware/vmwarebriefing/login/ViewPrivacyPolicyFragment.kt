/*
 * Shows the privacy policy of the user's briefing center and lets the user tick a checkbox to
 * enable the agree button. After the view is set up, setupWebView asks CommonApiCalls for the
 * user's briefing details, and the answer comes back on the EventBus as a UserDetailsEvent in
 * onUserDetailsResponse. That handler picks a briefingCenterId, then callApiToGetPrivacyPolicy and
 * callGetPrivacyPolicyApi run in sequence, and loadWebView renders the returned HTML. SSL errors
 * raised by the WebView go through a consent dialog. That dialog shares isUserConsentGiven,
 * sslConsentHosts, isSSLErrorShown and two parallel queues so that only one prompt is open at a
 * time.
 */
package com.vmware.vmwarebriefing.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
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
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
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
import com.vmware.vmwarebriefing.common.networks.model.PrivacyPolicyModel
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.Data
import com.vmware.vmwarebriefing.common.networks.model.privacyPolicy.PrivacyModel
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents
import com.vmware.vmwarebriefing.utils.events.UserDetailsEvent

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Comparator
import java.util.Date

import kotlin.io.forEachLine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewPrivacyPolicyFragment : Fragment(), PrivacyPolicyCallback {

    /**
     * Null until onUserDetailsResponse chooses a briefing; both privacy requests force-unwrap it,
     * so they must only run after that choice.
     */
    private var briefingCenterId: String? = null

    /**
     * Set in onAttach by casting the context, so any host other than MainActivity throws there;
     * most calls below unwrap it with !!.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Three states: null means no SSL dialog has been answered yet, and true or false holds the
     * latest answer; once false, every later SSL error is cancelled without asking.
     */
    private var isUserConsentGiven: Boolean? = null

    /**
     * Parallel to sslErrorQueueErrors: the handler at index i belongs to the error at index i, and
     * clearSSLQueue relies on that pairing.
     */
    private var sslErrorQueue = ArrayList<SslErrorHandler>(0)
    private val sslErrorQueueErrors = ArrayList<SslError>(0)
    /**
     * Hosts the user chose to continue with; entries can be null because sslHost returns null for
     * a URL without a host.
     */
    private val sslConsentHosts = HashSet<String?>()
    /**
     * True while a consent dialog is open; only clearSSLQueue resets it, after either button is
     * pressed.
     */
    private var isSSLErrorShown : Boolean = false

    init {
        // Keeps this instance across configuration changes so the consent fields survive; onAttach
        // still reassigns mainActivity for the new activity.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow("VBC Policy Agreement Screen Visit")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The flow begun in onCreate ends here, so it spans from fragment creation to view
        // inflation.
        Crittercism.endUserFlow("VBC Policy Agreement Screen Visit")
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()
        // Nothing in this class makes the acceptance layout visible again.
        view.findViewById<LinearLayout>(R.id.ll_privacy_acceptance).visibility = View.GONE
        setupListeners()
        // Runs last because its no-network branch reads the spinner through requireView.
        setupWebView()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupWebView() {
        // Without a network no request is made; the spinner is hidden and the no-network dialog is
        // shown.
        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK, getString(R.string.no_network_connection_error_title), getString(R.string.no_network_connection_error_message), getString(R.string.ok), null, false)

            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy).visibility = View.GONE
            return
        }
        // With no stored token nothing is requested. Otherwise the result arrives asynchronously
        // as a UserDetailsEvent handled by onUserDetailsResponse.
        SharedPrefsUtils.getInstance()?.accessToken?.let { CommonApiCalls().callApiToGetBriefingUserDetails(it) }
    }

    private fun setupListeners() {
        requireView().findViewById<Button>(R.id.btn_agree).setOnClickListener(onClickListener)

        requireView().findViewById<Button>(R.id.btn_disagree).setOnClickListener(onClickListener)


        // The agree button follows the checkbox, and the checkbox itself is enabled only after a
        // page finishes loading or onSuccess runs.
        requireView().findViewById<CheckBox>(R.id.cb_terms).setOnCheckedChangeListener { buttonView, isChecked ->
            requireView().findViewById<Button>(R.id.btn_agree).isEnabled = isChecked
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.layout_toolbar).setBackgroundResource(R.drawable.ic_toolbar_bg)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.caps_vbc_privacy_policy)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)

    }

    /**
     * The body of this first request is never read; a non-null body only triggers
     * callGetPrivacyPolicyApi, which fetches the HTML. A 401 shows the PASSCODE_EXPIRED dialog,
     * whose buttons lead to forceLogout through onDialogEvent, while 400 and 403 log out at once.
     */
    private fun callApiToGetPrivacyPolicy() {
        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK, getString(R.string.no_network_connection_error_title),
                    getString(R.string.no_network_connection_error_message), getString(R.string.ok), null, false)

            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy).visibility = View.GONE
            return
        }
        val getPrivacyPolicy = SharedPrefsUtils.getInstance()?.accessToken?.let { accessToken ->
            RetrofitController.getInstance()?.getBriefingTempApi(accessToken)?.getPrivacyPolicy(briefingCenterId!!)
        }

        if (getPrivacyPolicy != null) {
            getPrivacyPolicy.enqueue(object : Callback<PrivacyModel> {
                override fun onResponse(call: Call<PrivacyModel>, response: Response<PrivacyModel>) {
                    // The reply can land after the fragment is detached, and getString or
                    // requireView would then throw.
                    if (!isAdded) {
                        return
                    }

                    if (!response.isSuccessful) {
                        if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                            Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                            MiscUtils.showDialog(mainActivity!!, Constants.PASSCODE_EXPIRED, getString(R.string.passcode_expired),
                                    getString(R.string.passcode_generate_new), getString(R.string.caps_cancel),
                                    getString(R.string.okay), false)

                            return
                        } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                            mainActivity?.forceLogout()
                            return
                        }
                    }
                    // Other failing codes fall through here, and a Retrofit error response has a
                    // null body, so no second request is made and the spinner stays.
                    if (response.body() != null) {
                        callGetPrivacyPolicyApi()
                    }
                }

                override fun onFailure(call: Call<PrivacyModel>, t: Throwable) {
                    if (!isAdded) {
                        return
                    }
                }
            })
        }
    }

    /**
     * Unlike the first request, any unsuccessful response returns after handling 401, 400 and 403,
     * so only a successful, non-null body reaches loadWebView.
     */
    private fun callGetPrivacyPolicyApi() {
        val getPrivacyPolicy = SharedPrefsUtils.getInstance()?.accessToken?.let { accessToken ->
            RetrofitController.getInstance()?.getBriefingTempApi(accessToken)?.getVBCPrivacyPolicy(briefingCenterId!!)
        }

        if (getPrivacyPolicy != null) {
            getPrivacyPolicy.enqueue(object : Callback<PrivacyPolicyModel> {
                override fun onResponse(call: Call<PrivacyPolicyModel>, response: Response<PrivacyPolicyModel>) {
                    if (!isAdded) {
                        return
                    }

                    if (!response.isSuccessful) {
                        if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                            Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                            MiscUtils.showDialog(mainActivity!!, Constants.PASSCODE_EXPIRED, getString(R.string.passcode_expired),
                                    getString(R.string.passcode_generate_new), getString(R.string.caps_cancel),
                                    getString(R.string.okay), false)
                        } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                            mainActivity?.forceLogout()
                        }
                        return
                    }
                    if (response.body() != null) {
                        loadWebView(response.body()!!)
                    }
                }

                override fun onFailure(call: Call<PrivacyPolicyModel>, t: Throwable) {

                }
            })
        }
    }

    /**
     * An empty message hides both the WebView and the spinner, leaving only the toolbar and the
     * disabled checkbox.
     */
    private fun loadWebView(response: PrivacyPolicyModel) {
        if (!TextUtils.isEmpty(response.message)) {
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.javaScriptCanOpenWindowsAutomatically = true
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.pluginState = WebSettings.PluginState.ON
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.setAppCacheEnabled(true)
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.allowFileAccessFromFileURLs
            requireView().findViewById<WebView>(R.id.wv_privacy)?.settings?.allowUniversalAccessFromFileURLs

            // The client is installed before loadData so that its link, finish and SSL callbacks
            // apply to this page.
            requireView().findViewById<WebView>(R.id.wv_privacy)?.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Mailto links open an email app through ACTION_SENDTO with only the recipient
                    // kept; when mainActivity is null nothing is opened. Other links load in this
                    // same WebView, and returning true stops the WebView from also loading them
                    // itself.
                    if(request.url.toString().startsWith("mailto:")) {
                        mainActivity?.let {
                            val mailTo = MailTo.parse(request.url.toString())
                            val i = Intent(Intent.ACTION_SENDTO)
                            i.data = Uri.parse("mailto:" + mailTo.to)
                            startActivity(i)
                            return true
                        }
                    }
                    else {
                        view.loadUrl(request.url.toString())
                    }
                    return true
                }

                // The page is revealed and the checkbox enabled only here, so the user can agree
                // only once content has rendered.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
                    requireView().findViewById<CheckBox>(R.id.cb_terms)?.isEnabled = true
                    requireView().findViewById<WebView>(R.id.wv_privacy)?.visibility = View.VISIBLE
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Checks run in order: an earlier refusal cancels at once; earlier consent
                    // proceeds only for an accepted host; anything else asks or queues. Example:
                    // after accepting host A, an error from host B still prompts.
                    if (isUserConsentGiven == false) {
                        handler.cancel()
                        return
                    } else if (isUserConsentGiven == true && sslConsentHosts.contains(sslHost(error))) {
                        handler.proceed()
                        return
                    }
                    takeSSLConsentFromUser(handler, error)
                }
            }
            // The network is checked again because time has passed since the two API calls.
            if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
                MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK, getString(R.string.no_network_connection_error_title),
                        getString(R.string.no_network_connection_error_message), getString(R.string.ok), null, false)
                requireView().findViewById<WebView>(R.id.wv_privacy)?.visibility = View.GONE
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE

            } else {
                // The percent sign is escaped before the hash because the replacement for a hash
                // contains a percent. Example: "50% #1" becomes "50%25 %231", whereas the reverse
                // order would turn the hash into %2523.
                requireView().findViewById<WebView>(R.id.wv_privacy)?.loadData(response.message?.replace("%", "%25")?.replace("#", "%23"), "text/html", "UTF-8")

            }

        } else {
            requireView().findViewById<WebView>(R.id.wv_privacy)?.visibility = View.GONE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE

        }
    }

    /**
     * While a dialog is open, or the fragment is detached, the handler is only queued; it is
     * settled when a later dialog is answered and clearSSLQueue runs.
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {
        if (!isAdded || isSSLErrorShown) {
            //only one SSL dialog is shown at a time; further handlers are queued
            //and settled once the user accepts or rejects.
            sslErrorQueue.add(handler)
            sslErrorQueueErrors.add(error)
            return
        }

        val builder = AlertDialog.Builder(mainActivity!!)
        val errorString = StringBuilder()
        // The message is one reason line picked by the primary error, followed by the
        // continue-anyway text.
        when (error.primaryError) {
            SslError.SSL_EXPIRED -> errorString.append(mainActivity?.getString(R.string.ssl_expired))
            SslError.SSL_IDMISMATCH -> errorString.append(mainActivity?.getString(R.string.ssl_hostname_mismatch))
            SslError.SSL_UNTRUSTED -> errorString.append(mainActivity?.getString(R.string.ssl_untrusted))
            SslError.SSL_NOTYETVALID -> errorString.append(mainActivity?.getString(R.string.ssl_not_yet_valid))
            else -> errorString.append(mainActivity?.getString(R.string.ssl_error))
        }
        errorString.append(mainActivity?.getString(R.string.ssl_continue_anyway))
        builder.setTitle(mainActivity?.getString(R.string.ssl_error))
        builder.setMessage(errorString.toString())
        // Only its buttons close it; Back would leave isSSLErrorShown set with nothing answered.
        builder.setCancelable(false)
        builder.setPositiveButton(mainActivity?.getString(R.string.ssl_continue)
        ) { dialog, whichButton ->
            isUserConsentGiven = true
            sslConsentHosts.add(sslHost(error))
            handler.proceed() //user wants to continue despite the error
            clearSSLQueue(true)
            dialog.dismiss()
        }
        builder.setNegativeButton(mainActivity?.getString(R.string.ssl_cancel)
        ) { dialog, _ ->
            isUserConsentGiven = false
            if (isAdded) mainActivity!!.onBackPressed()
            clearSSLQueue(false)
            dialog.dismiss()
        }
        val dialog = builder.create()
        // The colours are set in the show listener because AlertDialog buttons do not exist before
        // the dialog is shown.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
        }
        // isSSLErrorShown is set only when the dialog is actually shown, so later errors queue
        // behind it.
        if (isAdded) {
            isSSLErrorShown = true
            dialog.show()
        }
    }

    /**
     * The queues are copied and cleared, and the flag reset, before the loop because
     * takeSSLConsentFromUser inside it can add to the queues again. Example: after accepting A
     * with queue [A, B, B], A proceeds, the first B opens a new dialog and the second B is queued
     * behind it.
     */
    private fun clearSSLQueue(isUserConsentGiven: Boolean) {
        val handlers = ArrayList(sslErrorQueue)
        val errors = ArrayList(sslErrorQueueErrors)
        sslErrorQueue.clear()
        sslErrorQueueErrors.clear()
        isSSLErrorShown = false
        for (i in handlers.indices) {
            if (!isUserConsentGiven) {
                //user does not want to continue, cancel all queued events
                handlers[i].cancel()
            } else if (sslConsentHosts.contains(sslHost(errors[i]))) {
                //user wants to continue despite the error for queued events of an accepted host
                handlers[i].proceed()
            } else {
                takeSSLConsentFromUser(handlers[i], errors[i])
            }
        }
    }

    /**
     * Consent is kept per host, not per URL, so every page on an accepted host proceeds.
     */
    private fun sslHost(error: SslError): String? = Uri.parse(error.url).host

    /**
     * The view is compared with the back button looked up at click time; any other view that uses
     * this listener matches nothing and does nothing.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v) {
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_back) -> mainActivity!!.onBackPressed()
        }
    }

    /**
     * Delivered on the main thread while registered between onStart and onStop. A null response
     * shows the generic error dialog, while 401, 400 and 403 force a logout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserDetailsResponse(userDetailsEvent: UserDetailsEvent) {
        if (!isAdded) {
            return
        }
        if ((userDetailsEvent.response == null)) {
            MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops), getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)

            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
            return
        }
        if (!userDetailsEvent.response!!.isSuccessful) {
            if (userDetailsEvent.response!!.code() == Constants.ERROR_CODE_UNAUTHORISED || userDetailsEvent.response!!.code() == Constants.ERROR_CODE_400 || userDetailsEvent.response!!.code() == Constants.ERROR_CODE_FORBIDDEN) {
                Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                mainActivity?.forceLogout()
                return
            }
        }
        // Scanning starts only if the list is non-empty and its first entry has a non-blank center
        // id; otherwise nothing happens and the spinner stays.
        if (userDetailsEvent.response!!.body() != null && !userDetailsEvent.response!!.body()?.data.isNullOrEmpty() && !userDetailsEvent.response!!.body()?.data?.get(0)?.briefingCenterId.isNullOrBlank()) {
            val briefingUserDetails = userDetailsEvent.response!!.body()
            // pick the first briefing that is ongoing or still upcoming
            for (dataClass in briefingUserDetails?.data!!) {
                // Start and end are each built as date plus a space plus time, parsed with the
                // yyyy-MM-dd HH:mm:ss pattern.
                val startDate = MiscUtils.getFormattedDateTimeObject(dataClass?.scheduledDate + " " + dataClass?.startTime, "yyyy-MM-dd HH:mm:ss")
                val endDate = MiscUtils.getFormattedDateTimeObject(dataClass?.scheduledEndDate + " " + dataClass?.endTime, "yyyy-MM-dd HH:mm:ss")
                val currentDate = Date()
                // A briefing matches if now lies between its start and end, or before its start.
                // The first match in list order wins, not the earliest one.
                if ((currentDate.before(endDate) && currentDate.after(startDate)) || currentDate.before(startDate)) {
                    briefingCenterId = dataClass.briefingCenterId!!
                    callApiToGetPrivacyPolicy()
                    break
                }
            }

            if (briefingCenterId == null) {
                // otherwise fall back to the latest briefing by start time
                Collections.sort(briefingUserDetails?.data!!, object : Comparator<Data> {
                    override fun compare(result1: Data, result2: Data): Int {
                        if (result2.scheduledDate == null || result1.scheduledDate == null) {
                            return 0
                        } else {
                            val c1 = MiscUtils.getFormattedDateTimeObject(result1.scheduledDate!! + " " + result1.startTime!!, "yyyy-MM-dd HH:mm:ss")
                            val c2 = MiscUtils.getFormattedDateTimeObject(result2.scheduledDate!! + " " + result2.startTime!!, "yyyy-MM-dd HH:mm:ss")
                            return c1!!.compareTo(c2)
                        }
                    }
                })

                briefingCenterId = userDetailsEvent.response!!.body()!!.data!!.get(userDetailsEvent.response!!.body()!!.data!!.size - 1)?.briefingCenterId
                // With no usable id, the NO_BRIEFING_SCHEDULED dialog appears, and any of its
                // buttons forces a logout through onDialogEvent.
                if (briefingCenterId.isNullOrBlank()) {
                    MiscUtils.showDialog(mainActivity!!, Constants.NO_BRIEFING_SCHEDULED, getString(R.string.no_briefings_scheduled), getString(R.string.please_contact_admin), getString(R.string.okay), null, false)
                    return
                }

                callApiToGetPrivacyPolicy()
            }
        }
    }


    /**
     * Routes button presses from MiscUtils dialogs by dialog id. Only the passcode-expired and
     * no-briefing dialogs are handled, and both log out on any listed button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        when (dialogEvents.dialogId) {
            Constants.PASSCODE_EXPIRED -> when (dialogEvents.btnId) {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE -> mainActivity!!.forceLogout()
            }
            Constants.NO_BRIEFING_SCHEDULED -> when (dialogEvents.btnId) {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL -> mainActivity?.forceLogout()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }

    override fun onStart() {
        super.onStart()
        // Subscribing only while started means a user-details event posted while the fragment is
        // stopped is not received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Fetches a URL with a bearer token on a background thread and passes the text to the callback
     * on the main thread. Any status other than 200, or a read exception, yields null and then
     * onFailure.
     */
    class GetPrivacyPolicyTask(var callback: PrivacyPolicyCallback, val url: String, private val accessToken: String) : AsyncTask<Unit, Unit, String>() {

        override fun doInBackground(vararg params: Unit): String? {
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.addRequestProperty("Authorization", "Bearer $accessToken")
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    return readStream(BufferedInputStream(urlConnection.inputStream))
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    urlConnection.disconnect()
                }
            } else {
                println("ERROR ${urlConnection.responseCode}")
            }
            return null
        }

        private fun readStream(inputStream: BufferedInputStream): String {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            // forEachLine drops line terminators and closes the reader, so the lines are joined
            // directly: "a" and "b" on two lines become "ab".
            bufferedReader.forEachLine { stringBuilder.append(it) }
            return stringBuilder.toString()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFailure()
            }
        }
    }

    /**
     * Shows fetched text in the scroll view instead of the WebView, hides the spinner and WebView,
     * and enables the checkbox, as onPageFinished does for HTML.
     */
    override fun onSuccess(result: String?) {
        requireView().findViewById<ScrollView>(R.id.privacy_policy_scroll_view).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.view_privacy_policy_txt).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.view_privacy_policy_txt).text = result

        requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_privacy)?.visibility = View.GONE
        requireView().findViewById<CheckBox>(R.id.cb_terms).isEnabled = true
        requireView().findViewById<WebView>(R.id.wv_privacy)?.visibility = View.GONE
    }

}
