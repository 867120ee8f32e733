/*
 * Shows one shared briefcase item for a briefing. Once the view exists it posts the briefing id,
 * plus the notification media id when one is given, to the briefcase API. It takes the first
 * returned media entry and picks a viewer by matching words in its content type: ExoPlayer for
 * video, Glide into a pinch-zoom view for images, an AsyncTask stream into PDFView for PDFs, and a
 * WebView for websites and every other type. WebView certificate errors go through a consent
 * dialog whose answer is kept in isUserConsentGiven and per host in sslConsentedHosts; errors that
 * arrive while the dialog is up wait in two parallel queues. The player is released in onPause or
 * onStop depending on SDK level, and onResume rebuilds it at the saved position.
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
import android.text.method.ScrollingMovementMethod
import android.util.Log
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.briefcase.BriefcaseModel
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents
import com.vmware.vmwarebriefing.utils.widget.PinchZoomImageView

import java.io.IOException
import java.io.InputStream
import java.net.URL

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The instance is retained across configuration changes, so every field below outlives the view it
 * was used with.
 */
class ViewSharedItemFragment : Fragment() {

    /**
     * Sent both inside the request body and as the second argument of getBriefcase; when null or
     * empty, callApiForBriefcase returns before any request, so the screen stays on its loader.
     */
    private var briefingId: String? = null
    /**
     * When set, it becomes the only entry of the request's id list; otherwise that list is sent
     * empty.
     */
    private var notificationSharedMediaId: String? = null
    /**
     * The item on screen, taken only from the first element of the API response; the resize button
     * and onResume do nothing while it is null.
     */
    private var mediaContent: MediaContent? = null
    private var mediaContentList: List<MediaContent>? = null
    /**
     * Makes sure the passcode-expired dialog is shown at most once per fragment instance; nothing
     * resets it.
     */
    private var isExpiredDialogShown = false
    /**
     * True while a consent dialog is showing; certificate errors that arrive meanwhile are queued
     * instead of opening a second dialog.
     */
    private var isSSLErrorShown = false
    /**
     * Parallel to sslErrorDetailsQueue: the handler at index i belongs to the error at index i, so
     * the two lists are always added to and cleared together.
     */
    private val sslErrorQueue: ArrayList<SslErrorHandler> = ArrayList(0)
    private val sslErrorDetailsQueue: ArrayList<SslError> = ArrayList(0)
    /**
     * Hosts parsed from error URLs that the user agreed to continue with; later errors on these
     * hosts proceed without a dialog.
     */
    private val sslConsentedHosts = HashSet<String>()
    /**
     * Three states: null means never asked, so any error opens the dialog; false cancels every
     * later error at once; true proceeds for consented hosts and asks again for any other host.
     */
    private var isUserConsentGiven: Boolean? = null

    private var mainActivity: MainActivity? = null
    private var isApiInProgress: Boolean? = false

    /**
     * Holds the PDF download task started by setContentToView; each AsyncTask instance can be
     * executed once, so a new one is made for every PDF.
     */
    private var pdfRenderer: PdfRenderer? = null


    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * shouldAutoPlay and currentPosition are saved by releasePlayer and applied by
     * initializeVideoPlayer, so a rebuilt player resumes at the same position and in the same
     * playing or paused state.
     */
    private var shouldAutoPlay: Boolean = false // false by default
    private var currentPosition: Long = 0

    init {
        // Keeps mediaContent, the consent state and the saved playback position across rotation;
        // onViewCreated still issues a new request for the recreated view.
        retainInstance = true
    }

    /**
     * Called for - handle to execute onClick events
     */
    private val onClickListener = View.OnClickListener { view ->
        when (view.id) {
            // Toolbar back arrow defers to the activity's own back handling.
            R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()

            // Does nothing until the API response has set mediaContent; otherwise it opens
            // ViewBriefcaseFragment with the current item.
            R.id.iv_share_item_resize -> if (mediaContent != null) {
                val mediaContent = mediaContent!!
                val viewBriefcaseFragment = ViewBriefcaseFragment(mediaContent)
                mainActivity?.openFragment(viewBriefcaseFragment, true)
            }
        }
    }

    /**
     * Read the briefing id and the shared media id from the arguments
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The argument keys are string resources; a key that is present but maps to null makes
            // the !! throw.
            if (it.containsKey(getString(R.string.tag_item))) {
                briefingId = it.getString(getString(R.string.tag_item))!!
            }
            if (it.containsKey(getString(R.string.tag_media_id))) {
                notificationSharedMediaId = it.getString(getString(R.string.tag_media_id))!!
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_view_shared_item, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Must run here, after onCreateView, because setupToolbar looks its views up through
        // requireView.
        setupToolbar()

        requireView().findViewById<ImageView>(R.id.iv_share_item_resize).setOnClickListener(onClickListener)

        /**
         * Close App Drawer
         */
        mainActivity?.setDrawerEnabled(false)
        // setupToolbar has just shown the bottom bar, so because this line runs after it, the bar
        // ends up hidden.
        mainActivity?.showBottomNavBar(View.GONE)

        // The request is asynchronous; the media views are filled only when its callback calls
        // setContentToView.
        callApiForBriefcase()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Show the notes and the media of the selected content according to its type
     */
    private fun setContentToView() {
        // Only called from the API callback after mediaContent has been assigned, so the !! holds
        // on that path.
        val mediaContent = this.mediaContent!!

        if (!mediaContent.notes.isNullOrEmpty()) {

            requireView().findViewById<TextView>(R.id.tv_note)?.movementMethod = ScrollingMovementMethod()
            requireView().findViewById<TextView>(R.id.tv_note)?.text = mediaContent.notes.toString()

        } else {
            requireView().findViewById<TextView>(R.id.tv_note)?.text = getString(R.string.no_notes_added)
        }

        // A null contentType becomes the text "null", which matches none of the words below and
        // falls through to the WebView branch. Branches are tested in order and ignore case:
        // "video/mp4" plays in ExoPlayer, "image/PNG" goes to Glide, and a type containing both
        // "video" and "pdf" takes the video branch.
        val contentType = mediaContent.contentType.toString()

        if (contentType.contains("video", true)) {
            if (!mediaContent.url.isNullOrBlank()) {

                // For video the loader is hidden at once; the player view shows its own buffering.
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
                requireView().findViewById<SimpleExoPlayerView>(R.id.video_player).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_preview_share_type).setImageResource(R.drawable.ic_briefcase_mov)

                initializeVideoPlayer(mediaContent.url!!)

            }

        } else if (contentType.contains("image", true)) {
            if (!mediaContent.thumbUrl.isNullOrBlank()) {

                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage)?.visibility = View.VISIBLE

                // The thumbnail is loaded into the small type icon. On failure the listener puts
                // the PNG icon there and returns true, which tells Glide the failure is handled so
                // it sets nothing on the target itself.
                Glide.with(mainActivity!!)
                    .load(mediaContent.thumbUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            exception: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            view?.findViewById<ImageView>(R.id.iv_preview_share_type)
                                ?.setImageResource(R.drawable.ic_briefcase_png)
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(requireView().findViewById<ImageView>(R.id.iv_preview_share_type))
                // The full-size image needs a non-blank thumbUrl to get this far; when url is null
                // only the thumbnail is shown.
                mediaContent.url?.let { openNetworkFileInGlide(it) }
            }
        } else if (contentType.contains("pdf", true)) {

            if (!mediaContent.url.isNullOrBlank()) {

                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                requireView().findViewById<PDFView>(R.id.pdf_viewer)?.visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_pdf)

                // Download and rendering continue in PdfRenderer: the stream is opened off the
                // main thread and handed to PDFView in onPostExecute.
                pdfRenderer = PdfRenderer()
                pdfRenderer?.execute(mediaContent.url)

            }
        } else if (contentType.contains("website", true)) {

            if (!mediaContent.url.isNullOrBlank()) {

                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_doc)

                renderUrlContent(mediaContent.url!!)
            }
        } else {
            // Any type not matched above, including null, is shown in the WebView in the same way
            // as a website.
            if (!mediaContent.url.isNullOrBlank()) {

                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_doc)

                renderUrlContent(mediaContent.url!!)
            }
        }
    }


    /**
     * Setup Toolbar & its icons - sets onClick listeners
     */
    private fun setupToolbar() {
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE

        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).apply {
            visibility = View.VISIBLE
        }
        // Shares onClickListener with the resize icon; the view id decides the action.
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)

        mainActivity?.showBottomNavBar(View.VISIBLE)

        requireView().findViewById<TextView>(R.id.tv_toolbar_title).apply {
            text = getString(R.string.shared_items)
        }

        mainActivity?.apply {
            if (briefingData == null) {
            }
        }
    }

    /**
     * Render Image in Pinch Zoom View - FROM GLIDE
     */
    private fun openNetworkFileInGlide(filePath: String) {
        // The full image goes into the pinch-zoom view. On failure the loader is hidden and false
        // is returned, so Glide still runs its normal failure handling on the target.
        Glide.with(mainActivity!!)
            .load(filePath)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    exception: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage))

    }


    /**
     * Initialise the ExoPlayer to play the video from the given url
     *
     * @param videoUrl -> String value - video url
     */
    private fun initializeVideoPlayer(videoUrl: String) {
        // Returns quietly when the fragment is not attached, because every factory below needs the
        // activity as its context.
        mainActivity ?: return

        // One bandwidth meter feeds both the data source and the adaptive track selection, so both
        // share the same bandwidth estimate.
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory: com.google.android.exoplayer2.upstream.DataSource.Factory = DefaultDataSourceFactory(
            mainActivity,
            Util.getUserAgent(mainActivity, mainActivity?.getString(R.string.app_name)),
            bandwidthMeter
        )

        val extractorsFactory = DefaultExtractorsFactory()

        val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // A new player is built on each call; releasePlayer sets the field back to null, which
        // onResume checks before rebuilding.
        player = ExoPlayerFactory.newSimpleInstance(mainActivity, trackSelector!!)
        requireView().findViewById<SimpleExoPlayerView>(R.id.video_player).player = player

        player?.playWhenReady = shouldAutoPlay

        // The flag is set on the factory before the media source is built, so the MP4 extractors
        // it creates ignore edit lists.
        extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
        val mediaSource: MediaSource = ExtractorMediaSource(
            Uri.parse(videoUrl),
            dataSourceFactory, extractorsFactory, null, null
        )
        player?.prepare(mediaSource)

        // Zero means a fresh start; a position saved by releasePlayer is restored here.
        if (currentPosition != 0L)
            player?.seekTo(currentPosition)
    }

    /**
     * Render Remote File Link in WebView
     *
     * @param fileUrl -> url of the file to load
     */
    private fun renderUrlContent(fileUrl: String) {
        // Any exception during WebView setup is only printed; the views stay as setContentToView
        // left them.
        try {
            if (!TextUtils.isEmpty(fileUrl)) {

                requireView().findViewById<WebView>(R.id.wv_briefcase).settings.javaScriptEnabled = true
                requireView().findViewById<WebView>(R.id.wv_briefcase).settings.pluginState = WebSettings.PluginState.ON
                requireView().findViewById<WebView>(R.id.wv_briefcase).settings.setAppCacheEnabled(true)

                requireView().findViewById<WebView>(R.id.wv_briefcase).settings.allowFileAccessFromFileURLs
                requireView().findViewById<WebView>(R.id.wv_briefcase).settings.allowUniversalAccessFromFileURLs

                requireView().findViewById<WebView>(R.id.wv_briefcase).webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                    }
                }

                // Every link the page opens is loaded back into this same WebView, and returning
                // true marks the navigation as handled.
                requireView().findViewById<WebView>(R.id.wv_briefcase).webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        view.loadUrl(request.url.toString())
                        return true
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        // With false the load is cancelled at once. With true, a host the user
                        // already consented to proceeds and any other host is asked again. With
                        // null (never asked) the dialog is shown.
                        when (isUserConsentGiven) {
                            false -> handler.cancel()
                            true -> if (isConsentedHost(error)) handler.proceed() else takeSSLConsentFromUser(handler, error)
                            else -> takeSSLConsentFromUser(handler, error)
                        }
                    }
                }

                // Loading starts only after both clients are attached, so certificate errors from
                // the first request already reach onReceivedSslError.
                requireView().findViewById<WebView>(R.id.wv_briefcase).loadUrl(fileUrl)
            } else {
                // A blank URL hides the web view and the loader instead of loading anything.
                requireView().findViewById<WebView>(R.id.wv_briefcase).visibility = View.GONE
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handle SSL Errors while loading the file link in WebView
     *
     * @param handler -> SSL Error Handler
     * @param error -> SSL Error
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {

        // Queues the error when a dialog is already up or the fragment is detached. Example: three
        // resources on hosts A, A and B fail together. A's first error opens the dialog and the
        // other two are queued; Continue records A, proceeds the queued A error, and opens a new
        // dialog for B.
        if (!isAdded || isSSLErrorShown) {
            sslErrorQueue.add(handler)
            sslErrorDetailsQueue.add(error)
            return
        }
        val builder = AlertDialog.Builder(mainActivity!!)
        var message = mainActivity!!.getString(R.string.ssl_error)
        // Known error kinds swap the generic title text for a specific message; the
        // continue-anyway text is then appended to whichever message was chosen.
        when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> message = mainActivity!!.getString(R.string.ssl_not_yet_valid)
            SslError.SSL_EXPIRED -> message = mainActivity!!.getString(R.string.ssl_expired)
            SslError.SSL_IDMISMATCH -> message = mainActivity!!.getString(R.string.ssl_hostname_mismatch)
            SslError.SSL_UNTRUSTED -> message = mainActivity!!.getString(R.string.ssl_untrusted)
            else -> {
            }
        }
        message += mainActivity!!.getString(R.string.ssl_continue_anyway)
        builder.setTitle(mainActivity!!.getString(R.string.ssl_error))
        builder.setMessage(message)
        builder.setPositiveButton(
            mainActivity!!.getString(R.string.ssl_continue),
            DialogInterface.OnClickListener { dialog, which ->
                isUserConsentGiven = true
                // An error without a URL has no host, so nothing is recorded for it and the same
                // kind of error will ask again.
                sslErrorHost(error)?.let { sslConsentedHosts.add(it) }
                handler.proceed()
                // Cleared before clearSSLQueue so that a queued error for an unconsented host can
                // open its own dialog instead of being queued again.
                isSSLErrorShown = false
                clearSSLQueue(true)
                dialog.dismiss()
            })
        builder.setNegativeButton(
            mainActivity!!.getString(R.string.ssl_cancel),
            DialogInterface.OnClickListener { dialog, which ->
                isUserConsentGiven = false
                if (isAdded)
                    mainActivity!!.onBackPressed()

                clearSSLQueue(false)
                dialog.dismiss()
            })
        // The dialog cannot be dismissed by back or an outside tap, so the user must pick a
        // button, and that button settles the shown handler.
        builder.setCancelable(false)
        val dialog = builder.create()
        // The buttons exist only once the dialog is shown, so their colours are set in the show
        // listener.
        dialog.setOnShowListener {

            dialog.getButton(
                AlertDialog.BUTTON_NEGATIVE
            ).setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
            dialog.getButton(
                AlertDialog.BUTTON_POSITIVE
            ).setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
        }
        if (isAdded) {
            isSSLErrorShown = true
            dialog.show()
        }
    }

    /**
     * Settle all queued SSL error handlers according to the user consent
     *
     * @param shouldProceed -> true to proceed the queued handlers of consented hosts (others are
     * asked again), false to cancel them all
     */
    private fun clearSSLQueue(shouldProceed: Boolean) {
        // Copies are taken and the originals cleared before looping, because
        // takeSSLConsentFromUser may add entries to the same queues during the loop.
        val handlers = ArrayList(sslErrorQueue)
        val errors = ArrayList(sslErrorDetailsQueue)
        sslErrorQueue.clear()
        sslErrorDetailsQueue.clear()
        if (shouldProceed) {
            for (i in handlers.indices) {
                if (isConsentedHost(errors[i])) handlers[i].proceed() else takeSSLConsentFromUser(handlers[i], errors[i])
            }
        } else {
            for (handler in handlers) {
                handler.cancel()
            }
        }
    }

    /**
     * The host is parsed from the failing URL; the result is null when the error carries no URL or
     * the URL has no host.
     */
    private fun sslErrorHost(error: SslError): String? =
        error.url?.let { Uri.parse(it).host }

    private fun isConsentedHost(error: SslError): Boolean {
        val host = sslErrorHost(error) ?: return false
        return sslConsentedHosts.contains(host)
    }

    /**
     * API Call to fetch Briefcase Items
     */
    private fun callApiForBriefcase() {
        Log.v(FlavorSpecific.LOG_TAG, " In callApiForBriefcase")
        if (briefingId.isNullOrEmpty()) {
            return
        }
        // When offline a dialog is shown and no request is made; nothing retries the load later.
        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            MiscUtils.showDialog(
                mainActivity!!,
                Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok),
                null,
                false
            )
            return
        }
        isApiInProgress = true

        val body = RequestBody()
        body.briefingId = briefingId
        // The id list is always sent, empty when no notification media id was passed.
        body.id = ArrayList()

        if (!notificationSharedMediaId.isNullOrEmpty())
            body.id?.add(notificationSharedMediaId!!)

        // If the controller or its API is null, call is null and the enqueue below does nothing,
        // so the loader stays visible.
        val call = RetrofitController.getInstance()?.briefingApi?.getBriefcase(body, briefingId!!)
        Log.e(FlavorSpecific.LOG_TAG, " In callApiForBriefcase $call")

        call?.enqueue(object : Callback<BriefcaseModel> {
            override fun onFailure(call: Call<BriefcaseModel>, t: Throwable) {
                // The callback can arrive after the fragment is detached; returning then avoids
                // calling requireView or getString without a host.
                if (!isAdded)
                    return
                isApiInProgress = false
            }

            override fun onResponse(call: Call<BriefcaseModel>, response: Response<BriefcaseModel>) {
                if (!isAdded)
                    return
                isApiInProgress = false
                if (!response.isSuccessful) {
                    // The unauthorised code shows the expiry dialog once; its buttons come back
                    // through EventBus to onDialogEvent.
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        if (isExpiredDialogShown)
                            return
                        isExpiredDialogShown = true
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        MiscUtils.showDialog(
                            mainActivity!!,
                            Constants.PASSCODE_EXPIRED,
                            getString(R.string.passcode_expired),
                            getString(R.string.passcode_generate_new),
                            getString(R.string.caps_cancel),
                            getString(R.string.okay),
                            false
                        )
                        return
                    } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                        Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                        mainActivity?.apply { forceLogout() }
                        return
                    }
                }
                // Other unsuccessful responses fall through to here, where Retrofit's null body
                // ends the handling.
                response.body() ?: return
                response.body()!!.data ?: return
                // A null mediaContent list inside non-null data makes the !! throw.
                mediaContentList = response.body()!!.data!!.mediaContent!!
                if (!mediaContentList.isNullOrEmpty()) {
                    // Only the first entry is displayed; any others in the list are kept but never
                    // shown.
                    if (mediaContentList?.get(0) != null) {
                        mediaContent = mediaContentList?.get(0)!!
                        setContentToView()
                    }
                }
            }
        })
    }

    /**
     * Keep a reference to the hosting MainActivity
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosting this fragment in anything other than MainActivity fails here with a
        // ClassCastException.
        mainActivity = context as MainActivity
    }

    /**
     * Saves the play state and position before releasing the player, so the next
     * initializeVideoPlayer resumes from the same point.
     */
    private fun releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player!!.playWhenReady
            currentPosition = player!!.currentPosition
            player!!.release()
            player = null
            trackSelector = null
        }
    }

    /**
     * Rebuilds the player only for a loaded video whose player was released. On the first resume
     * mediaContent is still null, so setContentToView starts the player instead.
     */
    override fun onResume() {
        super.onResume()
        if (mediaContent != null) {
            if (mediaContent!!.contentType != null && !mediaContent!!.contentType.isNullOrEmpty()) {
                val contentType = mediaContent!!.contentType!!
                if (contentType.contains("video", true)) {
                    if (!mediaContent!!.url.isNullOrBlank()) {
                        if (player == null) {

                            if (!TextUtils.isEmpty(mediaContent?.url)) {
                                initializeVideoPlayer(mediaContent?.url!!)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // On API 23 and lower the player is released in onPause. On later APIs a paused activity
        // can still be visible in multi-window mode, so release waits for onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered from onStart to onStop, so expiry-dialog button events reach onDialogEvent
        // only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        if (Util.SDK_INT > 23) releasePlayer()
    }

    /** The expiry dialog raised on a 401: either button logs out. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(event: DialogEvents) {
        // Any other dialog id or button is ignored.
        if (event.dialogId == Constants.PASSCODE_EXPIRED && (event.btnId == DialogInterface.BUTTON_NEGATIVE || event.btnId == DialogInterface.BUTTON_POSITIVE)) {
            mainActivity!!.forceLogout()
        }
    }

    /**
     * Opens a stream for the PDF URL on a background thread and hands it to PDFView on the main
     * thread.
     */
    inner class PdfRenderer : AsyncTask<String, Void, InputStream>() {

        override fun doInBackground(vararg urls: String?): InputStream? {
            var inputStream: InputStream? = null
            try {
                // Only the first URL passed to execute is used.
                val url = URL(urls[0])

                inputStream = url.openStream()
            } catch (e: IOException) {
                e.printStackTrace()
                // On an IO failure the loader is hidden on the UI thread, and the null result
                // makes onPostExecute skip rendering.
                mainActivity?.runOnUiThread {
                    view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                }
            }
            return inputStream
        }

        override fun onPostExecute(result: InputStream?) {
            if (result != null) {

                // If the fragment's view is gone by the time the download finishes, the call chain
                // stops at null and nothing is loaded.
                view?.findViewById<PDFView>(R.id.pdf_viewer)
                    ?.fromStream(result)
                    ?.spacing(14)
                    ?.swipeHorizontal(false)
                    ?.pageFitPolicy(FitPolicy.BOTH)
                    ?.onError {
                        // The loader is hidden whether PDFView fails or succeeds to parse the
                        // stream.
                        view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                    }
                    ?.onLoad {
                        view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                    }
                    ?.load()

            }
        }
    }
}
