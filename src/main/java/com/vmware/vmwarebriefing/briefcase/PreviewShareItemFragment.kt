/*
 * Shows a full-screen preview of one briefcase item, lets the user attach a note and mark the
 * item, and then opens the share screen for the current briefing. onViewCreated reads the item's
 * content type and sends its URL to one of four renderers: an ExoPlayer video player, a Glide
 * pinch-zoom image, a PDFView fed by a background download, or a WebView for websites and every
 * other type. The WebView routes certificate errors through a consent dialog. Pending handlers are
 * held in two parallel queues, and the user's answer applies to all of them. The selection flag,
 * the note and the video position live in fields that survive view re-creation because the
 * instance is retained. Every click on the screen goes through one shared listener.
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
import android.view.inputmethod.InputMethodManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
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
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.widget.PinchZoomImageView
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * Takes the item to preview as an optional constructor argument. With no item, the view shows only
 * the empty state.
 */
class PreviewShareItemFragment constructor(mediaContent: MediaContent? = null) : Fragment() {

    /**
     * Set in onAttach. Most of the code force-unwraps it, so those paths need the fragment to be
     * attached to a MainActivity.
     */
    @JvmField
    internal var mainActivity: MainActivity? = null
    @JvmField
    internal var mediaContent: MediaContent? = null
    /**
     * Toggled by the tick icon. The share button only proceeds when this is true. onViewCreated
     * reads it to redraw the tick after the view is re-created.
     */
    @JvmField
    internal var isContentSelected: Boolean = false
    /**
     * Note text from the bottom-sheet dialog. It pre-fills the dialog when it is reopened and is
     * passed to the share screen.
     */
    @JvmField
    internal var strNote: String? = null

    /**
     * Certificate-error handlers that arrived while a consent dialog was already showing or the
     * fragment was detached. Each index pairs with the same index in sslErrorQueueErrors, so the
     * two lists must always be added to and cleared together.
     */
    private val sslErrorQueue = ArrayList<SslErrorHandler>(0)
    private val sslErrorQueueErrors = ArrayList<SslError>(0)
    /**
     * Hosts the user agreed to continue with. A later certificate error from one of these hosts
     * proceeds without a new dialog.
     */
    private val consentedHosts = HashSet<String>()
    /**
     * True while a consent dialog is on screen. It makes later errors queue up instead of stacking
     * dialogs.
     */
    private var isSSLErrorShown = false
    /**
     * Null until the user answers the first dialog. False makes every later error cancel at once.
     * True only auto-proceeds for hosts in consentedHosts.
     */
    private var isUserConsentGiven: Boolean? = null

    private var player: SimpleExoPlayer? = null
    /**
     * Saved by releasePlayer and reapplied as playWhenReady. It starts as false, so the first
     * playback waits for the user.
     */
    private var shouldAutoPlay: Boolean = false
    /**
     * Playback position in milliseconds, saved on release so a re-created player can seek back to
     * it.
     */
    private var currentPosition: Long = 0
    private var trackSelector: DefaultTrackSelector? = null
    private var pdfRenderer: PdfRenderer? = null

    init {
        // Keeps this instance across configuration changes, so the note, the selection and the
        // playback position survive rotation.
        retainInstance = true
        this.mediaContent = mediaContent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Starts a user flow for the screen visit. onCreateView ends it once the layout inflates.
        Crittercism.beginUserFlow("Preview Briefcase Screen Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        Crittercism.endUserFlow("Preview Briefcase Screen Visit")

        return inflater.inflate(R.layout.fragment_preview_share_item, container, false)
    }

    /**
     * Wires the toolbar and the listeners first, then picks a renderer. Any missing item or empty
     * content type shows the empty layout and hides the loader.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setupToolbar()
        setListeners()

        if (mediaContent != null) {
            val type = mediaContent?.contentType

            if (!type.isNullOrEmpty()) {

                // Redraws the tick from the retained flag, because a re-created view starts with
                // the layout's default icon.
                if (isContentSelected)
                    requireView().findViewById<ImageView>(R.id.iv_tick_share).setImageResource(R.drawable.ic_preview_share_selected)
                else
                    requireView().findViewById<ImageView>(R.id.iv_tick_share).setImageResource(R.drawable.ic_preview_share_unselected)

                // The first matching branch wins, and each check is a case-insensitive substring
                // test. For example, "video/mp4" plays in ExoPlayer, "application/pdf" goes to the
                // PDF branch, and "text/html" falls through to the WebView. A blank URL leaves the
                // loader visible and shows nothing else.
                when {
                    type.contains("video", true) -> {
                        val url = mediaContent?.url
                        if (!url.isNullOrBlank()) {
                            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            requireView().findViewById<SimpleExoPlayerView>(R.id.video_player)?.visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_mov)

                            // render player video
                            initializeVideoPlayer(url)
                        }
                    }
                    type.contains("image", true) -> {
                        val url = mediaContent?.url

                        if (!url.isNullOrBlank()) {

                            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
                            requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage).visibility = View.VISIBLE
                            openNetworkFileInGlide(url)
                        }

                        // The thumbnail goes into the small type icon. If it fails to load, the
                        // generic image icon is used instead.
                        val thumbUrl = mediaContent?.thumbUrl


                        if (!thumbUrl.isNullOrBlank()) {

                            Glide.with(mainActivity!!).load(mediaContent?.thumbUrl).listener(object : RequestListener<Drawable> {
                                // Returning true stops Glide from applying its own failure
                                // handling to the target, so the icon set here stays in place.
                                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    view?.findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_png)
                                    return true
                                }

                                // Returning false lets Glide put the loaded thumbnail into the
                                // type icon as usual.
                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }

                            }).into(requireView().findViewById<ImageView>(R.id.iv_preview_share_type)!!)
                        }
                    }
                    type.contains("pdf", true) -> {
                        val url = mediaContent?.url

                        if (!url.isNullOrBlank()) {
                            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            requireView().findViewById<PDFView>(R.id.pdf_viewer)?.visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_pdf)

                            // render pdf view
                            pdfRenderer = PdfRenderer()
                            pdfRenderer?.execute(url)
                        }
                    }
                    type.contains("website", true) -> {
                        val url = mediaContent?.url

                        if (!url.isNullOrBlank()) {
                            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_doc)

                            // render web url from api
                            renderUrlContent(url)
                        }
                    }
                    else -> {
                        val url = mediaContent?.url

                        if (!url.isNullOrBlank()) {
                            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            requireView().findViewById<WebView>(R.id.wv_briefcase)?.visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_preview_share_type)?.setImageResource(R.drawable.ic_briefcase_doc)

                            // render document view from given url
                            renderUrlContent(url)
                        }
                    }
                }

                super.onViewCreated(view, savedInstanceState)
            } else {
                // The item exists but has no content type, so nothing can be chosen to render.
                requireView().findViewById<RelativeLayout>(R.id.rl_briefcase_empty).visibility = View.VISIBLE
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_briefcase_empty).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
        }
    }

    /**
     * Styles the shared toolbar for this screen: back button shown, hamburger hidden, title set to
     * the share label.
     */
    private fun setupToolbar() {

        val toolbarLay = requireView().findViewById<Toolbar>(R.id.layout_toolbar)
        toolbarLay?.setBackgroundResource(R.drawable.ic_toolbar_bg)

        val backButton = requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
        backButton?.visibility = View.VISIBLE

        val toolbarTitle = requireView().findViewById<TextView>(R.id.tv_toolbar_title)
        toolbarTitle?.text = getString(R.string.share_items)

        val iv_hamburger = requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger)
        iv_hamburger?.visibility = View.GONE

        // Set listener to on back button click
        backButton?.setOnClickListener(onClickListener)
    }

    /**
     * Locks the drawer and hides the bottom bar while the preview is open, then routes the note,
     * tick and share views to the shared listener.
     */
    private fun setListeners() {
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        requireView().findViewById<TextView>(R.id.tv_edit_note).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.iv_edit_note).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.iv_tick_share).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.btn_share).setOnClickListener(onClickListener)

        // Hides the keyboard when the note view loses focus.
        requireView().findViewById<TextView>(R.id.tv_edit_note)?.onFocusChangeListener = (object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus)
                    MiscUtils.hideKeyboard(mainActivity!!, requireView().findViewById<TextView>(R.id.tv_edit_note))
            }
        })
    }

    /**
     * One listener for every clickable view here, told apart by view id.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.tv_edit_note, R.id.iv_edit_note -> {
                // Builds a fresh bottom-sheet dialog on each tap, so edits made in a dismissed
                // sheet are only kept when Done was pressed.
                val view = mainActivity?.layoutInflater?.inflate(R.layout.dialog_add_note, null)
                val textView = view?.findViewById<TextView>(R.id.tv_share_add_note)

                // With an existing note, the flipper jumps straight to its second child and fills
                // the edit field. Otherwise the sheet opens on its first child.
                if (!strNote.isNullOrBlank()) {
                    view?.findViewById<ViewFlipper>(R.id.vf_share)?.displayedChild = 1
                    view?.findViewById<EditText>(R.id.et_share_note)?.setText(strNote)
                }
                val dialog = BottomSheetDialog(mainActivity!!, R.style.BottomSheetDialogPreview)
                view?.findViewById<TextView>(R.id.tv_share_done)?.setOnClickListener {
                    // Done copies the edit field into strNote and closes the sheet.
                    strNote = view?.findViewById<EditText>(R.id.et_share_note)?.text.toString()
                    dialog.dismiss()
                }
                if (textView != null) {
                    // Tapping the add-note prompt flips to the editor, focuses it and asks for the
                    // soft keyboard.
                    textView.setOnClickListener {
                        view?.findViewById<ViewFlipper>(R.id.vf_share)?.displayedChild = 1
                        view?.findViewById<EditText>(R.id.et_share_note)?.requestFocus()
                        (mainActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view?.findViewById<EditText>(R.id.et_share_note), InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                // A dim amount of zero keeps the preview behind the sheet fully visible.
                dialog.window?.setDimAmount(0f)
                dialog.setContentView(view)
                dialog.show()
            }
            R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()
            // Flips both the stored flag and the icon, so they stay in step.
            R.id.iv_tick_share -> {
                if (!isContentSelected) {
                    requireView().findViewById<ImageView>(R.id.iv_tick_share).setImageResource(R.drawable.ic_preview_share_selected)
                    isContentSelected = true
                } else {
                    requireView().findViewById<ImageView>(R.id.iv_tick_share).setImageResource(R.drawable.ic_preview_share_unselected)
                    isContentSelected = false
                }
            }
            // Sharing needs three things: a selected item, an item, and a non-empty briefing id on
            // the activity. If the id is missing, a no-attendees dialog is shown. The
            // ShareBriefcaseFragment gets the item, that id, the briefing's external attendees and
            // the current note.
            R.id.btn_share -> {
                if (isContentSelected) {
                    if (this.mediaContent != null) {
                        val selectedBriefingId = mainActivity?.briefingObject?.briefingId

                        if (selectedBriefingId != null && !selectedBriefingId.isEmpty()) {
                            // The cast expects the briefing's attendee list to be an ArrayList.
                            val externalAttendees = mainActivity?.briefingObject?.externalAttendees as ArrayList<ExternalAttendee>
                            val fragment = ShareBriefcaseFragment(mediaContent!!, selectedBriefingId, externalAttendees, strNote)
                            mainActivity?.openFragment(fragment, true)
                        } else {
                            MiscUtils.showDialog(mainActivity!!
                                    , 2
                                    , getString(R.string.no_external_attendees)
                                    , getString(R.string.no_attendees)
                                    , getString(R.string.ok))
                        }
                    } else {
                        MiscUtils.showDialog(mainActivity!!
                                , 2
                                , getString(R.string.no_external_attendees)
                                , getString(R.string.no_attendees)
                                , getString(R.string.ok))
                    }
                } else {
                    // This path passes two more arguments than the other dialogs.
                    MiscUtils.showDialog(mainActivity!!
                            , 2
                            , getString(R.string.no_selected_item)
                            , getString(R.string.please_select_item_to_share)
                            , getString(R.string.ok)
                            , null
                            , false)
                }
            }
        }
    }

    /**
     * Loads the full image into the pinch-zoom view. If it fails, the empty layout replaces the
     * loader.
     */
    private fun openNetworkFileInGlide(uri: String) {
        Glide.with(mainActivity!!).load(uri).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility = View.VISIBLE
                view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                // Returning false lets Glide keep handling the failure on the target after the
                // empty state is shown.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                return false
            }
        }).into(requireView().findViewById<PinchZoomImageView>(R.id.iv_briefcase_pinchimage))
    }

    /**
     * Sets up the shared WebView and loads the URL. Any exception during setup is printed and
     * otherwise ignored, leaving the view as it was.
     */
    private fun renderUrlContent(url: String) {
        try {
            if (!TextUtils.isEmpty(url)) {
                val wv = requireView().findViewById<WebView>(R.id.wv_briefcase)

                // Enable Javascript
                wv.settings.javaScriptEnabled = true

                // Enable plugins and the app cache
                wv.settings.pluginState = WebSettings.PluginState.ON
                wv.settings.setAppCacheEnabled(true)
                wv.settings.allowFileAccessFromFileURLs
                wv.settings.allowUniversalAccessFromFileURLs


                // This client passes progress straight to the base class and changes nothing.
                wv.webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                    }
                }

                // Force links and redirects to open in the WebView instead of in a browser
                wv.webViewClient = object : WebViewClient() {
                    // Every navigation, including redirects, is loaded in this same WebView.
                    // Returning true tells the WebView the request has been handled.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        view.loadUrl(request.url.toString())
                        return true
                    }

                    // Three outcomes. After a refusal, every error cancels. After consent, an
                    // error from a consented host proceeds. For example, once "a.example" is
                    // accepted, a second error from it proceeds silently, while one from
                    // "b.example" or one with no host still asks the user.
                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        val host = hostOf(error)
                        if (isUserConsentGiven == false) {
                            handler.cancel()
                        } else if (isUserConsentGiven == true && host != null && consentedHosts.contains(host)) {
                            handler.proceed()
                        } else {
                            takeSSLConsentFromUser(handler, error)
                        }
                    }
                }

                // add url into webview
                wv.loadUrl(url)
            } else {
                // Hides the WebView and loader when the URL is empty. onViewCreated already checks
                // this before calling, so this path only matters for other callers.
                val wv = requireView().findViewById<WebView>(R.id.wv_briefcase)
                wv.visibility = View.GONE
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_loader).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows one consent dialog at a time. An error that arrives while a dialog is up, or while the
     * fragment is detached, is queued with its handler and resolved when the pending dialog is
     * answered.
     */
    private fun takeSSLConsentFromUser(handler: SslErrorHandler, error: SslError) {
        val sb = StringBuilder()
        if (isAdded && !isSSLErrorShown) {
            val builder = AlertDialog.Builder(mainActivity!!)
            // The message starts with text for the primary error type, and every message then gets
            // the same continue prompt added.
            when (error.primaryError) {
                SslError.SSL_NOTYETVALID -> sb.append(mainActivity!!.getString(R.string.ssl_not_yet_valid))
                SslError.SSL_EXPIRED -> sb.append(mainActivity!!.getString(R.string.ssl_expired))
                SslError.SSL_IDMISMATCH -> sb.append(mainActivity!!.getString(R.string.ssl_hostname_mismatch))
                SslError.SSL_UNTRUSTED -> sb.append(mainActivity!!.getString(R.string.ssl_untrusted))
                else -> sb.append(mainActivity!!.getString(R.string.ssl_error))
            }
            sb.append(mainActivity!!.getString(R.string.ssl_continue_anyway))
            builder.setTitle(mainActivity!!.getString(R.string.ssl_error))
            builder.setMessage(sb.toString())
            // Continue records the host and proceeds with this handler. It then clears the showing
            // flag before draining the queue, so a queued error for a different host can open its
            // own dialog.
            builder.setPositiveButton(mainActivity!!.getString(R.string.ssl_continue), DialogInterface.OnClickListener { dialogInterface, which ->
                isUserConsentGiven = true
                hostOf(error)?.let { consentedHosts.add(it) }
                handler.proceed()
                isSSLErrorShown = false
                dialogInterface.dismiss()
                clearSSLQueue(true)
            })
            // Cancel closes the screen if it is still attached and cancels every queued handler.
            // From then on, isUserConsentGiven makes new errors cancel right away.
            builder.setNegativeButton(mainActivity!!.getString(R.string.ssl_cancel), DialogInterface.OnClickListener { dialogInterface, which ->
                isUserConsentGiven = false
                if (isAdded) {
                    mainActivity!!.onBackPressed()
                }
                clearSSLQueue(false)
                dialogInterface.dismiss()
            })

            // The dialog cannot be dismissed without a choice, so every handler gets either
            // proceed or cancel.
            builder.setCancelable(false)
            val dialog = builder.create()
            // The button colours can only be set once the dialog is showing, because its buttons
            // do not exist until then.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(mainActivity!!, R.color.colorPrimary))
            }
            if (isAdded) {
                isSSLErrorShown = true
                dialog.show()
            }
        } else {
            sslErrorQueue.add(handler)
            sslErrorQueueErrors.add(error)
        }
    }

    /**
     * Uses the host of the page URL from the error as the consent key. A URL without a host gives
     * null, and null hosts are never auto-approved.
     */
    private fun hostOf(error: SslError): String? = Uri.parse(error.url).host

    /**
     * Resolves every queued certificate error based on the latest answer.
     */
    private fun clearSSLQueue(shouldProceed: Boolean) {
        // Copies the queues and clears them before looping. takeSSLConsentFromUser can add entries
        // back to the queues while the loop runs, and iterating the live lists would then break.
        val handlers = ArrayList(sslErrorQueue)
        val errors = ArrayList(sslErrorQueueErrors)
        sslErrorQueue.clear()
        sslErrorQueueErrors.clear()
        if (shouldProceed) {
            // Queued errors for consented hosts proceed. The first one from another host opens a
            // new dialog, and the rest are queued again behind it.
            for (i in handlers.indices) {
                val host = hostOf(errors[i])
                if (host != null && consentedHosts.contains(host)) {
                    handlers[i].proceed()
                } else {
                    takeSSLConsentFromUser(handlers[i], errors[i])
                }
            }
        } else {
            for (sslErrorHandler in handlers) {
                sslErrorHandler.cancel()
            }
        }
    }

    // ***************** Media Player ************************************ //

    private fun initializeVideoPlayer(url: String) {
        // The player needs the activity as its context, so nothing is built while detached.
        if (mainActivity == null) return


        // 1. Create a default TrackSelector
        val bandwidthMeter = DefaultBandwidthMeter()
        // The same bandwidth meter feeds both the data source and the adaptive track selection, so
        // bitrate choices follow the measured download speed.
        val dataSourceFactory = DefaultDataSourceFactory(mainActivity!!, Util.getUserAgent(mainActivity!!, mainActivity?.getString(R.string.app_name)), bandwidthMeter)
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(mainActivity!!, trackSelector)
        // Bind the player to the view.
        requireView().findViewById<SimpleExoPlayerView>(R.id.video_player).player = player
        player?.playWhenReady = shouldAutoPlay

        // This is the MediaSource representing the media
        val extractorsFactory = DefaultExtractorsFactory()
        // Sets the extractor to ignore MP4 edit lists when parsing the file.
        extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)

        val mediaSource = ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null)
        player?.prepare(mediaSource)
        // Zero means there is no saved position, so a fresh player starts at the beginning. After
        // a release, playback resumes where it stopped.
        if (currentPosition != 0L)
            player?.seekTo(currentPosition)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host activity is not a MainActivity. Every other use of
        // mainActivity depends on this succeeding.
        this.mainActivity = context as MainActivity
    }

    /**
     * Saves the play/pause state and position before freeing the player. Setting the player to
     * null lets onResume detect that it must build a new one.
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
     * Downloads the PDF off the main thread and hands the open stream to PDFView on the main
     * thread.
     */
    inner class PdfRenderer : AsyncTask<String, Void, InputStream?>() {

        /**
         * Only the first URL argument is used. A malformed URL or a failed connection shows the
         * empty state on the UI thread and returns null.
         */
        override fun doInBackground(vararg urls: String): InputStream? {
            var inputStream: InputStream? = null
            try {
                val url = URL(urls[0])
                inputStream = url.openStream() // open connection

            } catch (e: IOException) {
                e.printStackTrace()
                mainActivity?.runOnUiThread {
                    view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility = View.VISIBLE
                    view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                }
            }

            return inputStream
        }

        /**
         * A null stream means the download failed and the empty state is already showing, so
         * nothing is rendered.
         */
        override fun onPostExecute(inputStream: InputStream?) {
            if (inputStream != null) // pdfView is a view in the layout file
                view?.findViewById<PDFView>(R.id.pdf_viewer)?.
                        fromStream(inputStream)?.
                        spacing(14)?.
                        swipeHorizontal(false)?.
                        pageFitPolicy(FitPolicy.BOTH)?.
                        onError(object : OnErrorListener {
                            // A parse or render failure replaces the viewer area with the empty
                            // layout.
                            override fun onError(t: Throwable?) {
                                view?.findViewById<RelativeLayout>(R.id.rl_briefcase_empty)?.visibility = View.VISIBLE
                                view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            }
                        })?.
                        onLoad(object : OnLoadCompleteListener {
                            override fun loadComplete(nbPages: Int) {
                                view?.findViewById<ContentLoadingProgressBar>(R.id.pb_loader)?.visibility = View.GONE
                            }
                        })?.load()
        }
    }

    /**
     * Rebuilds the video player after it was released on pause or stop. The guard returns early
     * when a player already exists, as on the first resume right after onViewCreated. Other
     * content types need no work here.
     */
    override fun onResume() {
        super.onResume()

        if (mediaContent != null) {
            val type = mediaContent?.contentType

            if (!type.isNullOrEmpty()) {
                when {
                    type.contains("video", true) // video type
                    -> {
                        val url = mediaContent?.url

                        if (!url.isNullOrBlank()) {
                            // start video player
                            if (player != null) return
                            if (!TextUtils.isEmpty(url)) {
                                initializeVideoPlayer(url)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 23 and below the player is freed on pause. From API 24 a paused activity can still be
     * visible in multi-window mode, so onStop does the release there instead.
     */
    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23)
            releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23)
            releasePlayer()
    }
}
