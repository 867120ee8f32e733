/*
 * Shows the clipped media items of one briefing in a list, fetched over Retrofit, and lets the
 * user open, share or delete each item. onCreate reads the briefing id and the enabled flag from
 * the arguments. onViewCreated then shows a not-available state, reuses the retained
 * mediaContentList, or calls callApiForBriefcase; pull-to-refresh calls it again. A delete goes
 * through a confirmation dialog whose answer comes back as a DialogEvents on EventBus, and a
 * confirmed successful delete triggers a fresh fetch. isApiInProgress is set before each request
 * and makes the shared click listener ignore taps until a callback clears it.
 */
package com.vmware.vmwarebriefing.briefcase

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.briefcase.BriefcaseModel
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete.BriefcaseDeleteModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import kotlinx.android.synthetic.main.fragment_briefcase.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hosted only by MainActivity: onAttach casts the context to it, and most UI actions go through
 * that reference.
 */
class BriefcaseFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    private var briefingId: String? = null
    /**
     * Stays true unless the arguments contain the tag_item key, because both arguments are read
     * only inside that check.
     */
    private var briefcaseEnabled = true
    private var isExpiredDialogShown = false
    /**
     * Holds the last fetched list. Because the instance is retained, onViewCreated can rebuild the
     * list from this field after the view is recreated, without a new request.
     */
    private var mediaContentList: List<MediaContent>? = null
    /**
     * Holds the item whose trash icon was tapped until the delete dialog answers. onDialogEvent
     * clears it once the delete request has been issued.
     */
    private var trashMediaContent: MediaContent? = null
    private var TAG: String = this.javaClass.simpleName
    /**
     * Read by onClickListener to drop taps while a fetch or delete is pending.
     */
    private var isApiInProgress = false

    init {
        // Keeps this instance and its fields across activity recreation, so the cached list and
        // the dialog flag survive a rotation.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(FlavorSpecific.LOG_TAG, TAG + " In onCreate")
        arguments?.let {
            if (it.containsKey(getString(R.string.tag_item))) {
                // The !! throws if the key is present but mapped to null.
                briefingId = it.getString(getString(R.string.tag_item))!!
                briefcaseEnabled = it.getBoolean(getString(R.string.briefcase_enabled), true)
            }
        }
        // Begun here and ended in onCreateView, so the flow covers only the time between creation
        // and view inflation.
        Crittercism.beginUserFlow("Briefcase Screen Visit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.v(FlavorSpecific.LOG_TAG, TAG + " In onCreateView")
        Crittercism.endUserFlow("Briefcase Screen Visit")
        return inflater.inflate(R.layout.fragment_briefcase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.v(FlavorSpecific.LOG_TAG, TAG + " In onViewCreated")
        setupToolbar()
        // mainActivity is already set here, because onAttach runs before onCreate.
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.VISIBLE)
        if (!briefcaseEnabled) {
            Log.d(FlavorSpecific.LOG_TAG, TAG + " In onViewCreated >> Briefcase not enabled.")
            briefcase_pb_loader.visibility = View.GONE
            rl_briefcase_empty.visibility = View.VISIBLE
            iv_briefcase_empty.setImageResource(R.drawable.ic_briefcase_not_available)
            tv_briefcase_empty_title.text = getString(R.string.briefcase_not_available)
            tv_briefcase_empty_subtitle.text =
                getString(R.string.briefcase_is_not_available_for_this_location)
            // With the swipe gesture disabled, the refresh listener set below cannot fire, so no
            // request is made for a disabled briefcase.
            srl_briefcase.isEnabled = false
        } else {
            Log.d(FlavorSpecific.LOG_TAG, TAG + " In onViewCreated >> Briefcase enabled.")
            // An empty cached list is treated like no list, so a briefcase with no items is
            // fetched again every time the view is recreated.
            if (mediaContentList == null || mediaContentList!!.isEmpty()) {
                Log.d(FlavorSpecific.LOG_TAG, TAG + " In onViewCreated >> Media Content is empty.")
                // The empty-state texts are set before the fetch, so the layout already shows the
                // right message if the result turns out empty.
                iv_briefcase_empty.setImageResource(R.drawable.ic_briefcase_empty)
                tv_briefcase_empty_title.text = getString(R.string.hey_no_items_clipped_yet)
                tv_briefcase_empty_subtitle.text =
                    getString(R.string.your_clipped_items_will_appear_here)
                callApiForBriefcase()
            } else {
                Log.d(FlavorSpecific.LOG_TAG, TAG + " In onViewCreated >> Media Content is not empty.")
                mediaContentList?.let {
                    setRecyclerView(it)
                    rv_briefcase.visibility = View.VISIBLE
                    briefcase_pb_loader.visibility = View.GONE
                }
            }
        }
        // The listener is set in every branch; it shows the spinner itself before calling the
        // fetch.
        srl_briefcase.setOnRefreshListener { srl_briefcase.isRefreshing = true; callApiForBriefcase() }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mainActivity?.updateBottomNavBar(2)
    }

    private fun callApiForBriefcase() {
        Log.v(FlavorSpecific.LOG_TAG, TAG + " In callApiForBriefcase")
        
        // With no briefing id, no request is built. The empty state is shown, and the refresh
        // spinner is stopped so it does not keep spinning.
        if (briefingId.isNullOrEmpty()) {
            briefcase_pb_loader.visibility = View.GONE
            rl_briefcase_empty.visibility = View.VISIBLE
            srl_briefcase.isRefreshing = false
            return
        }

        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            // onDialogEvent has no branch for NO_NETWORK, so this dialog only informs the user.
            // Unlike the no-id case, the empty layout is not made visible here.
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK, getString(R.string.no_network_connection_error_title), getString(R.string.no_network_connection_error_message), getString(R.string.ok), null, false)
            briefcase_pb_loader.visibility = View.GONE
            srl_briefcase.isRefreshing = false
            return
        }
        
        isApiInProgress = true
        val requestBody = RequestBody()
        requestBody.briefingId = briefingId
        // A fetch sends an empty id list; only the delete request fills it.
        requestBody.id = ArrayList()
        // The safe calls give null when the controller or the API is missing, and then nothing is
        // enqueued.
        val call = RetrofitController.instance?.getBriefingApi()?.getBriefcase(requestBody, briefingId!!)
        Log.e(FlavorSpecific.LOG_TAG, TAG + " In callApiForBriefcase " + call)
        call?.enqueue(object : Callback<BriefcaseModel> {
            override fun onFailure(call: Call<BriefcaseModel>, t: Throwable) {
                // Callbacks can arrive after the fragment is detached, when the synthetic view
                // references and getString are no longer usable, so the result is dropped.
                if (!isAdded) return
    
                srl_briefcase.isRefreshing = false
                isApiInProgress = false
                briefcase_pb_loader.visibility = View.GONE
                // On failure, an already loaded list stays on screen. The empty view appears only
                // if no list was ever loaded.
                if (mediaContentList == null) rl_briefcase_empty.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<BriefcaseModel>,
                response: Response<BriefcaseModel>
            ) {
                if (!isAdded) return
    
                srl_briefcase.isRefreshing = false
                isApiInProgress = false
                briefcase_pb_loader.visibility = View.GONE
                // 401 shows the passcode dialog, and 400 or 403 force a logout. Any other error
                // code falls through, where Retrofit's body() is null for an unsuccessful
                // response, so the run branch shows the empty state.
                if (!response.isSuccessful) {
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        if (isExpiredDialogShown) {
                            return
                        }
                        // Nothing in this class resets the flag, so later 401s from this instance
                        // return silently.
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
                        mainActivity?.forceLogout()
                        return
                    }
                }
                val briefcaseModel = response.body()
                briefcaseModel?.data?.let {
                    // The !! throws if data is present but mediaContent is null.
                    mediaContentList = it.mediaContent!!
                    setRecyclerView(it.mediaContent!!)
                } ?: run {
                    rv_briefcase.visibility = View.GONE
                    rl_briefcase_empty.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Sends a delete for one item. If the item's id is null or blank, the id list goes out empty.
     */
    private fun callApiForDeleteBriefcase(mediaContent: MediaContent) {
        val requestBody = RequestBody()
        requestBody.briefingId = briefingId
        requestBody.id = ArrayList()
        mediaContent.id?.let {
            if(it.isNotBlank()) {
                requestBody.id?.add(mediaContent.id.toString())
            }
        }
        isApiInProgress = true
        val call = RetrofitController.instance?.getBriefingApi()?.getBriefcaseDelete(requestBody, briefingId!!)
        if (call != null) {
            call.enqueue(object : Callback<BriefcaseDeleteModel?> {
                override fun onFailure(call: Call<BriefcaseDeleteModel?>, t: Throwable) {
                    if (!isAdded) return
    
                    // On failure, only the flag is cleared; the list stays unchanged and no
                    // message is shown.
                    isApiInProgress = false
                }

                override fun onResponse(
                    call: Call<BriefcaseDeleteModel?>,
                    response: Response<BriefcaseDeleteModel?>
                ) {
                    if (!isAdded) return
    
                    // Every HTTP response, error codes included, is passed on for status handling.
                    onSuccessDeleteBriefcaseResponse(response)
                }
            })
        }
    }

    private fun onSuccessDeleteBriefcaseResponse(response: Response<BriefcaseDeleteModel?>) {
        isApiInProgress = false
        rv_briefcase.visibility = View.VISIBLE
        // Same status handling as the fetch: 401 shows the expiry dialog once, and 400 or 403
        // force a logout.
        if (!response.isSuccessful) {
            if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                if (isExpiredDialogShown) {
                    return
                }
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
                mainActivity?.forceLogout()
                return
            }
        }
        val briefcaseDeleteModel = response.body()
        // The list is refetched only when status is true and message equals "success" exactly,
        // case included. Any other body leaves the deleted item on screen.
        if (briefcaseDeleteModel != null && briefcaseDeleteModel.status == true && briefcaseDeleteModel.message.equals("success")) {
            callApiForBriefcase()
        }
    }

    private fun setupToolbar() {
        Log.v(FlavorSpecific.LOG_TAG, TAG + " In setupToolbar")
        layout_toolbar.setBackgroundResource(R.drawable.ic_toolbar_bg)
        iv_toolbar_back.visibility = View.GONE
        tv_toolbar_title.text = getString(R.string.caps_briefcase)
        iv_toolbar_hamburger.visibility = View.VISIBLE
        iv_toolbar_hamburger.setOnClickListener(onClickListener)
    }

    private fun setRecyclerView(mediaContentList: List<MediaContent>) {
        // The list is shown in reverse server order, so [A, B, C] displays as C, B, A. A new
        // adapter is built on every call.
        val briefcaseAdapter = BriefcaseAdapter(mediaContentList.reversed(), mainActivity, onClickListener)
        if (mediaContentList.isEmpty()) {
            briefcaseAdapter.clearData()
            // With no items, the adapter from an earlier call stays attached but the list is
            // hidden behind the empty layout.
            rv_briefcase.visibility = View.GONE
            rl_briefcase_empty.visibility = View.VISIBLE
        } else {
            rl_briefcase_empty.visibility = View.GONE
            rv_briefcase.visibility = View.VISIBLE
            rv_briefcase.layoutManager = LinearLayoutManager(mainActivity)
            rv_briefcase.adapter = briefcaseAdapter
        }
    }

    /**
     * One listener serves the toolbar hamburger and the item views built by BriefcaseAdapter. Item
     * views carry their MediaContent as a view tag under R.string.tag_item.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // This also blocks the hamburger while a request is pending.
            if(isApiInProgress) {
                return
            }
            when (v.id) {
                R.id.iv_toolbar_hamburger -> mainActivity?.openDrawer()
                R.id.cv_root_view_briefcase -> {
                    // A missing tag or one of another type gives null, and the tap does nothing.
                    val tag = v.getTag(R.string.tag_item) as? MediaContent
                    tag?.let {
                        mainActivity?.openFragment(ViewBriefcaseFragment(it), true)
                    }
                }
                R.id.iv_briefcase_share -> {
                    val tag = v.getTag(R.string.tag_item) as? MediaContent
                    tag?.let {
                        mainActivity?.openFragment(PreviewShareItemFragment(it), true)
                    }
                }
                R.id.iv_briefcase_trash -> {
                    // If the tag is not a MediaContent, this stores null, and confirming the
                    // dialog then sends no request.
                    trashMediaContent = v.getTag(R.string.tag_item) as? MediaContent
                    MiscUtils.showDialog(
                        mainActivity!!,
                        Constants.DELETE_BRIEFCASE_ITEM,
                        getString(R.string.deleting_selected_item),
                        getString(R.string.will_be_deleted),
                        getString(R.string.no_dont_delete),
                        getString(R.string.yes_delete_this),
                        false
                    )
                }
            }
        }
    }

    /**
     * Delivered on the main thread, and only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(event: DialogEvents) {
        when (event.dialogId) {
            Constants.DELETE_BRIEFCASE_ITEM -> {
                // The negative button of the delete dialog confirms the deletion
                if(event.btnId == DialogInterface.BUTTON_NEGATIVE) {
                    trashMediaContent?.let {
                        callApiForDeleteBriefcase(it)
                        // Cleared after the call, so a repeated confirm event cannot send a second
                        // delete for the same item.
                        trashMediaContent = null
                    }
                }
            }
            Constants.PASSCODE_EXPIRED -> {
                // Both buttons of the expiry dialog log out, so the cancel button does not keep
                // the session.
                if(event.btnId == DialogInterface.BUTTON_NEGATIVE || event.btnId == DialogInterface.BUTTON_POSITIVE) {
                    mainActivity!!.forceLogout()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not MainActivity.
        mainActivity = context as MainActivity
    }

    override fun onStart() {
        super.onStart()
        // Dialog answers posted while the fragment is stopped are not received, because it is
        // unregistered then.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
