/*
 * Shows one pending feedback form at a time for a briefing session and submits its answers. The
 * data comes either from the constructor or from the pending-feedback request in
 * callApiForFeedbackDetails. Either way, setHeaders, createRequestBody and setRecyclerView then
 * run in that order: they fill the header, reset the shared request body and bind the question
 * list. Submitting posts that body, and on success a confirmation dialog stays up for three
 * seconds before setNextFeedback moves to the next item or leaves the screen. While a request
 * runs, isApiInProgress blocks the clicks routed through onClickListener, and 401, 400 and 403
 * replies all end in logout, the 401 case only after a dialog answered through EventBus.
 */
package com.vmware.vmwarebriefing.Feedback

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.agenda.AgendaHelper
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.FeedbackQuestion
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.Data
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.FeedbackPendingModel
import com.vmware.vmwarebriefing.common.networks.model.feedbackSubmit.FeedbackSubmitModel
import com.vmware.vmwarebriefing.common.networks.requestModel.FeedbackBody
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import kotlinx.android.synthetic.main.fragment_feedback_details.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opened two ways: with a pending feedback item and its list, shown at once, or with an agenda
 * item, whose pending feedback is fetched in onViewCreated. Restored by the system, it has
 * neither, and the briefing's pending feedback is fetched the same way.
 */
class FeedbackDetailsFragment(private var feedback : Data? = null,
                              private var feedbackList: List<Data>? = null) : Fragment(){

    /**
     * Set in onAttach by casting the host context, so most methods below assume it is non-null and
     * use it with !!.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Only the secondary constructor sets this; it is told about a shared feedback once the
     * success dialog closes.
     */
    private var helperListener: AgendaHelper? = null
    /**
     * Compared case-insensitively with the section of a feedback item, so "General" or "GENERAL"
     * also hide the speaker row.
     */
    private val GENERAL = "general"
    /**
     * A single instance that holds the answers for the current item; it is also given to the
     * adapter, and callApiToSubmitFeedback posts it as it stands.
     */
    private var body : RequestBody? = RequestBody()
    /**
     * Briefing ID taken from the fragment arguments; it is used only when the activity has no
     * briefing with a non-empty ID.
     */
    private var notificationSharedBriefingId : String? = null
    private var notificationSharedEmailId : String? = null
    private var agendaItem: AgendaItem? = null
    /**
     * Stays null when neither briefing ID source has a value, and then the toolbar keeps the
     * normal feedback title, since setupToolbar checks for true.
     */
    private var anonymousFeedback : Boolean? = null
    /**
     * Soft input mode of the window before this screen forced adjustResize; onDestroyView puts it
     * back.
     */
    private var originalMode : Int? = null
    /**
     * Guards against double taps and other clicks while a fetch or submit is pending; each
     * callback clears it again.
     */
    private var isApiInProgress = false
    /**
     * Keeps a second 401 reply, whether from fetch or submit, from stacking another
     * passcode-expired dialog on the first.
     */
    private var isExpiredDialogShown: Boolean = false
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null


    init {
        // The instance is kept across configuration changes, so the feedback, list and agenda item
        // passed through the constructors are not lost on rotation.
        retainInstance = true
    }

    /**
     * Agenda entry point: no feedback is passed, so onViewCreated fetches the pending items for
     * this agenda item and its speakers.
     */
    @SuppressLint("ValidFragment")
    constructor(agendaItem: AgendaItem, helperListener : AgendaHelper?) : this(null,null){
        this.agendaItem = agendaItem
        this.helperListener = helperListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments!=null){
            // The same resource strings serve as argument keys, so senders must use matching keys
            // for these IDs to be read.
            if (arguments!!.containsKey(getString(R.string.tag_item))){
                notificationSharedBriefingId = arguments!!.getString(getString(R.string.tag_item))!!
            }
            if (arguments!!.containsKey(getString(R.string.tag_email_id))){
                notificationSharedEmailId = arguments!!.getString(getString(R.string.tag_email_id))!!
            }
        }
        // This flow is ended in onCreateView, so it covers only the time between creation and
        // layout inflation.
        Crittercism.beginUserFlow("User Feedback Screen Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Read before adjustResize is set on the next line, so the value saved is the activity's
        // own mode and not the one this screen forces.
        originalMode = mainActivity?.window?.attributes?.softInputMode
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        Crittercism.endUserFlow("User Feedback Screen Visit")
        return inflater.inflate(R.layout.fragment_feedback_details,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!mainActivity?.briefingObject?.briefingId.isNullOrEmpty()){
            // The activity's current briefing takes priority over a briefing ID that arrived
            // through the arguments.
            anonymousFeedback = MiscUtils.getAnonymousFeedback(mainActivity?.briefingObject!!.briefingId!!)
        } else if (!notificationSharedBriefingId.isNullOrEmpty()){
            anonymousFeedback = MiscUtils.getAnonymousFeedback(notificationSharedBriefingId!!)
        }
        // setupToolbar reads anonymousFeedback, so it must run after the lines above have set it.
        setupToolbar()
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        tv_feedback_submit.setOnClickListener(onClickListener)
        // Constructor-supplied data is shown at once with no network call; otherwise the loader
        // stays visible until the fetch callback hides it.
        if (feedback!=null){
            setHeaders()
            createRequestBody()
            setRecyclerView()
            pb_loader_feedback.visibility = View.GONE
        } else{
            callApiForFeedbackDetails()
        }
        // Kept so onDestroyView can take it off the window's observer, which outlives this view.
        keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val visibleFrame = Rect()
                view.getWindowVisibleDisplayFrame(visibleFrame)
                val screenHeight = view.rootView.height
                // The part of the root view that lies below the visible frame is taken as keyboard
                // height. For example, with a root height of 2000 and a visible bottom of 1200,
                // the keyboard takes 800, which is more than 300 (15%), so the submit bar and
                // divider are hidden.
                val keypadHeight = screenHeight - visibleFrame.bottom
                if (keypadHeight > screenHeight * 0.15){
                    // Safe calls are used because a layout pass can still arrive after the
                    // synthetic views are gone.
                    tv_feedback_submit?.visibility = View.GONE
                    divider?.visibility = View.GONE
                } else{
                    tv_feedback_submit?.visibility = View.VISIBLE
                    divider?.visibility = View.VISIBLE
                }
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        super.onViewCreated(view, savedInstanceState)
    }

    private val onClickListener = View.OnClickListener {
        // Any click during a request is dropped, and this covers the adapter's clicks as well,
        // since it receives this same listener.
        if (isApiInProgress)
            return@OnClickListener
        when(it.id){
            R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()

            R.id.layout_toolbar -> MiscUtils.hideKeyboard(mainActivity!!, tv_feedback_submit)

            R.id.tv_feedback_submit ->{
                // Only the first FeedbackBody is checked, because createRequestBody always builds
                // a list with exactly one.
                val answers = body?.feedbackBody?.get(0)?.requestFeedbackQuestion
                if (answers.isNullOrEmpty())
                    Toast.makeText(mainActivity,getString(R.string.please_give_some_feedback),Toast.LENGTH_SHORT).show()
                else{
                    MiscUtils.hideKeyboard(mainActivity!!, tv_feedback_submit)
                    callApiToSubmitFeedback()
                }
            }
        }
    }

    private fun callApiForFeedbackDetails() {
        // With no briefing ID from either the activity or the arguments, nothing can be requested,
        // so the empty state is shown and no call is made.
        if (mainActivity?.briefingObject?.briefingId.isNullOrEmpty()){
            if (notificationSharedBriefingId.isNullOrEmpty()){
                pb_loader_feedback.visibility = View.GONE
                rl_feedback_empty.visibility = View.VISIBLE
                return
            }
        }
        //check for network before making the call
        if (MiscUtils.isNetworkConnected(mainActivity!!)) {
            // The image, divider and submit button stay hidden until a non-empty reply arrives.
            cv_user_feedback_image.visibility = View.GONE
            divider.visibility = View.GONE
            tv_feedback_submit.visibility = View.GONE
            // A local body used only for this query, separate from the body field that holds
            // answers to submit.
            val body = RequestBody()
            if (!mainActivity?.briefingObject?.briefingId.isNullOrEmpty()) {
                body.briefingId = mainActivity!!.briefingObject!!.briefingId
                body.agendaId = agendaItem?.agendaId
                body.attendeeEmail = SharedPrefsUtils.getInstance()?.userEmailId
                body.speakers = ArrayList()
                // Speaker user IDs are added in reverse contact order and null IDs are skipped.
                // For example, contacts with IDs u1, null and u3 give speakers [u3, u1].
                agendaItem?.contacts?.asReversed()?.forEach {
                    if (it.userId != null)
                        body.speakers!!.add(it.userId!!)
                }
            } else {
                // Notification path: only the briefing ID and email from the arguments are sent,
                // with no agenda ID and an empty speaker list.
                if (!notificationSharedBriefingId.isNullOrEmpty()) {
                    body.briefingId = notificationSharedBriefingId!!
                }
                if (!notificationSharedEmailId.isNullOrEmpty()) {
                    body.attendeeEmail = notificationSharedEmailId!!
                }
                body.speakers = ArrayList()
            }
            isApiInProgress = true
            val call = RetrofitController.getInstance()?.briefingApi?.getFeedbackDetailsPending(body)
            call?.enqueue(object : Callback<FeedbackPendingModel> {
                override fun onFailure(call: Call<FeedbackPendingModel>, throwable: Throwable) {
                    // After the fragment is detached the synthetic views and getString cannot be
                    // used, so the reply is ignored.
                    if (!isAdded)
                        return
                    isApiInProgress = false
                    pb_loader_feedback.visibility = View.GONE
                    rv_user_feedback.visibility = View.GONE
                    cv_user_feedback_image.visibility = View.GONE
                    divider.visibility = View.GONE
                    tv_feedback_submit.visibility = View.GONE
                    MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops), getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)
                }

                override fun onResponse(call: Call<FeedbackPendingModel>, response: Response<FeedbackPendingModel>) {
                    if (!isAdded)
                        return
                    isApiInProgress = false
                    rv_user_feedback.visibility = View.VISIBLE
                    pb_loader_feedback.visibility = View.GONE
                    // Error codes other than 401, 400 and 403 fall through to the body check
                    // below, where a null body leads to the generic error dialog.
                    if (!response.isSuccessful) {
                        if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                            if (isExpiredDialogShown)
                                return
                            isExpiredDialogShown = true
                            //Handling unauthorised errors
                            Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")

                            MiscUtils.showDialog(mainActivity!!,
                                    Constants.PASSCODE_EXPIRED,
                                    getString(R.string.passcode_expired),
                                    getString(R.string.passcode_generate_new),
                                    getString(R.string.caps_cancel),
                                    getString(R.string.okay),
                                    false)
                            return
                        } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                            mainActivity?.forceLogout()
                            return
                        }
                    }
                    val feedbackPendingModel = response.body()
                    // The first pending item is shown, and the whole reply list is kept so
                    // setNextFeedback can step through it.
                    if (!feedbackPendingModel?.data.isNullOrEmpty() && feedbackPendingModel?.data?.get(0) != null){
                        feedback = feedbackPendingModel!!.data!![0]

                        cv_user_feedback_image.visibility = View.VISIBLE
                        divider.visibility = View.VISIBLE
                        tv_feedback_submit.visibility = View.VISIBLE

                        feedbackList = feedbackPendingModel.data
                        if (feedback!=null){
                            setHeaders()
                            createRequestBody()
                            setRecyclerView()
                        }
                    } else {
                        rv_user_feedback.visibility = View.GONE
                        cv_user_feedback_image.visibility = View.GONE
                        divider.visibility = View.GONE
                        tv_feedback_submit.visibility = View.GONE
                        MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops), getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)
                    }
                }

            })
        } else { // show network connection error
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK, getString(R.string.no_network_connection_error_title), getString(R.string.no_network_connection_error_message), getString(R.string.ok), null, false)
            pb_loader_feedback.visibility = View.GONE
            rl_feedback_empty.visibility = View.VISIBLE
        }
    }

    private fun createRequestBody() {
        val feedbackBodyList = ArrayList<FeedbackBody>()
        // The new list replaces any previous one, so answers entered for an earlier item are not
        // carried into the next submission.
        with(feedback!!) {
            feedbackBodyList.add(FeedbackBody(agendaId,
                    this@FeedbackDetailsFragment.anonymousFeedback,
                    attendeeEmail,
                    attendeeId,
                    briefingId,
                    true,
                    ArrayList(),
                    section,
                    true,
                    speakerId))
        }
        body?.feedbackBody = feedbackBodyList
    }


    private fun setHeaders() {
        val agendaTopic = if(TextUtils.isEmpty(feedback?.agendaTopic)) "" else feedback!!.agendaTopic
        tv_agenda_topic.text = agendaTopic
        // General feedback has no speaker, so the name and photo row is hidden.
        if (feedback?.section.equals(GENERAL,true)) {
            ll_name_layout.visibility = View.GONE
        }else{
            ll_name_layout.visibility = View.VISIBLE
            tv_user_feedback_name.text = if(TextUtils.isEmpty(feedback!!.speakerName)) "" else feedback!!.speakerName

            // Only the first speaker contact's image is used; with no contacts, getOrNull gives
            // null and the initials are shown.
            val imageUrl = feedback?.speakerContactDetails?.getOrNull(0)?.image

            // no speaker image: show the speaker's initials instead
            if (imageUrl.isNullOrBlank()) {
                // Child 1 of the switcher holds the initials text and child 0 holds the photo.
                vf_user_feedback.displayedChild = 1
                tv_user_feedback_initials.text = MiscUtils.getInitials(feedback?.speakerName.orEmpty())
            } else {
                vf_user_feedback.displayedChild = 0
                MiscUtils.loadImage(mainActivity, cv_user_feedback_image, imageUrl, R.drawable.ic_default_user_image)
            }
        }
    }


    private fun setRecyclerView() {
        rv_user_feedback.layoutManager = LinearLayoutManager(mainActivity)
        // The adapter gets the shared body and click listener, so what it does with them is what
        // later gets submitted.
        rv_user_feedback.adapter = FeedbackDetailsAdapter(feedback?.feedbackQuestion as MutableList<FeedbackQuestion>, mainActivity, onClickListener, body)
        // Setting the pool size for view type 0 to zero means those rows are never pooled for
        // reuse and are inflated afresh each time.
        rv_user_feedback.recycledViewPool.setMaxRecycledViews(0,0)
        rv_user_feedback.setOnTouchListener(object:View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                MiscUtils.hideKeyboard(mainActivity!!, tv_feedback_submit)
                // Returning false leaves the event unconsumed, so the list still scrolls after the
                // keyboard is hidden.
                return false
            }
        })
    }

    private fun setupToolbar() {
        layout_toolbar.setBackgroundResource(R.drawable.ic_toolbar_bg)
        layout_toolbar.scaleX = 1.03f
        layout_toolbar.scaleY = 1.06f
        iv_toolbar_back.visibility = View.VISIBLE
        // Anonymous mode changes the title, status bar colour and toolbar background;
        // onDestroyView sets the status bar back to the primary dark colour.
        if (anonymousFeedback == true) {
            tv_toolbar_title.text = getString(R.string.anonymous_feedback)
            MiscUtils.setStatusBarColor(mainActivity!!, R.color.color_5f5e62)
            layout_toolbar.setBackgroundResource(R.drawable.ic_toolbar_anonymous_bg)
        }else {
            tv_toolbar_title.text = getString(R.string.caps_feedback)
        }
        // A tap on the toolbar only hides the keyboard.
        layout_toolbar.setOnClickListener(onClickListener)
        iv_toolbar_hamburger.visibility = View.GONE
        iv_toolbar_back.setOnClickListener(onClickListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = context as MainActivity
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        when (dialogEvents.dialogId) {
            // Either button on the passcode-expired dialog logs the user out, so the dialog only
            // delays the logout.
            Constants.PASSCODE_EXPIRED -> if (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE || dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE) {
                mainActivity!!.forceLogout()
            }
        }
    }

    private fun callApiToSubmitFeedback() {

        // Posts the shared body, including whatever answers were added to it since
        // createRequestBody last ran.
        val feedbackSubmit = RetrofitController.getInstance()?.briefingApi?.getFeedbackSubmit(body)
        pb_loader_feedback.visibility = View.VISIBLE
        pb_loader_feedback.bringToFront()
        isApiInProgress = true
        feedbackSubmit?.enqueue(object : Callback<FeedbackSubmitModel> {
            override fun onFailure(call: Call<FeedbackSubmitModel>, throwable: Throwable) {
                // Unlike the fetch callbacks, the flag is cleared before the isAdded check, so it
                // is reset even when the fragment has gone.
                isApiInProgress = false
                if (!isAdded)
                    return
                //cannot reach server
                MiscUtils.showDialog(mainActivity!!, Constants.FEEDBACK_FAILURE,
                        getString(R.string.failure_in_submitting_feedback),
                        getString(R.string.cannot_reach_server_please_try_again),
                        getString(R.string.ok), null, false)
                pb_loader_feedback?.visibility = View.GONE
            }

            override fun onResponse(call: Call<FeedbackSubmitModel>, response: Response<FeedbackSubmitModel>) {
                isApiInProgress = false
                if (!isAdded)
                    return
                pb_loader_feedback?.visibility = View.GONE
                if (!response.isSuccessful) {
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        if (isExpiredDialogShown)
                            return
                        isExpiredDialogShown = true
                        //Handling unauthorised errors
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        MiscUtils.showDialog(mainActivity!!,
                                Constants.PASSCODE_EXPIRED,
                                getString(R.string.passcode_expired),
                                getString(R.string.passcode_generate_new),
                                getString(R.string.caps_cancel),
                                getString(R.string.okay),
                                false)
                        return
                    } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        mainActivity?.forceLogout()
                        return
                    }
                }

                val body = response.body()
                // An HTTP success whose status is not true is treated like a failure to reach the
                // server.
                if (body?.status == true) {
                    //success
                    showFeedbackSuccessDialog()
                } else {
                    MiscUtils.showDialog(mainActivity!!, Constants.FEEDBACK_FAILURE,
                            getString(R.string.failure_in_submitting_feedback),
                            getString(R.string.cannot_reach_server_please_try_again),
                            getString(R.string.ok), null, false)
                }
            }

        })
    }

    private fun showFeedbackSuccessDialog() {

        // A title-less dialog with a transparent window background, which the user cannot close by
        // tapping outside it.
        val mDialog = Dialog(mainActivity!!, android.R.style.Theme_Dialog)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(R.layout.dialog_feedback_submitted)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.show()

        // Created on the main thread inside a Retrofit callback, so the runnable also runs on the
        // main thread after 3000 ms.
        val handler = Handler()
        val runnable = Runnable {
            mDialog.dismiss()
            // Runs after the delay even if the user has left, so setNextFeedback checks isAdded
            // first.
            setNextFeedback()
            helperListener?.updateFeedbackShared(true,agendaItem)
        }
        handler.postDelayed(runnable, 3000)
    }

    private fun setNextFeedback() {
        if (!isAdded)
            return
        // If feedback is not in the list, indexOf gives -1, and the first item of the list is
        // shown next.
        val index = feedbackList!!.indexOf(feedback!!)
        // For example, with three items and index 1, item 2 is shown next; with index 2, 3 is not
        // greater than 3, so the screen closes.
        if (feedbackList!!.size > index+1){
            feedback = feedbackList!![index+1]
            if (feedback!=null){
                setHeaders()
                createRequestBody()
                setRecyclerView()
            }
        } else{
            // Goes back only while this fragment is the active one, so that another screen that is
            // now on top is not popped.
            if (FeedbackDetailsFragment::class.java.simpleName == mainActivity?.getActiveFragment())
                mainActivity?.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so a dialog event sent while the fragment is
        // stopped does not reach onDialogEvent.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MiscUtils.setStatusBarColor(mainActivity!!, R.color.colorPrimaryDark)
        MiscUtils.hideKeyboard(mainActivity!!, rv_user_feedback)
        // Restores the mode saved in onCreateView; if it was null, adjustResize stays in place.
        if (originalMode!=null) activity?.window?.setSoftInputMode(originalMode!!)
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardLayoutListener)
    }
}
