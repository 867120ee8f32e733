/*
 * Shows one web link full-screen under a toolbar with a back button, and hides the host activity's
 * drawer and bottom bar while it is open. onAttach stores the host activity, and later steps
 * dereference it with !!, so the fragment must be attached to a MainActivity first. onViewCreated
 * sets up the WebView client: mailto links go to an email app, other links reload in place, and
 * the link loads only when a network is present. Certificate errors show one consent dialog at a
 * time and queue any that arrive meanwhile. Accepting remembers the host and works through the
 * queue, while refusing cancels every pending error and leaves the screen.
 */
package com.vmware.vmwarebriefing.commons

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils

/**
 * A null or empty newsLink loads nothing. The title is both the toolbar text and the key that
 * picks the user-flow name, and drawableBg, when set, replaces the toolbar background.
 */
class WebViewFragment(
    private var newsLink: String? = null,
    private var title: String = "",
    private var drawableBg: Int? = null
) : Fragment() {

    /**
     * Set only when a consent dialog is actually shown, and cleared on Continue. While it is true,
     * new certificate errors are queued instead of opening a second dialog.
     */
    private var isSSLErrorShown = false
    /**
     * Three states: null means the user has not been asked, true means at least one host was
     * accepted, and false means the user refused. After a refusal, onReceivedSslError cancels
     * every later error without asking.
     */
    private var isUserConsentGiven: Boolean? = null

    private var mainActivity: MainActivity? = null
    /**
     * Parallel to sslErrorDetailsQueue: entry i here is answered using error i there. Both lists
     * are appended together and cleared together, so their sizes always match.
     */
    private val sslErrorQueue = ArrayList<SslErrorHandler>(0)
    private val sslErrorDetailsQueue = ArrayList<SslError>(0)
    /**
     * Hosts the user accepted on this fragment instance. A later error for one of them proceeds
     * without a dialog.
     */
    private val sslConsentedHosts = HashSet<String>()

    init {
        // Keeps this instance across configuration changes, so the constructor values and the SSL
        // consent state survive a rotation.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The comparison is case-sensitive, and any title other than the news string is counted as
        // the policy screen.
        if (title.equals(getString(R.string.news), ignoreCase = false)) {
            Crittercism.beginUserFlow("Vmware News Screen Visit")
        } else {
            Crittercism.beginUserFlow("VMware Global Policy Screen Visit")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Ends the user flow that onCreate began, using the same title test to pick the matching
        // name.
        if (title.equals(getString(R.string.news), ignoreCase = false)) {
            Crittercism.endUserFlow("Vmware News Screen Visit")
        } else {
            Crittercism.endUserFlow("VMware Global Policy Screen Visit")
        }
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupToolbar relies on requireView, which is valid from here on because the view already
        // exists.
        setupToolbar()
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)

        try {
            // With no link, both the WebView and the loader are hidden, leaving the screen below
            // the toolbar empty.
            if (!TextUtils.isEmpty(newsLink)) {

                view.findViewById<WebView>(R.id.wv_news).settings.javaScriptEnabled = true
                view.findViewById<WebView>(R.id.wv_news).settings.pluginState =
                    WebSettings.PluginState.ON

                view.findViewById<WebView>(R.id.wv_news).settings.setAppCacheEnabled(true)
                view.findViewById<WebView>(R.id.wv_news).settings.allowFileAccessFromFileURLs
                view.findViewById<WebView>(R.id.wv_news).settings.allowUniversalAccessFromFileURLs
                view.findViewById<WebView>(R.id.wv_news).webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // Only the recipient of a mailto link is forwarded to ACTION_SENDTO. If
                        // the activity is null, the link is swallowed because the method still
                        // returns true.
                        if (request.url.toString().startsWith("mailto:")) {
                            if (mainActivity != null) {
                                val mailTo = MailTo.parse(request.url.toString())
                                val intent = Intent(Intent.ACTION_SENDTO)
                                intent.data = Uri.parse("mailto:" + mailTo.to)
                                startActivity(intent)
                                return true
                            }
                        } else {
                            // Non-mail links load inside the same WebView. The method returns true
                            // because that load is started here rather than by the WebView.
                            view.loadUrl(request.url.toString())
                        }
                        return true
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)
                        // The page can finish after the fragment's view is gone, so this returns
                        // early instead of calling requireView.
                        val fragmentView = this@WebViewFragment.view ?: return
                        if (fragmentView.findViewById<ContentLoadingProgressBar>(R.id.pb_loader) != null) {
                            if (fragmentView.findViewById<WebView>(R.id.wv_news) != null) {
                                fragmentView.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)
                                    .visibility = View.GONE
                                fragmentView.findViewById<WebView>(R.id.wv_news).visibility = View.VISIBLE
                            }
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView,
                        handler: SslErrorHandler,
                        error: SslError
                    ) {
                        // The state comes from isUserConsentGiven. When it is true, only hosts
                        // already accepted proceed and new hosts still prompt. When it is false,
                        // the error is cancelled silently. When it is null, the user is asked.
                        when (isUserConsentGiven) {
                            true -> {
                                if (isConsentedHost(error)) handler.proceed() else takeSSLConsentFromUser(handler, error)
                            }
                            false -> {
                                handler.cancel()
                            }
                            else -> {
                                takeSSLConsentFromUser(handler, error)
                            }
                        }

                    }
                }
                //Check if eligible to make network call
                if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
                    // With no connection, the dialog is shown and both views are hidden, so
                    // newsLink is not loaded on this pass.
                    MiscUtils.showDialog(
                        mainActivity!!,
                        Constants.NO_NETWORK,
                        getString(R.string.no_network_connection_error_title),
                        getString(R.string.no_network_connection_error_message),
                        getString(R.string.ok),
                        null,
                        false
                    )
                    view.findViewById<WebView>(R.id.wv_news).visibility = View.GONE
                    view.findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility =
                        View.GONE
                } else {
                    view.findViewById<WebView>(R.id.wv_news).loadUrl(newsLink)
                }

            } else {
                view.findViewById<WebView>(R.id.wv_news).visibility = View.GONE
                view.findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Exceptions thrown while setting up or loading are only logged, and the screen stays
            // as far as setup got.
            e.printStackTrace()
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        drawableBg?.let { drawableRes ->
            requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                .setBackgroundResource(drawableRes)
        }
        requireView().findViewById<TextView>(R.id.tv_toolbar_title).text = title
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
            .setOnClickListener(onClickListener)
    }

    /**
     * Matches by view identity against the back button that setupToolbar attached this listener
     * to.
     */
    private val onClickListener = View.OnClickListener { view ->
        when (view) {
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_back) -> {
                mainActivity!!.onBackPressed()
            }
        }
    }

    /**
     * Asks the user whether to continue past a certificate error. When the fragment is not added,
     * or a dialog is already up, the handler and error are queued instead. For example, three
     * errors arrive: the first shows a dialog and the next two wait in the queues.
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {
        if (isAdded && !isSSLErrorShown) {
            val builder = AlertDialog.Builder(mainActivity!!)
            var message: String = mainActivity!!.getString(R.string.ssl_error)
            // Error types not listed, such as an invalid date, keep the generic message.
            when (error.primaryError) {
                SslError.SSL_UNTRUSTED ->
                    message = mainActivity!!.getString(R.string.ssl_untrusted)
                SslError.SSL_EXPIRED -> message = mainActivity!!.getString(R.string.ssl_expired)
                SslError.SSL_IDMISMATCH -> message =
                    mainActivity!!.getString(R.string.ssl_hostname_mismatch)
                SslError.SSL_NOTYETVALID -> message =
                    mainActivity!!.getString(R.string.ssl_not_yet_valid)
            }
            // The same continue-anyway question is appended to every message, whatever the error
            // type.
            message += mainActivity!!.getString(R.string.ssl_continue_anyway)
            builder.setTitle(mainActivity!!.getString(R.string.ssl_error))
            builder.setMessage(message)
            builder.setPositiveButton(mainActivity!!.getString(R.string.ssl_continue),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        isUserConsentGiven = true
                        // If the error URL has no host, nothing is remembered, but
                        // isUserConsentGiven still becomes true.
                        sslErrorHost(error)?.let { sslConsentedHosts.add(it) }
                        handler.proceed()
                        // The flag is reset before clearSSLQueue so that a queued error for a
                        // different host can open the next dialog. Any errors after that one are
                        // queued again.
                        isSSLErrorShown = false
                        clearSSLQueue(true)
                        dialog?.dismiss()
                    }
                })
            builder.setNegativeButton(mainActivity!!.getString(R.string.ssl_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Recording the refusal makes onReceivedSslError cancel later errors too,
                        // not just the queued ones.
                        isUserConsentGiven = false
                        clearSSLQueue(false)
                        if (isAdded) {
                            mainActivity!!.onBackPressed()
                        }
                        dialog?.dismiss()
                    }
                })

            // The dialog cannot be dismissed without choosing, so every shown dialog ends in a
            // proceed or a cancel.
            builder.setCancelable(false)
            val dialog = builder.create()
            // AlertDialog buttons exist only once the dialog is shown, so their colours are set in
            // the show listener.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(
                        mainActivity!!,
                        R.color.colorPrimary
                    )
                )
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                        mainActivity!!,
                        R.color.colorPrimary
                    )
                )
            }
            if (isAdded) {
                isSSLErrorShown = true
                dialog.show()
            }
        } else {
            sslErrorQueue.add(handler)
            sslErrorDetailsQueue.add(error)
        }
    }

    private fun clearSSLQueue(decision: Boolean) {
        // Works from copies and clears the live queues first, because takeSSLConsentFromUser may
        // append to them during the loop. Those new entries then wait for the next answer.
        val handlers = ArrayList(sslErrorQueue)
        val errors = ArrayList(sslErrorDetailsQueue)
        sslErrorQueue.clear()
        sslErrorDetailsQueue.clear()
        if (decision) {
            for (i in handlers.indices) {
                // Errors for accepted hosts proceed at once. The first error for another host
                // opens a new dialog, and the rest are re-queued behind it.
                if (isConsentedHost(errors[i])) handlers[i].proceed() else takeSSLConsentFromUser(handlers[i], errors[i])
            }
        } else {
            for (handler in handlers) {
                handler.cancel()
            }
        }
    }

    /**
     * Returns null when the error has no URL or the URL has no host part.
     */
    private fun sslErrorHost(error: SslError): String? =
        error.url?.let { Uri.parse(it).host }

    private fun isConsentedHost(error: SslError): Boolean {
        val host = sslErrorHost(error) ?: return false
        return sslConsentedHosts.contains(host)
    }

    /**
     * Builds an ACTION_SEND intent with one recipient and the message/rfc822 type, so email apps
     * are the ones offered.
     */
    private fun newEmailIntent(context: Context, address: String?): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.type = "message/rfc822"
        return intent
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails with ClassCastException if the host activity is not a MainActivity.
        mainActivity = context as MainActivity
    }
}
