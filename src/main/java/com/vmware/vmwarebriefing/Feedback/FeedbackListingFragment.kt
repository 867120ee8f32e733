/*
 * Shows a briefing's feedback items that still await a response, lets the user open one, view the
 * ones already given, or switch anonymous mode. onCreate reads a briefing id and an enabled flag
 * from the arguments, and onViewCreated either starts the fetch or shows a fixed "not available"
 * panel. The fetch callback keeps the full response list, filters it to items without feedback,
 * sorts them, stamps date headers, hands them to a fresh adapter and pushes the pending count to
 * the host activity. isApiInProgress is shared by the fetch path and the click listener, so taps
 * are ignored while a request is out. Dialog button presses arrive through EventBus, registered
 * only between onStart and onStop.
 */
package com.vmware.vmwarebriefing.Feedback

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.Data
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.FeedbackPendingModel
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Locale

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Must be hosted by MainActivity, because onAttach casts the context to it and the drawer, bottom
 * bar, logout and fragment navigation all go through that reference.
 */
class FeedbackListingFragment : Fragment() {

    private var mainActivity: MainActivity? = null

    /**
     * Pending items after filtering and sorting; this is the list the adapter shows and the one
     * handed to the details screen.
     */
    private var sortedFeedbackList: List<Data>? = null
    private var briefingId: String? = null
    /**
     * Defaults to true, and stays true when the arguments lack the item key.
     */
    private var feedbackEnabled: Boolean? = true

    /**
     * Full, unfiltered response data, kept for the given-feedback screen and for the toolbar icon
     * check.
     */
    private var responseFeedbackList: List<Data>? = null
    /**
     * Starts true so card and toolbar taps do nothing until the first request ends or is skipped.
     */
    private var isApiInProgress: Boolean = true

    /**
     * Held so a visible tooltip can be cancelled on scroll and in onPause.
     */
    private var toolTipToast: Toast? = null

    init {
        // Keeps this instance, and with it the fields above, across configuration changes instead
        // of recreating it.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both values are read only when the item key exists; otherwise briefingId stays null and
        // the later fetch takes its empty-panel branch.
        if (arguments?.containsKey(getString(R.string.tag_item)) == true) {
            briefingId = arguments?.getString(getString(R.string.tag_item))!!
            feedbackEnabled = arguments?.getBoolean(getString(R.string.feedback_enabled), true)
        }
        // Starts a named user flow that onCreateView ends, so it spans fragment creation up to
        // view inflation.
        Crittercism.beginUserFlow("Feedback Screen Visit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Crittercism.endUserFlow("Feedback Screen Visit")
        return inflater.inflate(R.layout.fragment_feedback_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()
        mainActivity?.setDrawerEnabled(true)
        mainActivity?.showBottomNavBar(View.VISIBLE)
        // Pull-to-refresh stays off until a request finishes or is skipped, so a second fetch
        // cannot start from a swipe while the first runs.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isEnabled = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).setColorSchemeResources(
            R.color.colorPrimaryDark
        )
        // This branch only preloads the empty-panel texts; whether the panel actually shows is
        // decided later by the fetch result.
        if (feedbackEnabled!!) {
            requireView().findViewById<ImageView>(R.id.iv_feedback_empty)
                .setImageResource(R.drawable.ic_feedback_empty)
            requireView().findViewById<TextView>(R.id.tv_feedback_empty_title).text =
                getString(R.string.hey_there_s_nothing_here_yet)
            requireView().findViewById<TextView>(R.id.tv_feedback_empty_subtitle).text =
                getString(R.string.provide_feedback_once_done_session)
            callApiForFeedbackPending()
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_feedback).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_feedback_empty)
                .setImageResource(R.drawable.ic_feedback_not_available)
            requireView().findViewById<TextView>(R.id.tv_feedback_empty_title).text =
                getString(R.string.feedback_not_available)
            requireView().findViewById<TextView>(R.id.tv_feedback_empty_subtitle).text =
                getString(R.string.feedback_not_available_location)
            // No request is made here, so the flag is cleared at once to let toolbar taps through.
            isApiInProgress = false
        }

        // A refresh re-runs the same fetch; every exit of callApiForFeedbackPending turns the
        // spinner back off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isRefreshing = true
            callApiForFeedbackPending()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mainActivity?.updateBottomNavBar(3)
    }

    /**
     * Title, status bar color and toolbar background follow the stored anonymous setting for the
     * activity's current briefing; the switch listener below applies the same two styles.
     */
    private fun setupToolbar() {
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)?.visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger)?.visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger)
            ?.setOnClickListener(onClickListener)
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)?.scaleX = 1.03f
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)?.scaleY = 1.06f

        // Throws if the activity, its briefing object or its briefing id is null.
        val isAnonymousFeedback =
            MiscUtils.getAnonymousFeedback(mainActivity?.briefingObject?.briefingId!!)
        if (isAnonymousFeedback) {
            requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
                getString(R.string.anonymous_feedback)
            MiscUtils.setStatusBarColor(mainActivity!!, R.color.color_5f5e62)
            requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                ?.setBackgroundResource(R.drawable.ic_toolbar_anonymous_bg)
        } else {
            requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
                getString(R.string.caps_feedback)
            MiscUtils.setStatusBarColor(mainActivity!!, R.color.colorPrimaryDark)
            requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                ?.setBackgroundResource(R.drawable.ic_toolbar_bg)
        }
    }

    /**
     * Tooltip built as a short custom Toast under the tapped info icon. The triangle's left margin
     * is the icon's left edge, and the vertical offset is the icon's top plus 1.8 times its
     * height, rounded: for top 40 and height 50 that gives 40 + 90 = 130 pixels down from the top.
     */
    private fun showToolTip(view: View) {
        val inflater = mainActivity?.layoutInflater
        val customToastroot: View? = inflater?.inflate(R.layout.layout_feedback_tooltip, null)

        val tipView: ImageView? = customToastroot?.findViewById(R.id.iv_triangle)
        val view_location: Int = view.left
        val customToastOffsetY: Int = (view.top + view.height * 1.8).roundToInt()


        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(view_location, 0, 0, 0)
        tipView?.layoutParams = layoutParams

        // Replaces the earlier reference, so only the newest tooltip can be cancelled later.
        toolTipToast = Toast(mainActivity!!)
        toolTipToast?.setDuration(Toast.LENGTH_SHORT)
        toolTipToast?.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, customToastOffsetY)
        toolTipToast?.setView(customToastroot)
        toolTipToast?.show()
    }

    /**
     * EventBus delivers this on the main thread. Only the passcode-expired dialog is handled, and
     * both of its buttons force a logout, so no choice returns the user to this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        if (dialogEvents.dialogId == Constants.PASSCODE_EXPIRED) {
            when (dialogEvents.btnId) {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE -> {
                    mainActivity!!.forceLogout()
                }
            }
        }
    }

    /**
     * Adds or removes briefingId in the stored set of briefings marked anonymous, writing back
     * only when membership actually changes; a true flag with a null briefingId throws at the !!.
     */
    private fun updateAnonymousFeedbackSharedPrefs(isAnonymousFeedback: Boolean) {
        // A copy: the set the preferences hand out must not be changed, or the write below finds
        // nothing new and does not store it.
        val anonymousFeedbackList =
            HashSet(SharedPrefsUtils.getInstance()?.anonymousFeedbackList ?: hashSetOf<String>())

        if (!isAnonymousFeedback) {
            if (anonymousFeedbackList.contains(briefingId)) {
                anonymousFeedbackList.remove(briefingId)
                SharedPrefsUtils.getInstance()?.anonymousFeedbackList = anonymousFeedbackList
            }
        } else {
            if (!anonymousFeedbackList.contains(briefingId)) {
                anonymousFeedbackList.add(briefingId!!)
                SharedPrefsUtils.getInstance()?.anonymousFeedbackList = anonymousFeedbackList
            }
        }
    }

    /**
     * Three exits: no briefing id shows the empty panel; no network shows a dialog and hides both
     * the progress bar and the empty panel; otherwise an asynchronous request whose callback
     * finishes the job. Each exit re-enables pull-to-refresh, stops its spinner and clears
     * isApiInProgress.
     */
    private fun callApiForFeedbackPending() {
        if (briefingId.isNullOrEmpty()) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_feedback).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                View.VISIBLE
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isEnabled = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isRefreshing = false
            isApiInProgress = false
            return
        }
        val isInternetConnected = MiscUtils.isNetworkConnected(mainActivity!!)
        if (!isInternetConnected) {
            MiscUtils.showDialog(
                mainActivity!!,
                Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok),
                null,
                false
            )
            requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_feedback).visibility =
                View.GONE
            // Unlike the missing-id case, the empty panel is hidden here, leaving only the dialog
            // on a blank list.
            requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isEnabled = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isRefreshing = false
            isApiInProgress = false
            return
        }

        // Set again because refreshes start after an earlier exit cleared it.
        isApiInProgress = true

        val feedbackPendingCall =
            RetrofitController.getInstance()?.briefingApi?.getFeedbackPending(briefingId!!)
        feedbackPendingCall?.enqueue(object : Callback<FeedbackPendingModel> {
            override fun onFailure(call: Call<FeedbackPendingModel>, t: Throwable) {
                // Callbacks can arrive after the fragment is removed; returning early keeps
                // requireView and getString, which need an attached fragment, from throwing.
                if (!isAdded) return

                isApiInProgress = false

                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isEnabled = true
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isRefreshing =
                    false

                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_feedback).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.rv_feedback).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                    View.VISIBLE
                MiscUtils.showDialog(
                    mainActivity!!,
                    Constants.API_FAILURE,
                    getString(R.string.oops),
                    getString(R.string.something_went_wrong_please_try_again_later),
                    getString(R.string.ok),
                    null, false
                )
            }

            override fun onResponse(
                call: Call<FeedbackPendingModel>,
                response: Response<FeedbackPendingModel>
            ) {
                if (!isAdded) return
                isApiInProgress = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isEnabled = true
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_feedback).isRefreshing =
                    false
                requireView().findViewById<RecyclerView>(R.id.rv_feedback).visibility = View.VISIBLE
                requireView().findViewById<ContentLoadingProgressBar>(R.id.pb_feedback).visibility =
                    View.GONE
                // Only the unauthorised, 400 and forbidden codes are handled here. Any other
                // failing code falls through, where Retrofit's body() is null for an unsuccessful
                // response, so the empty panel shows.
                if (!response.isSuccessful) {
                    // The dialog's buttons come back through onDialogEvent, which logs out either
                    // way.
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        MiscUtils.showDialog(
                            mainActivity!!,
                            Constants.PASSCODE_EXPIRED,
                            getString(R.string.passcode_expired),
                            getString(R.string.passcode_generate_new),
                            getString(R.string.caps_cancel),
                            getString(R.string.okay), false
                        )
                        return
                    } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                        Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                        mainActivity?.forceLogout()
                        return
                    }
                }

                val feedbackPendingList = response.body()
                // Returns without touching the stored lists or the activity's pending count.
                if (feedbackPendingList?.data.isNullOrEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rv_feedback).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                        View.VISIBLE
                    return
                } else {
                    responseFeedbackList = feedbackPendingList?.data
                }
                // Order matters: setItemHeader, called from setRecyclerView, marks the first item
                // of each day while walking the list, which only groups days correctly once the
                // list is sorted.
                sortedFeedbackList = getPendingFeedbackOnly(responseFeedbackList)
                sortFeedbackByDate()

                showGivenFeedbackIcon()
                setRecyclerView(sortedFeedbackList)
                // Counts pending items only, not the full response.
                mainActivity?.briefingObject?.pendingFeedbackCount = sortedFeedbackList!!.size
                mainActivity?.showFeedBackCount(sortedFeedbackList!!.size)
            }
        })
    }

    /**
     * Shows the toolbar icon leading to given feedback when any item in the full response has
     * feedbackGiven true, stopping at the first such item; otherwise the icon keeps its layout
     * state. A null feedbackGiven throws.
     */
    private fun showGivenFeedbackIcon() {
        for (item in responseFeedbackList!!) {
            if (item.feedbackGiven!!) {
                requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification)
                    .setImageResource(R.drawable.ic_feedback_given)
                requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification)?.visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.iv_toolbar_notification)
                    ?.setOnClickListener(onClickListener)
                break
            }
        }
    }

    /**
     * Keeps, in order, the items whose feedbackGiven is false; flags true, false, false keep the
     * last two. A null list or null flag throws.
     */
    private fun getPendingFeedbackOnly(feedbackList: List<Data>?): List<Data> {
        val pendingFeedbackList: MutableList<Data> = mutableListOf()
        feedbackList!!.forEach {
            if (!it.feedbackGiven!!) {
                pendingFeedbackList.add(it)
            }
        }
        return pendingFeedbackList
    }

    /**
     * Builds a new adapter on each call, so a refresh replaces the whole list rather than updating
     * rows.
     */
    private fun setRecyclerView(feedbackPendingList: List<Data>?) {
        setItemHeader(feedbackPendingList)

        // Profiles are shown only when the stored attendee is neither internal nor partner
        // persona; a null preferences instance throws at the !!.
        val showProfile = !SharedPrefsUtils.getInstance()?.isInternalAttendee()!!
                && !SharedPrefsUtils.getInstance()?.isPartnerPersonaAttendee()!!

        val feedbackListingAdapter =
            FeedbackListingAdapter(
                feedbackPendingList as ArrayList<Data>,
                mainActivity,
                showProfile,
                MiscUtils.getAnonymousFeedback(mainActivity?.briefingObject?.briefingId!!),
                onClickListener,
                onCheckedChangeListener
            )

        if (feedbackPendingList.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_feedback_empty).visibility =
                View.GONE
        }
        feedbackListingAdapter.clearData()
        requireView().findViewById<RecyclerView>(R.id.rv_feedback).layoutManager =
            LinearLayoutManager(mainActivity)
        // A pool size of 0 for view type 0 keeps no detached rows of that type, so new rows get
        // freshly created views instead of reused ones.
        requireView().findViewById<RecyclerView>(R.id.rv_feedback).recycledViewPool.setMaxRecycledViews(
            0,
            0
        )
        requireView().findViewById<RecyclerView>(R.id.rv_feedback).adapter = feedbackListingAdapter
        // Any change of scroll state cancels an open tooltip.
        requireView().findViewById<RecyclerView>(R.id.rv_feedback).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(
                        requireView().findViewById(R.id.rv_feedback), newState
                    )
                    if (toolTipToast != null) toolTipToast?.cancel()
                }
            }
        )
    }

    /**
     * Sets a header on the first item of each calendar day, with dateText holding the last day
     * seen; days A, A, B give headers to items one and three, in the US-locale pattern of day,
     * full month and weekday. Grouping reads agendaEndAt, not the agendaStartAt used for sorting,
     * and items whose end time fails to parse are skipped.
     */
    private fun setItemHeader(feedbackPendingList: List<Data>?) {
        var dateText: String? = null
        for (item in feedbackPendingList!!) {
            val formattedDateTimeObject =
                MiscUtils.getFormattedDateTimeObject(item.agendaEndAt, "yyyy-MM-dd HH:mm:ss")

            if (formattedDateTimeObject != null) {
                val formattedDate =
                    SimpleDateFormat("yyyy-MM-dd").format(formattedDateTimeObject)

                if (dateText == null || (formattedDate.isNotBlank() && dateText != formattedDate)) {
                    // Re-parses the day string so the header is formatted from a date with no time
                    // part.
                    val formattedDateTimeObject1 =
                        MiscUtils.getFormattedDateTimeObject(formattedDate, "yyyy-MM-dd")
                    if (formattedDateTimeObject1 != null) {
                        item.header =
                            SimpleDateFormat("dd MMMM, EEEE", Locale.US).format(
                                formattedDateTimeObject1
                            )
                    } else {
                        item.header = null
                    }
                    dateText = formattedDate
                }
            }
        }
    }

    /**
     * Sorts sortedFeedbackList in place; Collections.sort needs a mutable list, which
     * getPendingFeedbackOnly supplies.
     */
    fun sortFeedbackByDate() {
        Collections.sort(sortedFeedbackList, object : Comparator<Data> {
            // Any "general" item sorts before every other item, and the rest sort ascending by
            // agendaStartAt. Every other item must have an agendaStartAt that parses as
            // "yyyy-MM-dd HH:mm:ss", or the !! throws.
            override fun compare(result1: Data, result2: Data): Int {
                // General feedback comes first, the rest by agenda start time
                return when {
                    result2.section == "general" -> {
                        1
                    }
                    result1.section == "general" -> {
                        -1
                    }
                    else -> {
                        val date1 = MiscUtils.getFormattedDateTimeObject(
                            result1.agendaStartAt!!, "yyyy-MM-dd HH:mm:ss"
                        )!!
                        val date2 = MiscUtils.getFormattedDateTimeObject(
                            result2.agendaStartAt!!, "yyyy-MM-dd HH:mm:ss"
                        )!!
                        date1.compareTo(date2)
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop; EventBus throws if the same subscriber registers
        // twice, so the pair must stay symmetric.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        // Cancelled here so the tooltip does not float over whatever screen comes next.
        toolTipToast?.cancel()
        super.onPause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if any other activity hosts this fragment.
        mainActivity = context as MainActivity
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Restores the default status bar color, which anonymous mode may have changed, before
        // another screen takes over.
        MiscUtils.setStatusBarColor(mainActivity!!, R.color.colorPrimaryDark)
        super.onDestroyView()
    }

    //Listeners
    private val onClickListener = View.OnClickListener {
        // Every tap, the hamburger included, is ignored while a request is out.
        if (isApiInProgress) return@OnClickListener
        when (it.id) {
            R.id.cv_feedback_card, R.id.cv_gn_feedback_card -> {
                // Cards carry their Data as a view tag keyed by tag_item; a card without that tag
                // does nothing.
                val feedback = it.getTag(R.string.tag_item) as Data?
                if (feedback != null) {
                    mainActivity?.let { activity ->
                        activity.openFragment(
                            FeedbackDetailsFragment(feedback, sortedFeedbackList),
                            true
                        )
                    }
                }
            }
            R.id.iv_feedback_info -> {
                showToolTip(it)
            }
            R.id.iv_toolbar_hamburger -> {
                mainActivity?.openDrawer()
            }
            // Passes the full response list, given and pending items alike.
            R.id.iv_toolbar_notification -> {
                mainActivity?.let { activity ->
                    if (responseFeedbackList != null)
                        activity.openFragment(
                            FeedbackGivenListingFragment(responseFeedbackList!!), true
                        )
                }
            }
        }
    }

    /**
     * Switching anonymous mode applies the same toolbar title, status bar color and background
     * pairs as setupToolbar, then stores the choice for this briefing id.
     */
    private val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        when (button.id) {
            R.id.s_feedback -> {
                if (isChecked) {
                    requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
                        getString(R.string.anonymous_feedback)
                    MiscUtils.setStatusBarColor(mainActivity!!, R.color.color_5f5e62)
                    requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                        .setBackgroundResource(R.drawable.ic_toolbar_anonymous_bg)
                    updateAnonymousFeedbackSharedPrefs(true)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
                        getString(R.string.caps_feedback)
                    MiscUtils.setStatusBarColor(mainActivity!!, R.color.colorPrimaryDark)
                    requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                        .setBackgroundResource(R.drawable.ic_toolbar_bg)
                    updateAnonymousFeedbackSharedPrefs(false)
                }
            }
        }
    }
}
