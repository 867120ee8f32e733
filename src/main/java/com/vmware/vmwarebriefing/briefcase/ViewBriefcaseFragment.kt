/*
 * Shows one briefcase item full-screen and picks a viewer from its content type: video plays in
 * ExoPlayer, images load through Glide into a pinch-zoom view, PDFs are streamed on a background
 * AsyncTask into PDFView, and anything else opens in a WebView. onAttach must run first, because
 * most paths reach the host through mainActivity; onViewCreated then chooses the viewer and hides
 * the loader, and it shows the empty-state layout when the type is missing or loading fails.
 * Certificate errors from the WebView go through a consent dialog. Only one dialog shows at a
 * time, later errors wait in two parallel lists, and hosts the user accepted are remembered so
 * later errors from them proceed without asking. The player's position and autoplay flag are saved
 * when it is released in onPause or onStop, so the next initialisation resumes where playback left
 * off.
 */
package com.vmware.vmwarebriefing.briefcase

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crittercism.app.Crittercism
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.utils.widget.PinchZoomImageView

import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * The constructor argument is stored by init. Because retainInstance is set there, this instance
 * and its fields (content, saved position, consent state) survive activity recreation.
 */
class ViewBriefcaseFragment(mediaContent: MediaContent? = null) : Fragment() {
    /**
     * Three states: null until the user answers a consent dialog, true after Continue, false after
     * Cancel. Once it is false, every later certificate error is cancelled without a dialog.
     */
    private var isUserConsentGiven: Boolean? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Paired by index with sslErrorDetailsQueue: the handler at index i belongs to the error at
     * index i. clearSSLQueue relies on this pairing, so both lists are always added to and cleared
     * together.
     */
    private val sslErrorQueue = ArrayList<SslErrorHandler>(0)
    private val sslErrorDetailsQueue = ArrayList<SslError>(0)
    /**
     * Holds host names taken from each error's URL with Uri.getHost, so the port and path are
     * dropped. An error whose URL yields no host can never match.
     */
    private val sslConsentedHosts = HashSet<String>()
    private var mainActivity: MainActivity? = null
    /**
     * True while a consent dialog is on screen. Errors that arrive meanwhile are queued instead of
     * opening a second dialog.
     */
    private var isSSLErrorShown = false
    private var pdfRenderer: PdfRenderer? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Written by releasePlayer and reapplied in initializeVideoPlayer, so a paused video stays
     * paused after it is rebuilt.
     */
    private var shouldAutoPlay = true
    private var mediaContent: MediaContent? = null
    /**
     * Playback position in milliseconds, saved on release. A value of 0 means no seek, so playback
     * starts at the beginning.
     */
    private var currentPosition : Long = 0

    /**
     * Opens the URL's stream off the UI thread and hands it to PDFView on the UI thread. A null
     * result means doInBackground has already shown the empty state, so onPostExecute then does
     * nothing.
     */
    inner class PdfRenderer : AsyncTask<String, Void, InputStream>() {
        override fun onPostExecute(inputStream: InputStream?) {
            if (inputStream != null) {
                // The open stream is passed to PDFView, which reads it. Every view lookup is
                // null-safe, so nothing happens if the fragment's view is already gone.
                view?.findViewById<PDFView>(R.id.pdf_viewer)?.fromStream(inputStream)
                    ?.spacing(14)// Spacing between pages in dp. To define spacing color, set view background
                    ?.swipeHorizontal(false)// must be true for horizontal paging
                    ?.pageFitPolicy(FitPolicy.BOTH)// mode to fit pages in the view
                    ?.onError(object : OnErrorListener {
                        override fun onError(t: Throwable?) {
                            // Parsing failed: the empty-state layout replaces the loader.
                            view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility =
                                View.VISIBLE
                            view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility =
                                View.GONE
                        }

                    })
                    ?.onLoad(object : OnLoadCompleteListener{
                        override fun loadComplete(nbPages: Int) {
                            view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                        }
                    })?.load()
            }
        }

        override fun doInBackground(vararg urls: String?): InputStream? {
            var inputStream: InputStream? = null
            try {
                // Only the first URL is used. A malformed URL throws MalformedURLException, a
                // subclass of IOException, so the catch below handles it too.
                val url = URL(urls[0])
                inputStream = url.openStream()
            } catch (e: IOException) {
                e.printStackTrace()
                // doInBackground runs on a worker thread, so the view changes are posted to the
                // activity's UI thread.
                mainActivity?.runOnUiThread {
                    view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility =
                        View.VISIBLE
                    view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility =
                        View.GONE
                }
            }
            return inputStream
        }
    }

    /**
     * The clicked view is matched by identity against the toolbar's notification button, which
     * works as a close control by sending a back press.
     */
    private val onClickListener = View.OnClickListener {
        when (it) {
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification) -> {
                mainActivity!!.onBackPressed()
            }
        }
    }

    init {
        retainInstance = true
        this.mediaContent = mediaContent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user flow started here is ended in onCreateView, so it spans from creation until the
        // layout is inflated.
        Crittercism.beginUserFlow("View Briefcase Screen Visit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Crittercism.endUserFlow("View Briefcase Screen Visit")

        return inflater.inflate(R.layout.fragment_view_briefcase, container, false)
    }

    /**
     * The drawer and bottom bar are turned off for this screen. setupToolbar can use requireView
     * here because the view now exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        setupToolbar()
      // No content type means no viewer can be chosen, so the empty state is shown at once.
      if (mediaContent?.contentType.isNullOrEmpty()){
          requireView().findViewById<RelativeLayout>(R.id.rl_briefcase_empty).visibility = View.VISIBLE
          requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
        }
        else {
          val contentType = mediaContent!!.contentType.toString()
          // Branches test a case-insensitive substring in order, so the first match wins. For
          // example, "application/pdf" picks the PDF branch and "text/html" falls through to the
          // WebView. In every branch a blank URL leaves the views unchanged.
          when{
            contentType.contains("video",true) -> {
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility =
                        View.GONE
                    requireView().findViewById<SimpleExoPlayerView>(R.id.video_player).visibility =
                        View.VISIBLE
                    initializeVideoPlayer(mediaContent?.url!!)
                }
            }
            contentType.contains("image",true) -> {
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)
                        ?.visibility = View.GONE
                    requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage)
                        ?.visibility = View.VISIBLE
                    openNetworkFileInGlide(mediaContent!!.url!!)
                }
            }
            contentType.contains("pdf",true)->{
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility =
                        View.GONE
                    // A fresh task is created each time, because an AsyncTask instance can be
                    // executed only once.
                    pdfRenderer = PdfRenderer()
                    requireView().findViewById<PDFView>(R.id.pdf_viewer)?.visibility = View.VISIBLE
                    pdfRenderer?.execute(mediaContent?.url)
                }
            }
            contentType.contains("website",true)->{
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)
                        ?.visibility = View.GONE
                    requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility =
                        View.VISIBLE
                    renderUrlContent(mediaContent!!.url!!)
                }
            }
            else -> {
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)
                        ?.visibility = View.GONE
                    requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility =
                        View.VISIBLE
                    renderUrlContent(mediaContent!!.url!!)
                }
            }
        }
          super.onViewCreated(view, savedInstanceState)
        }
    }

    /**
     * Glide.with(mainActivity) ties the request to the activity's lifecycle.
     */
    private fun openNetworkFileInGlide(mediaUrl: String) {
        Glide.with(mainActivity!!)
            .load(mediaUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility =
                        View.VISIBLE
                    view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility =
                        View.GONE
                    // Returning false lets Glide go on with its usual failure handling on the
                    // target after the empty state is shown.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the drawable into the pinch-zoom view itself.
                    return false
                }
            }).into(requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage))
    }

    /**
     * Configures the WebView and loads the link. Both clients are assigned before loadUrl, so the
     * first page load already goes through them. A blank link hides the WebView and the loader
     * instead.
     */
    private fun renderUrlContent(contentLink: String) {
        try {
            when {
                !TextUtils.isEmpty(contentLink) -> {
                    requireView().findViewById<WebView>(R.id.wv_briefcase).apply {
                        settings.javaScriptEnabled = true
                        settings.pluginState = WebSettings.PluginState.ON
                        settings.setAppCacheEnabled(true)
                        settings.allowFileAccessFromFileURLs
                        settings.allowUniversalAccessFromFileURLs
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView, newProgress: Int) {
                                super.onProgressChanged(view, newProgress)
                            }
                        }
                        webViewClient = (object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                // Every navigation is loaded in this same WebView. Returning true
                                // tells the WebView the request was handled here.
                                view.loadUrl(request.url.toString())
                                return true
                            }

                            override fun onReceivedSslError(
                                view: WebView?,
                                handler: SslErrorHandler,
                                error: SslError
                            ) {
                                // After Cancel, errors are cancelled. After Continue, an error
                                // from an accepted host proceeds, but one from any other host asks
                                // again. With no answer yet, the user is always asked. Example:
                                // after accepting a.example, an error from b.example opens a new
                                // dialog.
                                when (isUserConsentGiven) {
                                    false -> handler.cancel()
                                    true -> if (isConsentedHost(error)) handler.proceed() else takeSSLConsentFromUser(handler, error)
                                    else -> takeSSLConsentFromUser(handler, error)
                                }
                            }
                        })
                    }.loadUrl(contentLink)
                }
                else -> {
                    requireView().findViewById<WebView>(R.id.wv_briefcase).visibility = View.GONE
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility =
                        View.GONE

                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * When the fragment is detached or a dialog is already showing, the handler and error are
     * queued for clearSSLQueue. Otherwise a dialog is built whose message starts from the primary
     * error type, falls back to the generic text, and ends with the continue-anyway text.
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {
        if (isAdded && !isSSLErrorShown) {
            val builder = AlertDialog.Builder(mainActivity!!)
            var message = mainActivity!!.getString(R.string.ssl_error)

            when (error.primaryError) {
                SslError.SSL_UNTRUSTED -> message = mainActivity!!.getString(R.string.ssl_untrusted)
                SslError.SSL_EXPIRED -> message = mainActivity!!.getString(R.string.ssl_expired)
                SslError.SSL_IDMISMATCH -> message =
                    mainActivity!!.getString(R.string.ssl_hostname_mismatch)
                SslError.SSL_NOTYETVALID -> message =
                    mainActivity!!.getString(R.string.ssl_not_yet_valid)
            }
            message += mainActivity!!.getString(R.string.ssl_continue_anyway)

            builder.setTitle(mainActivity!!.getString(R.string.ssl_error))
            builder.setMessage(message)

            builder.setPositiveButton(
                mainActivity!!.getString(R.string.ssl_continue),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Consent and the host are recorded before this handler proceeds.
                        // isSSLErrorShown is reset before clearSSLQueue so a queued error from
                        // another host can open its own dialog.
                        isUserConsentGiven = true
                        sslErrorHost(error)?.let { sslConsentedHosts.add(it) }
                        handler.proceed()
                        isSSLErrorShown = false
                        clearSSLQueue(true)
                        dialog?.dismiss()
                    }
                })

            builder.setNegativeButton(
                mainActivity!!.getString(R.string.ssl_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Cancel leaves the screen while the fragment is still added, then cancels
                        // every queued error.
                        isUserConsentGiven = false
                        if (isAdded) {
                           mainActivity!!.onBackPressed()
                        }
                        isSSLErrorShown = false
                        clearSSLQueue(false)
                        dialog?.dismiss()
                    }
                })
            // The dialog cannot be dismissed with back or an outside tap, so the user must press a
            // button, and only the buttons resolve the handler.
            builder.setCancelable(false)
            val dialog = builder.create()
            // Button colours are set in onShow because the dialog's buttons are only available
            // once it is shown.
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialogInterface: DialogInterface?) {
                    (dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)).setTextColor(
                        ContextCompat.getColor(
                            mainActivity!!,
                            R.color.colorPrimary
                        )
                    )
                    (dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)).setTextColor(
                        ContextCompat.getColor(
                            mainActivity!!,
                            R.color.colorPrimary
                        )
                    )
                }
            })
            if (isAdded) {
                isSSLErrorShown = true
                dialog.show()
            }
        } else {
            sslErrorQueue.add(handler)
            sslErrorDetailsQueue.add(error)
        }
    }

    private fun clearSSLQueue(isProceed: Boolean) {
        // The lists are copied and cleared before the loop because takeSSLConsentFromUser may
        // queue entries again while it runs. Example: the queue holds errors from x and y and x
        // was accepted. x proceeds, y opens a dialog, and anything after y is re-queued into the
        // fresh lists.
        val handlers = ArrayList(sslErrorQueue)
        val errors = ArrayList(sslErrorDetailsQueue)
        sslErrorQueue.clear()
        sslErrorDetailsQueue.clear()
        handlers.forEachIndexed { index, queuedHandler ->
            when {
                !isProceed -> queuedHandler.cancel()
                isConsentedHost(errors[index]) -> queuedHandler.proceed()
                else -> takeSSLConsentFromUser(queuedHandler, errors[index])
            }
        }
    }

    private fun sslErrorHost(error: SslError): String? =
        error.url?.let { Uri.parse(it).host }

    private fun isConsentedHost(error: SslError): Boolean {
        val host = sslErrorHost(error) ?: return false
        return sslConsentedHosts.contains(host)
    }

    /**
     * Without an attached activity nothing is built. One bandwidth meter feeds both the data
     * source and the adaptive track selection.
     */
    private fun initializeVideoPlayer(mediaUrl: String) {
        if (mainActivity == null)
            return
        val context: Context? =
          mainActivity
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, context?.getString(R.string.app_name)),
            bandwidthMeter
        )
        val videoTrackSelectionFactory =
            AdaptiveTrackSelection.Factory(bandwidthMeter)
        // Create a default TrackSelector
        trackSelector =
            DefaultTrackSelector(videoTrackSelectionFactory)

        // Create a player
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
        // The player is attached to the view before it is prepared.
        requireView().findViewById<SimpleExoPlayerView>(R.id.video_player).player =
            player
        player?.playWhenReady = shouldAutoPlay
        val extractorsFactory =
            DefaultExtractorsFactory()
        // This flag makes the MP4 extractor ignore edit lists in the file.
        extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
        val mediaSource: MediaSource = ExtractorMediaSource(
            Uri.parse(mediaUrl),
            dataSourceFactory,
            extractorsFactory,
            null,
            null
        )
        player?.prepare(mediaSource)
        // Seeks only when a position was saved by releasePlayer.
        if (currentPosition != 0L)
            player?.seekTo(currentPosition)
    }

    /*
    * Sets up the toolbar views.
    * */
    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)
            .setBackgroundResource(R.drawable.ic_toolbar_bg)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility =
            View.GONE
        // The default title is replaced by the item's filename when one is present.
        requireView().findViewById<TextView>(R.id.tv_toolbar_title)
            .text = getString(R.string.caps_policy_agreement)
        if (!mediaContent?.filename.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tv_toolbar_title)
                .text = mediaContent?.filename
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility =
            View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification).visibility =
            View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification)
            .setOnClickListener(onClickListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        this.mainActivity =
            context as MainActivity
    }

    /**
     * Saves the autoplay flag and position before release. Setting player to null lets onResume
     * build a new one.
     */
    private fun releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player?.playWhenReady!!;
            currentPosition = player?.currentPosition!!
            player?.release()
            player = null
            trackSelector = null
        }
    }

    /**
     * Only video content needs rebuilding. If the player still exists, for example on the first
     * resume after onViewCreated built it, this returns at once.
     */
    override fun onResume() {
        super.onResume()
      if (mediaContent?.contentType.isNullOrEmpty()){
        }
        else {
          when{
            mediaContent?.contentType!!.contains("video",true) -> {
                val mediaContentLink: String? = mediaContent?.url
                if (!mediaContentLink.isNullOrBlank()) {
                    if (player != null)
                        return
                    if (!TextUtils.isEmpty(mediaContent?.url))
                        initializeVideoPlayer(mediaContent?.url!!)
                }
            }

        }
        }
    }

    override fun onPause() {
        super.onPause()
        // On API 23 and below the player is released on pause. From API 24 an activity can stay
        // visible while paused in multi-window mode, so release waits until onStop.
        if (Util.SDK_INT <= 23)
            releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23)
            releasePlayer()
    }

}
