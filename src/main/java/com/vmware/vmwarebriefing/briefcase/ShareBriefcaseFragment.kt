/*
 * Lets the user share one briefcase media item with chosen external attendees of a briefing, or
 * hand its link to an email template screen. onAttach caches the host MainActivity. onViewCreated
 * then sets up the toolbar, the click listeners, the media card and the attendee list, in that
 * order. The attendee adapter reports selections through isAttendeeSelected, which shows the share
 * button and stores the chosen list for callApiForShareMedia. That call sends the request through
 * Retrofit and, on success, shows a timed bottom sheet. isApiInProgress makes the click listener
 * ignore taps while a request or the success sheet is pending.
 */
package com.vmware.vmwarebriefing.briefcase

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crittercism.app.Crittercism
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.Interface.SharedContentInterface
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete.ShareMediaContentModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestMediaContent
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import java.text.SimpleDateFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The attendee list passed in is changed in place by removeCurrentUserEmailId, and strNote is sent
 * as the note of the single media entry in the share request.
 */
class ShareBriefcaseFragment(
        mediaContent: MediaContent,
        private var briefingId: String?,
        private var externalAttendees: ArrayList<ExternalAttendee>?,
        private var strNote: String?
) : Fragment(), SharedContentInterface, EmailTemplateFragmentListener {

    /**
     * Set in onAttach and dereferenced with !! in several places, so those paths assume the
     * fragment is attached.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Holds the last list the adapter reported as selected; when the selection becomes empty the
     * list is left as is and only the share button is hidden.
     */
    private var selectedAttendeesList: ArrayList<ExternalAttendee>? = null
    /**
     * Set to true before the request is sent; cleared after the failure dialog, in onFailure and
     * after the success sheet's delay.
     */
    private var isApiInProgress = false
    private var mediaContent: MediaContent? = null

    init {
        // Keeps this instance across configuration changes, so the fields set through the
        // constructor are not lost.
        retainInstance = true
        this.mediaContent = mediaContent
    }

    /**
     * Called by AttendeesListAdapter, which receives this fragment as its callback in
     * initializeData.
     */
    override fun isAttendeeSelected(selected: Boolean, selectedAttendees: ArrayList<ExternalAttendee>?) {
        if (selected) {
            if (requireView().findViewById<TextView>(R.id.btn_share).visibility == View.GONE) {
                requireView().findViewById<TextView>(R.id.btn_share).visibility = View.VISIBLE
            }

            selectedAttendeesList = selectedAttendees
        } else {
            if (requireView().findViewById<TextView>(R.id.btn_share).visibility == View.VISIBLE) {
                requireView().findViewById<TextView>(R.id.btn_share).visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flow started here is ended in onCreateView, so it spans only the time from creation
        // to view inflation.
        Crittercism.beginUserFlow("Share Briefcase Screen Visit")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Crittercism.endUserFlow("Share Briefcase Screen Visit")
        return inflater.inflate(R.layout.fragment_share_briefcase, container, false)
    }

    /**
     * Every helper below calls requireView(), so they can only run from here on, once the view
     * exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()
        setListeners()
        setMediaDetails()
        initializeData()
    }

    private fun setMediaDetails() {
        requireView().findViewById<TextView>(R.id.tv_briefcase_card_title).text = mediaContent?.filename
        // Uses the default locale; an epoch on the afternoon of 5 March formats like "05 Mar ,
        // 02:30 PM".
        val formatter = SimpleDateFormat("dd MMM , hh:mm a")
        requireView().findViewById<TextView>(R.id.tv_briefcase_datetime).text =
                formatter.format(mediaContent?.userAssetRequestDateEpochFormat)

        // The type is matched without case and the first match wins. For example, "video/mp4" gets
        // the movie icon, "image/png" loads the thumbnail and "application/pdf" gets the PDF icon.
        // Website and any other type share the document icon.
        val contentType = mediaContent?.contentType ?: ""
        if (contentType.contains("video", true)) {
            requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type).setImageResource(R.drawable.ic_briefcase_mov)
        } else if (contentType.contains("image", true)) {
            Glide.with(mainActivity!!)
                    .load(mediaContent?.thumbUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide put the loaded thumbnail into the ImageView
                        // itself.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // Shows the generic image icon when the thumbnail can't load. Returning
                        // true keeps Glide from putting its (null) error drawable over the icon.
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type).setImageResource(R.drawable.ic_briefcase_png)
                            return true
                        }
                    })
                    .into(requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type))
        } else if (contentType.contains("pdf", true)) {
            requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type).setImageResource(R.drawable.ic_briefcase_pdf)
        } else if (contentType.contains("website", true)) {
            requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type).setImageResource(R.drawable.ic_briefcase_doc)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_briefcase_card_type).setImageResource(R.drawable.ic_briefcase_doc)
        }
    }

    private fun initializeData() {
        // Must run before the adapter is built so the signed-in user is not offered as a share
        // target.
        removeCurrentUserEmailId()
        val mLayoutManager = LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.share_attendees_recycler).layoutManager = mLayoutManager
        val attendeesListAdapter = AttendeesListAdapter(externalAttendees, mainActivity?.applicationContext, this)
        requireView().findViewById<RecyclerView>(R.id.share_attendees_recycler).adapter = attendeesListAdapter
        // Only an empty, non-null list hides the header. For example, a list holding just the
        // current user becomes empty after removal and hides the header and divider.
        if (externalAttendees != null && externalAttendees!!.size == 0) {
            requireView().findViewById<TextView>(R.id.tv_share_with_attendee).visibility = View.GONE
            requireView().findViewById<View>(R.id.v_share_attendee_divider).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_share_with_attendee).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.v_share_attendee_divider).visibility = View.VISIBLE
        }
    }

    private fun removeCurrentUserEmailId() {
        // The email comparison is case-sensitive. The break stops after the first match, which
        // also avoids iterating on after removeAt has changed the list.
        for (externalAttendee in externalAttendees!!) {
            if (!externalAttendee.email.isNullOrBlank()) {
                if (externalAttendee.email!!.equals(SharedPrefsUtils.getInstance()?.userEmailId, false)) {
                    externalAttendees!!.removeAt(externalAttendees!!.indexOf(externalAttendee))
                    break
                }
            }
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.layout_toolbar).setBackgroundResource(R.drawable.ic_toolbar_bg)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
                getString(R.string.share_items)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)
        // This second assignment replaces the share_items title, so the toolbar ends up showing
        // R.string.share.
        requireView().findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.share)
    }

    private fun setListeners() {
        // Disables the drawer and hides the bottom navigation while this screen is shown.
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        requireView().findViewById<TextView>(R.id.btn_share).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.tv_share_content_via_mail).setOnClickListener(onClickListener)
    }

    /**
     * Handles the passcode-expired dialog shown for a 401 response; either button forces a logout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        when (dialogEvents.dialogId) {
            Constants.PASSCODE_EXPIRED -> {
                when (dialogEvents.btnId) {
                    DialogInterface.BUTTON_NEGATIVE -> mainActivity!!.forceLogout()
                    DialogInterface.BUTTON_POSITIVE -> mainActivity!!.forceLogout()
                }
            }
        }
    }

    private fun callApiForShareMedia() {
        // If any precondition fails, nothing happens: no loader, no request and no message.
        if (selectedAttendeesList?.isNotEmpty() == true &&
                !briefingId.isNullOrEmpty() &&
                mediaContent != null &&
                mediaContent?.id != null &&
                mediaContent?.mediaId != null) {

            requireView().findViewById<LinearLayout>(R.id.share_pb_loader).visibility = View.VISIBLE
            isApiInProgress = true
            val requestBody = RequestBody()
            requestBody.briefingId = briefingId
            requestBody.taggedUsers = ArrayList()
            // Attendees without an email are skipped, so only addresses reach taggedUsers.
            selectedAttendeesList?.forEach { externalAttendee ->
                if (externalAttendee.email != null)
                    requestBody.taggedUsers?.add(externalAttendee.email!!)
            }
            requestBody.reqMediaContent = ArrayList()
            // Sends exactly one media entry, carrying both ids and the optional note.
            val requestMediaContent = RequestMediaContent(mediaContent?.mediaId, mediaContent?.id, strNote)
            requestBody.reqMediaContent?.add(requestMediaContent)
            val callShareMedia = RetrofitController.getInstance()?.briefingApi?.getShareMedia(requestBody)
            callShareMedia?.enqueue(object : Callback<ShareMediaContentModel> {
                override fun onResponse(call: Call<ShareMediaContentModel>, response: Response<ShareMediaContentModel>) {
                    // The response can arrive after the fragment is detached, when requireView()
                    // would throw, so the callback returns early in that case.
                    if (!isAdded) return
                    requireView().findViewById<LinearLayout>(R.id.share_pb_loader).visibility = View.GONE
                    // A 401 opens the passcode dialog, whose outcome comes back through
                    // onDialogEvent. A 400 or 403 logs out at once. Any other error code falls
                    // through to the generic failure dialog below.
                    if (!response.isSuccessful) {
                        if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                            Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                            MiscUtils.showDialog(mainActivity!!, Constants.PASSCODE_EXPIRED, getString(R.string.passcode_expired),
                                    getString(R.string.passcode_generate_new), getString(R.string.caps_cancel), getString(R.string.okay), false)
                            return
                        } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                            mainActivity?.forceLogout()
                            return
                        }
                    } else {
                        val shareMediaContentModel = response.body()
                        // Success needs status true and a message exactly equal to "success",
                        // case-sensitive; anything else falls through to the failure dialog.
                        if (shareMediaContentModel?.status == true &&
                                !shareMediaContentModel.message.isNullOrEmpty() &&
                                shareMediaContentModel.message.equals("success", false)) {
                            showBottomDialog()
                            return
                        }
                    }
                    // Reached by HTTP errors other than 400, 401 and 403, and by successful
                    // responses whose body does not confirm success.
                    MiscUtils.showDialog(mainActivity!!, Constants.SHARE_MEDIA_API_FAILURE, getString(R.string.failed_to_share),
                            getString(R.string.cannot_reach_server_please_try_again), getString(R.string.ok), null, false)
                    isApiInProgress = false
                }

                override fun onFailure(call: Call<ShareMediaContentModel>, t: Throwable) {
                    if (!isAdded) return
                    requireView().findViewById<LinearLayout>(R.id.share_pb_loader).visibility = View.GONE
                    MiscUtils.showDialog(mainActivity!!, Constants.SHARE_MEDIA_API_FAILURE, getString(R.string.failed_to_share),
                            getString(R.string.cannot_reach_server_please_try_again), getString(R.string.ok), null, false)
                    isApiInProgress = false
                }
            })
        }
    }

    /**
     * Shared by the API success path and the email template callback; isApiInProgress stays true
     * until the delay ends, so taps are ignored meanwhile.
     */
    private fun showBottomDialog() {
        val dialogView = mainActivity?.layoutInflater?.inflate(R.layout.dialog_item_shared, null)
        val dialog = BottomSheetDialog(mainActivity!!, R.style.BottomSheetDialog)
        // A dim amount of zero leaves the screen behind the sheet undimmed.
        dialog.window!!.setDimAmount(0f)
        dialog.setContentView(dialogView!!)
        dialog.show()
        // Handler() binds to the calling thread's looper. After 1200 ms it dismisses the sheet,
        // clears the in-progress flag and sends two back presses to the activity.
        Handler().postDelayed({
            dialog.dismiss()
            isApiInProgress = false
            mainActivity?.onBackPressed()
            mainActivity?.onBackPressed()
        }, 1200)
    }

    /**
     * Called by EmailTemplateFragment after the email is sent, showing the same confirmation as an
     * API share.
     */
    override fun onSuccess() {
        showBottomDialog()
    }

    /**
     * An email failure does nothing on this screen.
     */
    override fun onFailure() {
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means dialog events are handled only
        // while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not MainActivity, so this fragment can only be hosted
        // there.
        this.mainActivity = context as MainActivity
    }

    /**
     * All three buttons are ignored while isApiInProgress is true.
     */
    private val onClickListener = View.OnClickListener { v ->
        if (isApiInProgress) return@OnClickListener
        when (v.id) {
            R.id.btn_share -> callApiForShareMedia()
            R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()
            R.id.tv_share_content_via_mail -> {
                // With a non-blank URL, opens the email template with a subject, a body built by
                // substituting the URL into the here_is_a_link template, and the URL itself. With
                // a blank URL it shows a toast instead.
                if (!mediaContent!!.url.isNullOrBlank()) {
                    // Passes this fragment as the listener, so the email screen's result reaches
                    // onSuccess or onFailure here.
                    val emailTemplateFragment: Fragment = EmailTemplateFragment(this@ShareBriefcaseFragment)
                    val bundle = Bundle()
                    bundle.putString("email_subject",
                            getString(R.string.vmware_discovery_center_content))
                    val emailBody = getString(R.string.here_is_a_link_email_body)
                    val formattedEmailBody = String.format(emailBody, mediaContent!!.url)
                    bundle.putString("email_body", formattedEmailBody)
                    bundle.putString("email_uri", mediaContent!!.url)
                    emailTemplateFragment.arguments = bundle
                    mainActivity!!.openFragment(emailTemplateFragment, true)
                } else {
                    Toast.makeText(mainActivity, getString(R.string.media_content_url_missing),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
