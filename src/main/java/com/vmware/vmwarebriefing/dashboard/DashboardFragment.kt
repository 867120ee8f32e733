/*
 * Runs the dashboard screen. It loads the user's briefings and agenda from the server, picks one
 * briefing to show, and renders either up to two upcoming agenda rows or a briefing summary. It
 * also lays out the essentials tiles, offers a wifi credentials dialog and controls an NFC button.
 * Agenda data flows from callApiToGetAgenda through sortBriefings, setSelectedBriefing and
 * sortAgendaItems into setBriefingData, which hands off to the recursive setAgendaData or falls
 * back to checkBriefingStatus. Briefing state lives in MainActivity's briefingData, briefingObject
 * and isApiInProgress, so the host must be a MainActivity and most methods need a live view.
 * EventBus handlers run only between onStart and onStop; a user-detail event yields
 * briefingCenterId, which drives the config call that decides the tile layout.
 */
package com.vmware.vmwarebriefing.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.crittercism.app.Crittercism
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.agenda.AgendaFragment
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaModel
import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData
import com.vmware.vmwarebriefing.common.networks.model.configDetails.ConfigDetailsModel
import com.vmware.vmwarebriefing.common.networks.model.userDetails.UserDetailsResponse
import com.vmware.vmwarebriefing.common.networks.model.wifiCredentials.WifiCredentialModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.login.LoginFragment
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.PermissionUtils
import com.vmware.vmwarebriefing.utils.events.BriefingItemClickEvent
import com.vmware.vmwarebriefing.utils.events.DialogEvents
import com.vmware.vmwarebriefing.utils.events.NfcEvent
import com.vmware.vmwarebriefing.utils.events.UserDetailsEvent

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most briefing state is kept on mainActivity rather than here. That lets a newly created view
 * redraw through updateView from the data already held, instead of calling the agenda API again.
 */
class DashboardFragment : Fragment() {
    /**
     * Set in onUserDetailsResponse from the first current or upcoming entry, or from the sorted
     * fallback entry. It is the path argument of getConfigDetails. While it is null,
     * callApiToGetConfigDetails builds no call, so nothing is enqueued.
     */
    var briefingCenterId: String? = null
    /**
     * Assigned in onAttach by a cast. Many methods dereference it with !!, so they must only run
     * while the fragment is attached.
     */
    var mainActivity: MainActivity? = null
    internal var fabNfcClicked = false
    /**
     * Items of the first agenda day, chosen in setBriefingData, that still has an item not yet
     * ended. setAgendaData indexes into this list. It is reset to null at the start of every
     * selection pass, so a stale day is not reused.
     */
    private var agendaObject: List<AgendaItem>? = null
    /**
     * Shared by the four API callbacks so that several 401 responses arriving together raise only
     * one passcode-expired dialog. Nothing in this class sets it back to false, so the dialog
     * appears at most once per fragment instance.
     */
    private var isExpiredDialogShown = false
    /**
     * Cached token. While it holds a non-blank value, getFCMToken skips channel creation, the
     * token request and the device upload entirely.
     */
    private var fcmToken: String? = null
    /**
     * Body of the last successful config call, null until then. onResume uses null to mean "fetch
     * user details first". setTiles treats a null data part as the default four-tile layout.
     */
    var configDetails: ConfigDetailsModel? = null
    /**
     * Last wifi credentials body. onViewCreated skips the wifi request while it is set, and
     * showWiFiDialog reads it at the moment the dialog opens.
     */
    var wifiDetails: WifiCredentialModel? = null
    // Click listener for all the views needed to be listened to click in this view.
    private val onClickListener = DashboardFragmentOnClickListener(this)

    /**
     * Starts a Crittercism user flow that onCreateView ends. The two name strings must match
     * exactly for the flow to close.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow("Dashboard Screen Visit.")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // Checks for location permission and asking for location permission
        val permissionUtils = PermissionUtils()
        // Location is requested at most once while the shared LoginFragment.locPermissionRequested
        // flag stays true. The flag is set before the request, so coming back to the dashboard
        // after a denial does not prompt again.
        if (!permissionUtils.checkForPermission(
                mainActivity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) && !LoginFragment.locPermissionRequested
        ) {
            LoginFragment.locPermissionRequested = true
            // PERMISSION_REQ_LOCATION is the request code that the permission result carries back.
            permissionUtils.checkAndHandlePermissionsFromFragment(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PermissionUtils.PERMISSION_REQ_LOCATION
            )
        }
        // Closes the flow begun in onCreate, so it covers creation and inflation only, not the
        // network loading that follows in onViewCreated.
        Crittercism.endUserFlow("Dashboard Screen Visit.")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both helpers call view!!. getView returns the inflated layout only after onCreateView
        // has returned, so these calls belong here and not earlier.
        setupToolbar()
        setListener()

        // Keep the hamburger button enabled
        if (mainActivity != null) mainActivity!!.setDrawerEnabled(true)

        // Initialize the NFC FAB
        val fabNfc = view.findViewById<FloatingActionButton>(R.id.fab_nfc)
        // The FAB stays hidden until showHideNfcButton or an NfcEvent shows it.
        fabNfc?.hide()
        // Glide is given the application context, so this load follows the application lifecycle
        // rather than this fragment's.
        Glide.with(mainActivity!!.applicationContext)
            .load(R.raw.nfc_fab_icon)
            .into(view.findViewById<FloatingActionButton>(R.id.fab_nfc))

        // If the user details are not stored in the shared preference
        // they are fetched from the server, else the wifi credentials
        // are fetched for the stored email id
        if (!(SharedPrefsUtils.instance?.userFirstName?.isNotEmpty() == true &&
            SharedPrefsUtils.instance?.userLastName?.isNotEmpty() == true &&
            SharedPrefsUtils.instance?.userEmailId?.isNotEmpty() == true)) {
            // Any missing name or email triggers a user-details fetch. Its success path,
            // onSuccessUserDetailsResponse, then requests wifi credentials and the FCM token, so
            // both wait until an email is stored.
            callApiToGetUserDetails()
        } else {
            // The wifi request is made only when no response is cached. getFCMToken runs in both
            // branches and returns early by itself once a token is held.
            if (wifiDetails == null) {
                getFCMToken()
                callApiToGetWifiCredentials(SharedPrefsUtils.instance?.userEmailId)
            } else {
                getFCMToken()
            }
        }

        // Make changes for the swipe refresh layout
        view.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).setProgressViewOffset(
            false, 0, (MiscUtils.dpToPx(
                mainActivity,
                56f
            )).toInt()
        )
        view.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).setColorSchemeResources(R.color.colorPrimaryDark)
        // Pull-to-refresh stays disabled until loading settles. The agenda callbacks, updateView
        // and the no-network branch below turn it on again, so a swipe cannot start a second
        // agenda call while the first is still loading.
        view.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isEnabled = false

        // If the briefing list is not loaded yet call the api to get the agendas
        // else show the already loaded data
        if (mainActivity?.briefingData == null) {
            // Without a connection, the agenda call is not made. A NO_NETWORK dialog is shown and
            // the refresh layout is enabled, so the user can retry by swiping once connected.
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
                view.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isEnabled = true
                view.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isRefreshing = false
            } else {
                // callApiToGetAgenda reads srl_dashboard through view!!, which is satisfied here
                // because the view has just been created.
                callApiToGetAgenda()
            }
        } else {
            // Briefing data already exists on mainActivity, so the screen is drawn from it without
            // any request.
            updateView()
        }
    }

    /**
     * Redraws from data held by mainActivity without touching the network. sortAgendaItems must
     * run before setBriefingData, because setAgendaData takes the first non-ended items in list
     * order.
     */
    fun updateView() {
        // Hide the no agendas layout
        view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.GONE
        // Show the arrow button
        view?.findViewById<ImageButton>(R.id.iv_arrow)?.visibility = View.VISIBLE

        view?.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard)?.isEnabled = true
        sortAgendaItems()
        setBriefingData()
        showHideNfcButton()
    }

    /**
     * Sets up the tiles
     */
    @SuppressLint("InflateParams")
    private fun setTiles() {
        // Makes repeated calls harmless. Every branch below adds the contact tile to ll_1 first,
        // so a non-empty ll_1 means the tiles are already placed. Both onResume and the config
        // callback call this method.
        if (view!!.findViewById<LinearLayout>(R.id.ll_1).childCount > 0) return
        view!!.findViewById<View>(R.id.dashboard_essentials_loader).visibility = View.GONE
        view!!.findViewById<View>(R.id.essentials_title).visibility = View.VISIBLE

        val li = LayoutInflater.from(mainActivity)
        // The tiles are inflated with no parent, so their XML root layout params are dropped and
        // the target LinearLayout supplies default ones when they are added. The lint warning is
        // suppressed for that reason.
        val tileContactBriefingTeam = li.inflate(R.layout.tile_contact_briefing_team, null)
        val tileNavigateToDiscoveryCenter = li.inflate(R.layout.tile_navigate_to_discovery_center, null)
        val tileConnectToWifi = li.inflate(R.layout.tile_connect_to_wifi, null)
        val tileVmwareNews = li.inflate(R.layout.tile_vmware_news, null)

        view!!.findViewById<LinearLayout>(R.id.ll_1).addView(tileContactBriefingTeam)
        // findViewById searches the fragment view, so a tile's id becomes findable only after that
        // tile has been added. Each setOnClickListener therefore follows its addView.
        view!!.findViewById<RelativeLayout>(R.id.contact_briefing_team).setOnClickListener(onClickListener)

        // Worked placements, all with the contact tile first in ll_1. With no config data: ll_1
        // gets navigate, ll_2 gets wifi and news. With wifi on and news on: ll_1 gets navigate,
        // ll_2 gets wifi and news. With wifi off and news on: ll_1 gets news, ll_2 gets navigate.
        // With both off: ll_2 gets navigate only.
        if (configDetails?.data == null) {
            view!!.findViewById<LinearLayout>(R.id.ll_1).addView(tileNavigateToDiscoveryCenter)
            view!!.findViewById<LinearLayout>(R.id.ll_2).addView(tileConnectToWifi)
            view!!.findViewById<LinearLayout>(R.id.ll_2).addView(tileVmwareNews)
            view!!.findViewById<RelativeLayout>(R.id.vmware_news).setOnClickListener(onClickListener)
            view!!.findViewById<RelativeLayout>(R.id.navigate_to_discovery_center).setOnClickListener(onClickListener)
        } else {
            // When config data is present, both wifiEnabledForBriefingCenter and newsEnabled are
            // dereferenced with !!. Both flags must therefore be non-null.
            if (configDetails?.data!!.wifiEnabledForBriefingCenter!!) {
                view!!.findViewById<LinearLayout>(R.id.ll_2).addView(tileConnectToWifi)
                view!!.findViewById<RelativeLayout>(R.id.connect_to_wifi).setOnClickListener(onClickListener)
                view!!.findViewById<LinearLayout>(R.id.ll_1).addView(tileNavigateToDiscoveryCenter)
                view!!.findViewById<RelativeLayout>(R.id.navigate_to_discovery_center).setOnClickListener(onClickListener)
            } else {
                view!!.findViewById<LinearLayout>(R.id.ll_2).addView(tileNavigateToDiscoveryCenter)
                view!!.findViewById<RelativeLayout>(R.id.navigate_to_discovery_center).setOnClickListener(onClickListener)
            }

            // The news tile goes to whichever row has room: ll_2 beside wifi when wifi is shown,
            // otherwise ll_1 beside the contact tile.
            if (configDetails?.data!!.newsEnabled!!) {
                if (configDetails?.data!!.wifiEnabledForBriefingCenter!!) {
                    view!!.findViewById<LinearLayout>(R.id.ll_2).addView(tileVmwareNews)
                    view!!.findViewById<RelativeLayout>(R.id.vmware_news).setOnClickListener(onClickListener)
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_1).addView(tileVmwareNews)
                    view!!.findViewById<RelativeLayout>(R.id.vmware_news).setOnClickListener(onClickListener)
                }
            }
        }
    }

    /**
     * Is used to set up the briefing data to the layout
     */
    fun setBriefingData() {
        // change the background as per need.
        view?.findViewById<LinearLayout>(R.id.bg_layout)?.setBackgroundResource(R.drawable.dashboard_bg)
        // The background and a weighted wrap_content height are reset on each pass. This undoes
        // the fixed 219dp height that setAgendaData applies when only one agenda row fits.
        view?.findViewById<LinearLayout>(R.id.bg_layout)?.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )

        // No briefing is selected yet.
        if (mainActivity?.briefingObject == null) {
            // With no briefing selected, checkBriefingStatus shows the thanks title and the
            // no-agenda layout.
            checkBriefingStatus()
            return
        }

        // If the pendingFeedbackCount response is not null in the selected briefing
        // then show the pending feedback count.
        if (mainActivity?.briefingObject?.pendingFeedbackCount != null) {
            // The pending feedback count is passed to the activity as an Int, so it must fit
            // toInt.
            mainActivity?.showFeedBackCount(mainActivity?.briefingObject?.pendingFeedbackCount!!.toInt())
        }

        // Setting up the briefing data to the popup menu.
        setBriefingPopup()
        // This title is provisional. checkBriefingStatus may replace it with the thanks or
        // briefing-details title when no agenda rows are drawn.
        view?.findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.briefing_agenda)

        // The guard inspects only the first agenda day. The loop below then dereferences
        // agendaItems of every day it reaches with !!, so each day up to the chosen one must carry
        // a non-null list.
        if (mainActivity?.briefingObject?.briefingAgenda != null && mainActivity?.briefingObject?.briefingAgenda!!.isNotEmpty() &&
            mainActivity?.briefingObject?.briefingAgenda!![0].agendaItems != null &&
            mainActivity?.briefingObject?.briefingAgenda!![0].agendaItems!!.isNotEmpty()) {

            // Cleared so that a day chosen in an earlier call cannot survive when no day qualifies
            // now.
            agendaObject = null
            for (agendaDay in mainActivity?.briefingObject!!.briefingAgenda!!) {
                // The day string must parse as yyyy-MM-dd, because the result is dereferenced with
                // !!.
                val agendaDate = MiscUtils.getFormattedDateTimeObject(
                    agendaDay.agendaDate,
                    "yyyy-MM-dd"
                )!!
                // A compareTo result of 0 or -1 keeps only days that are today or later. Example
                // at 14:00 on 10 Mar with days 9, 10 and 11 Mar: 9 Mar is skipped. 10 Mar is
                // chosen if any of its items ends after 14:00; otherwise 11 Mar is examined.
                if (MiscUtils.dateWithoutTimeUsingFormat?.compareTo(agendaDate) == 0 ||
                    MiscUtils.dateWithoutTimeUsingFormat?.compareTo(agendaDate) == -1) {
                    for (agendaItem in agendaDay.agendaItems!!) {
                        val agendaItemDate = MiscUtils.getFormattedDateTimeObject(
                            agendaItem.agendaDate + " " + agendaItem.agendaEndTime,
                            "yyyy-MM-dd HH:mm:ss"
                        )
                        if (Date().before(agendaItemDate)) {
                            // The whole day's list is kept, including items that have already
                            // ended. setAgendaData skips those ended items while filling rows.
                            agendaObject = agendaDay.agendaItems
                            // This break leaves only the item loop. The check after it stops the
                            // day loop once a day has been chosen.
                            break
                        }
                    }
                }
                if (agendaObject != null) break
            }

            if (agendaObject != null && agendaObject!!.isNotEmpty()) {
                // Clear the previous layouts before adding the upcoming agendas
                view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.GONE
                view?.findViewById<View>(R.id.layout_briefing_details)?.visibility = View.GONE
                // Removes rows drawn by a previous pass. setBriefingData runs again on onResume
                // and on every briefing pick, and without this the rows would pile up.
                view?.findViewById<LinearLayout>(R.id.dashboard_container)?.removeAllViews()
                view?.findViewById<View>(R.id.layout_briefing_details)?.visibility = View.GONE

                // Starts filling at item index 0 with no rows added yet.
                setAgendaData(0, 0)
            } else {
                // The chosen list was empty, so the screen falls back to the briefing summary or
                // the thanks layout.
                checkBriefingStatus()
            }
        } else {
            checkBriefingStatus()
        }
    }

    /*
        Setting up the briefing data to the popup menu
     */
    private fun setBriefingPopup() {
        // A new adapter is built on every call from the current mainActivity.briefingData. The
        // list therefore reflects that list's order at this moment, and taps go to the shared
        // click listener.
        view?.findViewById<RecyclerView>(R.id.rv_briefing)?.layoutManager = LinearLayoutManager(mainActivity)
        val adapter = BriefingAdapter(mainActivity?.briefingData, mainActivity, onClickListener)
        view?.findViewById<RecyclerView>(R.id.rv_briefing)?.adapter = adapter
    }

    /**
     * Adds up to two upcoming agenda items, calling itself recursively.
     *
     * @param i         starting item's position from the list.
     * @param noOfCalls number of agenda items already added.
     */
    private fun setAgendaData(i: Int, noOfCalls: Int) {
        // The recursion ends after two rows. Each call either adds a row, raising noOfCalls, or
        // skips one index, so its depth is at most the number of items examined.
        if (noOfCalls == 2) return
        var mi = i

        // The end of the list was reached. With one row drawn, the background switches to the
        // single-agenda drawable with a fixed 219dp height. With none drawn, nothing upcoming
        // remains, so the summary or thanks layout is shown instead.
        if (agendaObject!!.size <= mi) {
            if (noOfCalls == 1) {
                view?.findViewById<LinearLayout>(R.id.bg_layout)?.setBackgroundResource(R.drawable.ic_single_agenda)
                view?.findViewById<LinearLayout>(R.id.bg_layout)?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.dimen_219_dp),
                    1f
                )
            }
            if (noOfCalls == 0) checkBriefingStatus()
            return
        }

        if (agendaObject?.get(mi) == null) {
            if (agendaObject!!.size < mi) setAgendaData(++mi, noOfCalls)
            return
        }

        // Start and end are both parsed from the item's date joined by a space to its time, as
        // yyyy-MM-dd HH:mm:ss.
        val item = agendaObject!![mi]
        val date = MiscUtils.getFormattedDateTimeObject(
            item.agendaDate + " " + item.agendaStartTime,
            "yyyy-MM-dd HH:mm:ss"
        )
        val endDate = MiscUtils.getFormattedDateTimeObject(
            item.agendaDate + " " + item.agendaEndTime,
            "yyyy-MM-dd HH:mm:ss"
        )


        // An item that has already ended is skipped without counting toward the two rows. For
        // example, a 09:00–10:00 item seen at 11:00 moves on to the next index.
        if (Date().after(endDate)) {
            setAgendaData(++mi, noOfCalls)
            return
        }

        val agendaItem = LayoutInflater.from(mainActivity).inflate(R.layout.item_upcoming_agenda, null)

        // Only the first row shows the today label. When the item falls on a later day, the
        // label's text becomes "dd MMM", for example "11 Mar"; otherwise the layout's own text
        // stays.
        if (noOfCalls == 0) {
            agendaItem.findViewById<TextView>(R.id.tv_agenda_today).visibility = View.VISIBLE
            val itemDate = MiscUtils.getFormattedDateTimeObject(item.agendaDate, "yyyy-MM-dd")
            if (MiscUtils.dateWithoutTimeUsingFormat?.compareTo(itemDate) == -1) {
                val newFormat = SimpleDateFormat(
                    "dd MMM",
                    Locale.US
                )
                val dateStr = newFormat.format(itemDate)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_today).text = dateStr
            }
        }

        agendaItem.findViewById<TextView>(R.id.tv_agenda_title).text = item.agendaTitle

        // An item is in progress only when the current time lies strictly between its start and
        // end. A 10:00–11:00 item seen at 10:30 gets the in-progress icon, a bold font and the
        // accent colour.
        if (Date().before(endDate) && Date().after(date)) {
            agendaItem.findViewById<ImageView>(R.id.iv_agenda_progress).setImageResource(R.drawable.ic_agenda_inprogress)
            val typeface = ResourcesCompat.getFont(mainActivity!!, R.font.metropolis_bold)
            agendaItem.findViewById<TextView>(R.id.tv_agenda_title).typeface = typeface
            agendaItem.findViewById<TextView>(R.id.tv_agenda_title).setTextColor(
                resources.getColor(
                    R.color.color_0397f5
                )
            )
        }

        agendaItem.findViewById<TextView>(R.id.tv_agenda_location).text = item.roomName

        // The newline splits the time across two lines. Locale.US fixes the AM/PM markers, so
        // 14:05 renders as "02:05" above "PM".
        val newFormat = SimpleDateFormat("hh:mm\na", Locale.US)
        val finalString = newFormat.format(date)

        agendaItem.findViewById<TextView>(R.id.tv_agenda_time).text = finalString

        // With more than two contacts, the first name is shortened to 13 and the rest are counted:
        // four contacts give "<name> and 3 others", tagged with the whole list. Two contacts are
        // shortened to 10 each and tagged individually. One contact is tagged alone. An empty list
        // leaves the attendee view INVISIBLE, which keeps its space in the row.
        if (item.contacts != null && item.contacts!!.isNotEmpty()) {
            //shortening the attendee names to fit in the view
            if (item.contacts!!.size > 2) {

                // A raw triple-quoted string still interpolates the ${} templates, so the result
                // is a single line.
                val contactStr = """${MiscUtils.calculateNameLengths(item.contacts!![0].displayName, 13)} and ${item.contacts!!.size - 1} others"""
                val content = SpannableString(contactStr)
                content.setSpan(UnderlineSpan(), 0, contactStr.length, 0)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).text = content

                // The tag under R.string.tag_item holds a list of contacts here but a single
                // contact in the branches below. The shared click listener therefore receives
                // either kind.
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setTag(R.string.tag_item, item.contacts!!)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setOnClickListener(onClickListener)

            } else if (item.contacts!!.size == 2) {
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_2).visibility = View.VISIBLE

                val contact1Str = MiscUtils.calculateNameLengths(item.contacts!![0].displayName, 10)
                val content1 = SpannableString(contact1Str)
                content1.setSpan(UnderlineSpan(), 0, contact1Str.length, 0)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).text = content1

                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setTag(R.string.tag_item, item.contacts!![0])
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setOnClickListener(onClickListener)


                val contact2Str = MiscUtils.calculateNameLengths(item.contacts!![1].displayName, 10)
                val content2 = SpannableString(contact2Str)
                content2.setSpan(UnderlineSpan(), 0, contact2Str.length, 0)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_2).text = content2

                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_2).setTag(R.string.tag_item, item.contacts!![1])
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_2).setOnClickListener(onClickListener)
            } else {
                val contactStr = MiscUtils.calculateNameLengths(item.contacts!![0].displayName, 10)
                val content = SpannableString(contactStr)
                content.setSpan(UnderlineSpan(), 0, contactStr.length, 0)
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).text = content
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setTag(R.string.tag_item, item.contacts!![0])
                agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).setOnClickListener(onClickListener)
            }
        } else {
            agendaItem.findViewById<TextView>(R.id.tv_agenda_attendee_1).visibility = View.INVISIBLE
        }

        // The row carries its AgendaItem under the same tag key, so the shared click listener can
        // tell which agenda was tapped.
        agendaItem.findViewById<RelativeLayout>(R.id.rl_item_upcoming_agenda).setTag(R.string.tag_item, item)

        agendaItem.findViewById<RelativeLayout>(R.id.rl_item_upcoming_agenda)
            .setOnClickListener(onClickListener)
        view?.findViewById<LinearLayout>(R.id.dashboard_container)?.addView(agendaItem)

        // "Show more" appears only on the second row, and only when the list holds further items
        // after it. With five items and the second row at index 1, 5 > 2 shows it.
        if (noOfCalls == 1 && agendaObject!!.size > (mi + 1)) {
            agendaItem.findViewById<TextView>(R.id.tv_show_more).visibility = View.VISIBLE

            agendaItem.findViewById<TextView>(R.id.tv_show_more).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A tap is ignored while mainActivity reports an API call in progress, so the
                    // agenda screen does not open on half-loaded data.
                    if (mainActivity == null || !mainActivity!!.isApiInProgress) {
                        if (mainActivity != null) {
                            mainActivity!!.openFragment(AgendaFragment(), true)
                        }
                    }
                }
            })
        }

        // Counts the row just added and moves to the next index. The check at the top stops the
        // recursion once two rows are drawn.
        setAgendaData(++mi, noOfCalls + 1)
    }

    /**
     * Sets up the toolbar
     */
    private fun setupToolbar() {
        // Shows the hamburger icon on the toolbar.
        view!!.findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.VISIBLE
        // The hamburger, title and arrow all share one click listener. The arrow's rotation is
        // animated separately by showHideBriefingListPopup.
        view!!.findViewById<ImageButton>(R.id.iv_toolbar_hamburger).setOnClickListener(onClickListener)

        // Set custom background for the toolbar.
        view!!.findViewById<Toolbar>(R.id.layout_toolbar).setBackgroundResource(R.drawable.ic_dashboard_toolbar)

        view?.findViewById<TextView>(R.id.tv_toolbar_title)?.setOnClickListener(onClickListener)

        view!!.findViewById<ImageButton>(R.id.iv_arrow).setOnClickListener(onClickListener)
    }

    /**
     *sets up listener on elements present in the view.
     */
    private fun setListener() {
        // The briefing list overlay, the NFC FAB and the swipe layout are wired here. The tiles
        // and agenda rows get their listeners only when they are built.
        view!!.findViewById<View>(R.id.layout_briefing_list).setOnClickListener(onClickListener)

        view?.findViewById<FloatingActionButton>(R.id.fab_nfc)?.setOnClickListener(onClickListener)

        // Reloads the agenda, wifi credentials and user details on swipe.
        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            // A refresh starts three requests at once. Only the agenda callbacks stop the spinner;
            // the wifi callback does not touch it, and the user-details result is not handled in
            // this method.
            override fun onRefresh() {
                view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isRefreshing = true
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
                    // With no network, the spinner is stopped at once, because no callback will
                    // arrive to stop it.
                    view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isRefreshing = false
                } else {
                    callApiToGetAgenda()
                    callApiToGetWifiCredentials(SharedPrefsUtils.instance?.userEmailId)
                    val commonApiCalls = CommonApiCalls()
                    // The access token comes from SharedPrefsUtils.instance!!, which must
                    // therefore exist when the user swipes.
                    commonApiCalls.callApiToGetBriefingUserDetails(SharedPrefsUtils.instance!!.accessToken)
                }
            }
        })
    }

    /**
     * Internal, so that the shared click listener can open this dialog. It reads wifiDetails once
     * at open time, so credentials that arrive after the dialog is shown do not appear in it.
     */
    internal fun showWiFiDialog() {
        Crittercism.beginUserFlow("WiFi Details Popup Visit")
        val mDialog = Dialog(mainActivity, android.R.style.Theme_Dialog)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(R.layout.dialog_wifi)
        mDialog.setCanceledOnTouchOutside(true)
        // The transparent window background lets the dialog layout's own shape show without the
        // theme's frame. Touching outside the dialog dismisses it.
        mDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The email button is only offered when both username and password are available
        var credentialCount = 0

        // With no username, only its copy icon is hidden. The TextView keeps whatever text the
        // layout gives it.
        if (wifiDetails?.data?.clearpassUsername.isNullOrEmpty()) {
            mDialog.findViewById<ImageView>(R.id.iv_wifi_dialog_username).visibility = View.GONE
        } else {
            credentialCount++
            mDialog.findViewById<TextView>(R.id.tv_username)?.text = wifiDetails?.data?.clearpassUsername
        }

        // Resetting credentialCount means a missing password cancels the email button even when a username
        // exists.
        if (wifiDetails?.data?.clearpassPassword.isNullOrEmpty()) {
            mDialog.findViewById<ImageView>(R.id.iv_wifi_dialog_password).visibility = View.GONE
            credentialCount = 0
        } else {
            mDialog.findViewById<TextView>(R.id.tv_password)?.text = wifiDetails?.data?.clearpassPassword
        }

        // Worked cases: username and password both present leave the count at 1, so the button
        // works. Username only goes 1 then 0. Password only stays 0. Otherwise the button remains
        // visible but has no listener.
        if (credentialCount != 0) {
            mDialog.findViewById<TextView>(R.id.btn_email_details)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The recipient passed is the username text shown in the dialog. The body is
                    // rebuilt from the current network, username and password views.
                    this@DashboardFragment.sendEmail(
                        mDialog.findViewById<TextView>(R.id.tv_username).text.toString(),
                        getString(R.string.vmware_guest_wifi_details),
                        getString(R.string.please_use_these_credentials) + "\n\n" +
                                "Network: " + mDialog.findViewById<TextView>(R.id.tv_wifi_network_name).text.toString() + "\n" +
                                "Username: " + mDialog.findViewById<TextView>(R.id.tv_username).text.toString() + "\n" +
                                "Password: " + mDialog.findViewById<TextView>(R.id.tv_password).text.toString()
                    )
                    mDialog.dismiss()
                }
            })
        }

        // The flow closes before the dialog is shown, so it brackets only the dialog's setup.
        Crittercism.endUserFlow("WiFi Details Popup Visit")
        mDialog.findViewById<ImageView>(R.id.iv_wifi_dialog_networkname)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each copy icon copies the current text of its own TextView and then shows a
                // confirmation dialog.
                MiscUtils.copyToClipBoard(mainActivity!!, mDialog.findViewById<TextView>(R.id.tv_wifi_network_name).text.toString())
                MiscUtils.showDialog(
                    mainActivity!!,
                    2,
                    getString(R.string.copied),
                    getString(R.string.network_name_is_copied),
                    getString(R.string.ok),
                    null,
                    false
                )
            }
        })

        mDialog.findViewById<ImageView>(R.id.iv_wifi_dialog_username)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MiscUtils.copyToClipBoard(mainActivity!!, mDialog.findViewById<TextView>(R.id.tv_username).text.toString())
                MiscUtils.showDialog(
                    mainActivity!!,
                    2,
                    getString(R.string.copied),
                    getString(R.string.user_name_is_copied),
                    getString(R.string.ok),
                    null,
                    false
                )
            }
        })

        mDialog.findViewById<ImageView>(R.id.iv_wifi_dialog_password)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MiscUtils.copyToClipBoard(mainActivity!!, mDialog.findViewById<TextView>(R.id.tv_password).text.toString())
                MiscUtils.showDialog(
                    mainActivity!!,
                    2,
                    getString(R.string.copied),
                    getString(R.string.password_is_copied),
                    getString(R.string.ok),
                    null,
                    false
                )
            }
        })

        // The dialog is shown only after every listener is attached, so no tap can reach an
        // unwired view.
        mDialog.show()
    }

    private fun sendEmail(emailTo: String, emailSubject: String, emailBody: String) {
        // ACTION_SEND with EXTRA_EMAIL expects an array of addresses, so the single recipient is
        // wrapped in one. The chooser lets the user pick the app that sends it.
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(emailTo))
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject)
        intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody)

        startActivity(Intent.createChooser(intent, "Send mail..."))
    }


    /**
     * Acts only while the briefing list is visible. Picking the briefing that is already selected
     * just closes the list. Picking another one replaces briefingObject and redraws agenda and NFC
     * state. The user is re-registered in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBriefingItemClickEvent(event: BriefingItemClickEvent) {
        // The view is dereferenced with !!, so this event must arrive while the fragment has a
        // view. Registration runs only from onStart to onStop, which ensures that.
        if (view?.findViewById<View>(R.id.layout_briefing_list)!!.visibility == View.VISIBLE) {
            if (mainActivity?.briefingObject?.briefingId != event.briefingData.briefingId) {
                mainActivity?.briefingObject = event.briefingData
                view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.GONE
                sortAgendaItems()
                setBriefingData()
                showHideNfcButton()
            }
            showHideBriefingListPopup(false)
            callApiToRegisterUser()
        }
    }

    /* ----------------------------------------------------------------------------------------------------------------------------------------
     * Override Methods
     * ---------------------------------------------------------------------------------------------------------------------------------------- */

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException for any host that is not a MainActivity, so this
        // fragment works only inside that activity.
        mainActivity = context as MainActivity?
    }

    override fun onResume() {
        super.onResume()
        // Show and update the bottom navigation
        mainActivity?.showBottomNavBar(View.VISIBLE)
        // Index 0 marks the dashboard entry in the bottom navigation.
        mainActivity?.updateBottomNavBar(0)
        if (mainActivity?.briefingObject != null) {
            // Re-renders on every resume because agenda rows depend on the current time. An item
            // that ended while the app was paused disappears here.
            setBriefingData()
        }

        // Without config, user details are requested first. The briefingCenterId found in them
        // leads to the config call, and that call's callback places the tiles. Once config exists,
        // tiles are placed directly; setTiles returns early if they are already present.
        if(configDetails == null) {
            val commonApis = CommonApiCalls()
            commonApis.callApiToGetBriefingUserDetails(SharedPrefsUtils.instance!!.accessToken)
        } else {
            setTiles()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop limits event delivery to the visible
        // period. ThreadMode.MAIN lets every handler touch views directly.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /* ----------------------------------------------------------------------------------------------------------------------------------------
     * Internal Methods
     * ---------------------------------------------------------------------------------------------------------------------------------------- */
    /**
     * Shows/hides the briefing list menu.
     * @param forceHide passing true will send the list menu to hide state
     */
    internal fun showHideBriefingListPopup(forceHide: Boolean) {
        // The arrow turns 0→180 on open and 180→360 on close. fillAfter keeps the final angle, and
        // 360 looks the same as 0, so the next open starts from a matching position. Each
        // animation lasts 250 ms at constant speed.
        val flipAnimation: RotateAnimation
        if (forceHide) {
            // A forced hide of an already hidden list returns before animating, so the arrow is
            // not spun needlessly.
            if (view?.findViewById<View>(R.id.layout_briefing_list)!!.visibility != View.VISIBLE) return
            flipAnimation =
                RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            view?.findViewById<View>(R.id.layout_briefing_list)?.visibility = View.GONE
        } else {
            if (view?.findViewById<View>(R.id.layout_briefing_list)!!.visibility == View.GONE) {
                Crittercism.beginUserFlow("Briefing List Popup Visit")
                flipAnimation =
                    RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                view?.findViewById<View>(R.id.layout_briefing_list)?.visibility = View.VISIBLE
                // Positioning follows the visibility change, so the coming layout pass triggers
                // the global-layout listener that scrolls the list.
                setBriefingListPosition()
                Crittercism.endUserFlow("Briefing List Popup Visit")
            } else {
                flipAnimation =
                    RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                view?.findViewById<View>(R.id.layout_briefing_list)?.visibility = View.GONE
            }
        }
        flipAnimation.duration = 250
        flipAnimation.fillAfter = true
        flipAnimation.interpolator = LinearInterpolator()
        view!!.findViewById<ImageButton>(R.id.iv_arrow).startAnimation(flipAnimation)
    }

    /**
     * Clears agenda rows and both fallback layouts first, so only one of the thanks view or the
     * summary ends up visible.
     */
    private fun checkBriefingStatus() {
        view?.findViewById<LinearLayout>(R.id.dashboard_container)?.removeAllViews()
        view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.GONE
        view?.findViewById<View>(R.id.layout_briefing_details)?.visibility = View.GONE
        if (mainActivity?.briefingObject == null) {
            view?.findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.c_thanks)
            view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.VISIBLE
            return
        }
        val currentDate = Date()
        // A briefing from 09:00 on 10 Mar to 17:00 on 11 Mar shows the summary on 8 Mar and at
        // noon on 10 Mar, and the thanks layout on 12 Mar. At exactly 09:00:00, neither strict
        // comparison holds, so the thanks layout is shown.
        if (currentDate.before(
                MiscUtils.getFormattedDateTimeObject(
                    mainActivity?.briefingObject?.scheduledDate + " " +
                            mainActivity?.briefingObject?.startTime,
                    "yyyy-MM-dd HH:mm:ss"
                )
            )
        ) {
            setBriefingDetailsLayout()
        } else if (!currentDate.before(
                MiscUtils.getFormattedDateTimeObject(
                    mainActivity?.briefingObject?.scheduledEndDate + " " +
                            mainActivity?.briefingObject?.endTime,
                    "yyyy-MM-dd HH:mm:ss"
                )
            ) ||
            !currentDate.after(
                MiscUtils.getFormattedDateTimeObject(
                    mainActivity?.briefingObject?.scheduledDate + " " +
                            mainActivity?.briefingObject?.startTime,
                    "yyyy-MM-dd HH:mm:ss"
                )
            )
        ) {
            view?.findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.c_thanks)
            view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.VISIBLE
        } else setBriefingDetailsLayout()
    }

    /**
     * Fills the summary card from briefingObject. The date is shown as "dd MMM", the time as
     * "hh:mm a" (so "09:00 AM"), and the attendee count includes external attendees only.
     */
    private fun setBriefingDetailsLayout() {
        view?.findViewById<View>(R.id.layout_briefing_details)?.visibility = View.VISIBLE

        //getting title of the briefing
        view?.findViewById<View>(R.id.layout_briefing_details)?.findViewById<TextView>(R.id.tv_briefing_details_title)
            ?.also {
                it.text = mainActivity?.briefingObject?.briefingTitle
            }

        //getting date of the briefing
        val formattedDate = MiscUtils.getFormattedDateTimeObject(
            mainActivity?.briefingObject?.scheduledDate,
            "yyyy-MM-dd"
        )

        val newFormat = SimpleDateFormat(
            "dd MMM",
            Locale.US
        )
        val finalString = newFormat.format(formattedDate)
        view?.findViewById<View>(R.id.layout_briefing_details)?.findViewById<TextView>(R.id.tv_briefing_details_date)
            ?.also {
                it.text = finalString
            }

        //getting the start time of the briefing
        val briefingStartTime = MiscUtils.getFormattedDateTimeObject(
            mainActivity?.briefingObject?.scheduledDate + " " +
                    mainActivity?.briefingObject?.startTime,
            "yyyy-MM-dd HH:mm:ss"
        )
        val sdf = SimpleDateFormat("hh:mm a", Locale.US)
        val time = sdf.format(briefingStartTime)
        view?.findViewById<View>(R.id.layout_briefing_details)
            ?.findViewById<TextView>(R.id.tv_briefing_details_time)?.also {
            it.text = time
        }

        //getting the location of the briefing
        view?.findViewById<View>(R.id.layout_briefing_details)?.findViewById<TextView>(R.id.tv_briefing_details_location)
            ?.also {
                it.text = mainActivity?.briefingObject?.briefingLocation
            }

        //getting the guests on the briefing
        var attendeeCount = "0 " + getString(R.string.attendees)
        // A null or empty external attendee list keeps the "0" prefix, so the count line is never
        // blank.
        if (mainActivity?.briefingObject?.externalAttendees != null &&
            mainActivity?.briefingObject?.externalAttendees!!.isNotEmpty()
        ) {
            attendeeCount = mainActivity?.briefingObject?.externalAttendees!!.size.toString() +
                    " " + getString(R.string.attendees)
        }
        view?.findViewById<View>(R.id.layout_briefing_details)?.findViewById<TextView>(R.id.tv_briefing_details_attendees)
            ?.also {
                it.text = attendeeCount
            }

        // Replaces the provisional agenda title set by setBriefingData.
        view?.findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.briefing_details)
    }

    /**
     * Sorts all agenda item in all the briefings content.
     */
    fun sortAgendaItems() {
        /*
    	  Ordering the briefing items by Date/Time
    	*/
        mainActivity?.briefingObject?.briefingAgenda?.let {
            // Sorts each day's list in place inside mainActivity.briefingObject, so every later
            // reader, setAgendaData included, sees the comparator's order.
            for (element in it)
                Collections.sort(element.agendaItems, AgendaItemComparator())
        }
    }

    /**
     * Will sort the briefings to store, three different set of briefings
     * in the following order
     *  1.  Briefing which has current time between start and end time
     *  2.  Briefing which has end time before the current time
     *  3.  Briefing which has start time greater than the current time
     * @param briefingData list of briefings which needs to be sorted
     */
    fun sortBriefings(briefingData: List<BriefingData>?) {
        // The input list is sorted in place first, so order within each of the three groups
        // follows BriefingDataComparator. Then mainActivity.briefingData is replaced by a fresh
        // list built in three passes. The !! means callers must pass a non-null list.
        Collections.sort(briefingData!!, BriefingDataComparator())
        mainActivity?.briefingData = ArrayList()
        val currentDate = Date()
        for (element in briefingData) {
            val endTime = MiscUtils.getFormattedDateTimeObject(
                element.scheduledEndDate + " " +
                        element.endTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            val startTime = MiscUtils.getFormattedDateTimeObject(
                element.scheduledDate + " " +
                        element.startTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            // Strict comparisons mean that a briefing whose start or end equals the current
            // instant joins no group and is left out of the new list.
            if (currentDate.before(endTime) && currentDate.after(startTime)) mainActivity?.briefingData?.add(element)
        }
        for (element in briefingData) {
            val endTime = MiscUtils.getFormattedDateTimeObject(
                element.scheduledEndDate + " " +
                        element.endTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            // Second pass: briefings that have ended. Example: at 12:00 on 10 Mar, a briefing that
            // ended on 9 Mar lands after any ongoing ones.
            if (currentDate.after(endTime)) mainActivity?.briefingData?.add(element)
        }
        for (element in briefingData) {
            val startTime = MiscUtils.getFormattedDateTimeObject(
                element.scheduledDate + " " +
                        element.startTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            // Third pass: briefings that have not started yet, placed last.
            if (currentDate.before(startTime)) mainActivity?.briefingData?.add(element)
        }
    }

    /**
     * calls the API to get the agenda of the user, sorts the briefing data and populates the briefing details.
     */
    private fun callApiToGetAgenda() {
        // Marks a call in progress so "show more" taps wait. onResponse clears the flag before its
        // isAdded check, while onFailure clears it inside its own.
        mainActivity?.isApiInProgress = true
        // The call is null when SharedPrefsUtils or the Retrofit controller has no instance.
        // isInternalAttendee is passed through to getAgenda.
        val agendaCall = SharedPrefsUtils.instance?.let{ sharedPrefsUtils ->
            RetrofitController.instance?.briefingApi?.getAgenda(
                sharedPrefsUtils.isInternalAttendee
            )
        }
        // The full-screen loader is shown only when no swipe spinner is running, so two progress
        // indicators never appear together.
        if(!view?.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard)!!.isRefreshing) {
            view?.findViewById<View>(R.id.layout_no_upcoming_agenda)?.visibility = View.GONE
            MiscUtils.showLoader(
                mainActivity!!,
                view?.findViewById(R.id.iv_loader)!!,
                R.raw.dashboard_gif,
                true
            )
        }
        if(agendaCall != null) {
            agendaCall.enqueue(object : Callback<AgendaModel> {
                override fun onFailure(call: Call<AgendaModel>, t: Throwable) {
                    if (this@DashboardFragment.isAdded) {
                        MiscUtils.showLoader(
                            mainActivity!!,
                            view?.findViewById(R.id.iv_loader)!!,
                            R.raw.dashboard_gif,
                            false
                        )
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isEnabled = true
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isRefreshing = false
                        mainActivity?.isApiInProgress = false
                        // With no briefing data held after a failure, the bottom navigation is
                        // flagged as disabled. onResponse clears that flag on any response.
                        if (mainActivity == null || mainActivity!!.briefingData == null) {
                            mainActivity?.disableBottomNav = true
                        }
                        MiscUtils.showDialog(
                            mainActivity!!,
                            Constants.API_FAILURE,
                            getString(R.string.oops),
                            getString(R.string.something_went_wrong_please_try_again_later),
                            getString(R.string.ok),
                            null,
                            false
                        )
                    }
                }

                override fun onResponse(call: Call<AgendaModel>, response: Response<AgendaModel>) {
                    mainActivity?.isApiInProgress = false
                    mainActivity?.disableBottomNav = false
                    // user might be on some other page or app might be killed
                    if (this@DashboardFragment.isAdded) {
                        MiscUtils.showLoader(
                            mainActivity!!,
                            view?.findViewById(R.id.iv_loader)!!,
                            R.raw.dashboard_gif,
                            false
                        )
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isEnabled = true
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_dashboard).isRefreshing = false

                        /*
					    * isSuccessful() will return true for the 2xx responses of the API call
					    * If not successful then it will check for server error response
					    */
                        if (!response.isSuccessful) {
                            // for 401 unauthorised
                            // display, generate new OTP dialog
                            if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                                // A 401 response shows one passcode-expired dialog. onDialogEvent
                                // logs out when that dialog reports a positive or negative button.
                                Log.e(
                                    FlavorSpecific.LOG_TAG,
                                    "401 error: Unauthorised to use the app"
                                )
                                if (isExpiredDialogShown) return
                                isExpiredDialogShown = true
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
                                Log.e(
                                    FlavorSpecific.LOG_TAG,
                                    "400 error: unable to use the app"
                                )
                                // 400 and 403 responses log out immediately with no dialog. Other
                                // non-2xx codes fall through, and because Retrofit leaves body()
                                // null for them, they reach the no-briefings dialog below.
                                mainActivity?.forceLogout()
                                return
                            }
                        }
                        val model = response.body()
                        if (model == null
                            || model.status == false || model.data == null || model.data!!.briefingData == null || model.data!!.briefingData!!.isEmpty()
                        ) {
                            // Any button on this dialog logs out through onDialogEvent, so an
                            // account with no briefings cannot stay on the dashboard.
                            MiscUtils.showDialog(
                                mainActivity!!,
                                Constants.NO_BRIEFING_SCHEDULED,
                                getString(R.string.no_briefings_scheduled),
                                getString(R.string.please_contact_admin),
                                getString(R.string.okay),
                                null,
                                false
                            )
                            return
                        }
                        // sortBriefings replaces mainActivity.briefingData. It can come back empty
                        // when every briefing sits exactly on a boundary, in which case the arrow
                        // is hidden and nothing else is drawn.
                        sortBriefings(model.data!!.briefingData)
                        if (mainActivity?.briefingData == null || mainActivity!!.briefingData!!.isEmpty()) {
                            view!!.findViewById<ImageButton>(R.id.iv_arrow).visibility = View.GONE
                            return
                        }
                        view!!.findViewById<ImageButton>(R.id.iv_arrow).visibility = View.VISIBLE
                        // The order matters: a briefing must be selected before its agenda is
                        // sorted, drawn, checked for NFC and used for registration, because each
                        // of these steps reads briefingObject.
                        setSelectedBriefing()
                        sortAgendaItems()
                        setBriefingData()
                        showHideNfcButton()
                        callApiToRegisterUser()
                    }
                }
            })
        }
    }

    private fun callApiToRegisterUser() {
        // Sends the stored email and the selected briefing id. RegisterUserCallback receives the
        // result. It runs after automatic selection and after each pick from the list.
        val apiInterface = RetrofitController.instance?.briefingApi
        val requestBody = RequestBody()
        requestBody.email = SharedPrefsUtils.instance?.userEmailId
        requestBody.briefingId = mainActivity?.briefingObject?.briefingId
        if(apiInterface != null) {
            apiInterface.registerUser(requestBody)?.enqueue(RegisterUserCallback())
        }
    }

    /**
     * this will search through the list and set the most relevant briefing data object as selected.
     */
    fun setSelectedBriefing() {
        var isBriefingFound = false
        // Re-sorts mainActivity.briefingData in place with SortBriefingsComparator. This replaces
        // the three-group order built by sortBriefings, and the briefing list popup shows this new
        // order.
        mainActivity?.briefingData?.let { Collections.sort(it, SortBriefingsComparator()) }
        val currentDate = Date()
        // The list is dereferenced with !!. Callers reach this only after confirming it is
        // non-empty.
        for (element in mainActivity!!.briefingData!!) {
            val endTimeInString = element.scheduledEndDate + " " +
                    element.endTime
            val startTimeInString = element.scheduledDate + " " +
                    element.startTime

            val endTime = MiscUtils.getFormattedDateTimeObject(
                endTimeInString,
                "yyyy-MM-dd HH:mm:ss"
            )
            val startTime = MiscUtils.getFormattedDateTimeObject(
                startTimeInString,
                "yyyy-MM-dd HH:mm:ss"
            )

            if (currentDate.after(endTime)) { // If the current time is greater than the briefing's end time then the briefing will be selected by default
                mainActivity?.briefingObject = element
                isBriefingFound = true
                // An ended briefing is only a tentative pick, and the loop continues. A later
                // ongoing or upcoming entry replaces it and stops the loop. For [ended A, ended B,
                // upcoming C], C is chosen; for [ended A, ended B], B is chosen.
                continue
            }

            if (currentDate.before(endTime) && currentDate.after(startTime)) { // If the current time is between the briefing's start and end time then this will be selected
                mainActivity?.briefingObject = element
                isBriefingFound = true
                break
            }

            if (currentDate.before(startTime)) { // If the briefing has not started yet then it is the nearest upcoming briefing
                mainActivity?.briefingObject = element
                isBriefingFound = true
                break
            }
        }
        // Used only when no entry matched, such as when every briefing lies exactly on a boundary.
        // The last element of the sorted list is then selected.
        if (!isBriefingFound && mainActivity != null && mainActivity!!.briefingData != null) mainActivity!!.briefingObject =
            mainActivity!!.briefingData!![mainActivity!!.briefingData!!.size - 1]
    }

    /**
     * gets the user's details from the server
     */
    private fun callApiToGetUserDetails() {
        val userDetailsCall = RetrofitController.instance?.briefingApi?.getUserDetails()

        // On failure, nothing happens. Wifi credentials and the FCM token are then requested only
        // on a later creation of the view or a later success.
        userDetailsCall?.enqueue(object : Callback<UserDetailsResponse> {
            override fun onResponse(call: Call<UserDetailsResponse>, response: Response<UserDetailsResponse>) {
                if (!this@DashboardFragment.isAdded) return
                /*
				* isSuccessful() will return true for the 2xx responses of the API call
				* If not successful then it will check for server error response
				*/
                if (!response.isSuccessful) {
                    // for 401 unauthorised
                    // display, generate new OTP dialog
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        if (isExpiredDialogShown) return
                        isExpiredDialogShown = true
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

                // A missing body ends processing silently. This also covers non-2xx codes other
                // than 401, 400 and 403, since Retrofit gives those no body.
                val userDetailsCallBody = response.body() ?: return
                this@DashboardFragment.onSuccessUserDetailsResponse(userDetailsCallBody)
            }

            override fun onFailure(call: Call<UserDetailsResponse>, t: Throwable) {
                if (!this@DashboardFragment.isAdded) return
            }
        })
    }

    /**
     * On success of user details api call, the response obtained is saved and updated in UI.
     * @param userDetails Response body sent from the server in success
     */
    private fun onSuccessUserDetailsResponse(userDetails: UserDetailsResponse) {
        val details = userDetails.data
        if (details != null) {
            // First and last names are dereferenced with !!, so a details object missing either
            // one throws here.
            SharedPrefsUtils.instance?.userFirstName = details.firstName!!
            SharedPrefsUtils.instance?.userLastName = details.lastName!!
            if (details.email != null && !details.email!!.isBlank()) {
                if (details.email!!.contains("|")) {
                    SharedPrefsUtils.instance?.userEmailId = details.email!!.split("|")[0]
                    SharedPrefsUtils.instance?.setPartnerPersonaAttendee(true)
                    SharedPrefsUtils.instance?.isInternalAttendee = false
                } else {
                    SharedPrefsUtils.instance?.userEmailId = details.email!!
                }
            }
            // A null or blank email leaves the stored address unchanged, so the wifi call falls
            // back to that address or returns early if it is blank.
            callApiToGetWifiCredentials(SharedPrefsUtils.instance?.userEmailId)
            getFCMToken()
        }
        // The drawer is refreshed even when the body had no data, so it shows whatever names are
        // stored.
        mainActivity?.setDrawerData()
    }

    /**
     * Fetches the FCM token once and sends it to the server together with the device details.
     */
    private fun getFCMToken() {
        // Only a cached token stops this work. Calls made before the first token arrives each
        // start their own request.
        if (fcmToken == null || fcmToken!!.isBlank()) {
            // Create channel to show notifications.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channelId = getString(R.string.channel_id_1)
                val channelName = getString(R.string.channel_name_1)
                val notificationManager = mainActivity?.getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW
                    )
                )
            }

            // Reads the data accompanying a tapped notification from the intent extras.
            if (mainActivity?.intent?.extras != null) {
                for (key in mainActivity?.intent?.extras!!.keySet()!!) {
                    mainActivity?.intent?.extras?.get(key)
                }
            }

            // The token arrives asynchronously. The listener stores it, then sends it to the
            // server with the package info and stored email through callApiToSaveUserDevice.
            // Nothing is sent while no email is stored.
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                    if (!task.isSuccessful) {
                        Log.e("###", "getInstanceId failed", task.exception)
                        task.exception?.printStackTrace()
                        return@OnCompleteListener
                    }
                    // Get new Instance ID token
                    fcmToken = task.result?.token
                    if (fcmToken != null && !fcmToken!!.isBlank()) {
                        // Stays null when the fragment has lost its activity, and
                        // callApiToSaveUserDevice then receives null package info.
                        var pInfo: PackageInfo? = null
                        mainActivity?.let {
                            pInfo = it.packageManager.getPackageInfo(it.packageName, 0)
                        }
                        SharedPrefsUtils.instance?.userEmailId?.let {
                            CommonApiCalls().callApiToSaveUserDevice(it, pInfo, fcmToken,
                            true)
                        }
                    }
                })
        }

    }

    /**
     * set`s the position of the briefing list when opened.
     */
    private fun setBriefingListPosition() {
        // Looks up the selected briefing's index by id. If it is not found, the position stays
        // null and no scroll happens.
        var mSelectedItemPosition :Int? = null
        for (element in mainActivity!!.briefingData!!) {
            if (mainActivity?.briefingObject?.briefingId == element.briefingId) {
                mSelectedItemPosition = mainActivity?.briefingData?.indexOf(element)
                break
            }
        }
        //will post the below method to run when the view is rendered.
        view?.findViewById<RecyclerView>(R.id.rv_briefing)?.apply{
            this.viewTreeObserver?.apply {
                // Scrolling waits for the next layout pass, because the list was just made visible
                // and has no laid-out children yet. The listener removes itself after one run, so
                // later layouts do not pull the list back while the user scrolls. The offset 0
                // puts the item at the top.
                addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    //Called when the view is finished is rendered.
                    override fun onGlobalLayout() {
                        //getting the layout manager of the from the recyclerview
                        val linearLayoutManager =
                            view?.findViewById<RecyclerView>(R.id.rv_briefing)?.layoutManager as LinearLayoutManager?
                        //Will scroll to the item position passed in the method
                        mSelectedItemPosition?.let { linearLayoutManager?.scrollToPositionWithOffset(it, 0) }
                        //will remove the current listener.
                        view?.findViewById<RecyclerView>(R.id.rv_briefing)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * Hides the FAB first, so a briefing that fails the checks below leaves it hidden.
     */
    fun showHideNfcButton() {
        //hide the floating button.
        view?.findViewById<FloatingActionButton>(R.id.fab_nfc)?.hide()
        if(mainActivity?.briefingObject == null) return
        // nfcEnabled is dereferenced with !!, so a selected briefing must carry that flag.
        if (mainActivity!!.briefingObject!!.nfcEnabled!!) {
            //getting the date with start time
            val startDate = MiscUtils.getFormattedDateTimeObject(
                mainActivity?.briefingObject?.scheduledDate + " " +
                        mainActivity?.briefingObject?.startTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            //getting date with end time
            val endDate = MiscUtils.getFormattedDateTimeObject(
                mainActivity?.briefingObject?.scheduledEndDate + " " +
                        mainActivity?.briefingObject?.endTime,
                "yyyy-MM-dd HH:mm:ss"
            )
            //calculationg the date with current date.
            val currentDate = Date()
            // The FAB is shown only while the current time is strictly after the start and
            // strictly before the end. For example, with 09:00–17:00 on one day, 12:00 shows it
            // and 17:00 exactly does not.
            if (currentDate.compareTo(startDate!!) > 0 && currentDate.compareTo(endDate!!) < 0) {
                view?.findViewById<FloatingActionButton>(R.id.fab_nfc)?.show()
            }
        }
    }

    /**
     * calls the api to get the wifi credentials of the given email id.
     *
     * @param emailId email id of the user whose details needs to be fetched.
     */
    internal fun callApiToGetWifiCredentials(emailId: String?) {
        // If the email id is blank, then will not call api
        if (emailId == null || emailId.isBlank()) return
        // Runs only for a non-blank email. Overlapping calls each replace wifiDetails when they
        // succeed, so the latest response to arrive wins.
        val call = RetrofitController.instance?.briefingApi?.getWifiCredentials(
            emailId
        )
        call?.enqueue(object : Callback<WifiCredentialModel> {
            override fun onResponse(call: Call<WifiCredentialModel>, response: Response<WifiCredentialModel>) {
                if (!this@DashboardFragment.isAdded) return
                /* isSuccessful() will return true for the 2xx responses of the API call
                * If not successful then it will check for server error response  */
                if (!response.isSuccessful) {
                    // for 401 unauthorised
                    // display, generate new OTP dialog
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        if (isExpiredDialogShown) return
                        isExpiredDialogShown = true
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
                // Non-2xx codes other than 401, 400 and 403 carry no body, so the cached
                // credentials stay as they were.
                if (response.body() != null) {
                    wifiDetails = response.body()!!
                }
            }

            override fun onFailure(call: Call<WifiCredentialModel>, t: Throwable) {
                if (!this@DashboardFragment.isAdded) return
            }
        })
    }

    /**
     *method to call api to get config details
     */
    private fun callApiToGetConfigDetails() {
        // Builds no call while briefingCenterId is null, so an early onResume does nothing until
        // the user-details event supplies an id.
        val configDetailsCall = briefingCenterId?.let {
            RetrofitController.instance?.briefingApi?.getConfigDetails(
				 it
            )
        }
        configDetailsCall?.enqueue(object : Callback<ConfigDetailsModel> {
            override fun onResponse(call: Call<ConfigDetailsModel>, response: Response<ConfigDetailsModel>) {
                if (!response.isSuccessful) {
                    // for 401 unauthorised
                    // display, generate new OTP dialog
                    if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                        // Unlike the other callbacks, this one reaches the 401 dialog before any
                        // isAdded check.
                        Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                        if (isExpiredDialogShown) return
                        isExpiredDialogShown = true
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
                        if (!this@DashboardFragment.isAdded) return
                        mainActivity?.forceLogout()
                        return
                    }
                }
                // Config is stored before the isAdded check. A fragment that was detached when the
                // response came still keeps it, so the next onResume takes the setTiles branch.
                if (response.body() != null) {
                    configDetails = response.body() !!
                }

                // user might be on some other page or app might be killed
                if (!this@DashboardFragment.isAdded) return

                // The tiles are built only while the fragment is attached, because setTiles
                // dereferences the view with !!.
                setTiles()
            }

            override fun onFailure(call: Call<ConfigDetailsModel>, t: Throwable) {
                if (!this@DashboardFragment.isAdded) return
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(event: DialogEvents) {
        // Only the two dialog ids below are handled. PASSCODE_EXPIRED logs out on a positive or
        // negative button. NO_BRIEFING_SCHEDULED logs out on any of the three buttons. Other
        // dialog ids are ignored here.
        when (event.dialogId) {
            Constants.PASSCODE_EXPIRED -> {
                if (event.btnId == DialogInterface.BUTTON_POSITIVE || event.btnId == DialogInterface.BUTTON_NEGATIVE) {
                    mainActivity!!.forceLogout()
                }
            }
            Constants.NO_BRIEFING_SCHEDULED ->
                if (event.btnId == DialogInterface.BUTTON_POSITIVE || event.btnId == DialogInterface.BUTTON_NEGATIVE || event.btnId == DialogInterface.BUTTON_NEUTRAL) {
                    mainActivity?.forceLogout()
                }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserDetailsResponse(event: UserDetailsEvent) {
        // A 401, 400 or 403 here logs out at once, without the passcode dialog the fragment's own
        // calls show.
        if (event.response == null) return

        if (!event.response!!.isSuccessful) {
            // for 401 unauthorised
            // display, generate new OTP dialog
            if (event.response!!.code() == Constants.ERROR_CODE_UNAUTHORISED || event.response!!.code() == Constants.ERROR_CODE_400 || event.response!!.code() == Constants.ERROR_CODE_FORBIDDEN) {
                Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                if (mainActivity != null) mainActivity!!.forceLogout()
                return
            }
        }

        // Proceeds only when the first entry carries a non-blank briefingCenterId. An empty list,
        // or a first entry with no id, leaves briefingCenterId untouched.
        if (event.response!!.body() != null && event.response!!.body()!!.data != null && event.response!!.body()!!.data!!.isNotEmpty() &&
            event.response!!.body()!!.data!![0]?.briefingCenterId != null && !event.response!!.body()!!.data!![0]?.briefingCenterId!!
                .isBlank()
        ) {
            // Entries are checked in response order, and the first ongoing or upcoming one
            // supplies the center id. Each entry's start and end must parse, since both results
            // are dereferenced with !!. At noon on 10 Mar, an entry from 09:00 to 17:00 that day
            // qualifies, and so does one on 12 Mar.
            for (element in event.response!!.body()!!.data!!) {
                val startDate = Date(
                    MiscUtils.getFormattedDateTimeObject(
                        element?.scheduledDate + " " +
                                element?.startTime,
                        "yyyy-MM-dd HH:mm:ss"
                    )!!.time
                )
                val endDate = Date(
                    MiscUtils.getFormattedDateTimeObject(
                        element?.scheduledEndDate + " " + element?.endTime,
                        "yyyy-MM-dd HH:mm:ss"
                    )!!.time
                )
                val currentDate = Date()
                if (currentDate.before(endDate) && currentDate.after(startDate) ||
                    currentDate.before(startDate)
                ) {
                    briefingCenterId = element?.briefingCenterId!!
                    // Config is requested as soon as a center is known, and its callback places
                    // the tiles.
                    callApiToGetConfigDetails()
                    break
                }
            }
            // The fallback runs only while briefingCenterId is still null. It is never cleared, so
            // a value from an earlier event skips this. The fallback takes the last entry after
            // sorting with UserDetailsResultComparator.
            if (briefingCenterId == null) {
                // Sorts the response list in place before its last element is taken.
                Collections.sort(event.response!!.body()!!.data!!, UserDetailsResultComparator())
                // A null id on that entry leads to the no-briefings dialog below.
                briefingCenterId =
                    event.response!!.body()!!.data!![event.response!!.body()!!.data!!.size - 1]!!.briefingCenterId
                if (briefingCenterId == null || briefingCenterId!!.isBlank()) {
                    // user might be on some other page or app might be killed
                    if (!isAdded) return
                    MiscUtils.showDialog(
                        mainActivity!!,
                        Constants.NO_BRIEFING_SCHEDULED,
                        getString(R.string.no_briefings_scheduled),
                        getString(R.string.please_contact_admin),
                        getString(R.string.okay),
                        null,
                        false
                    )
                } else {
                    callApiToGetConfigDetails()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNfcEvent(event: NfcEvent) {
        // Shows or hides the FAB directly, without the time window. The next showHideNfcButton
        // call applies that window again.
        if(event.showNfcFabButton) {
            view?.findViewById<FloatingActionButton>(R.id.fab_nfc)?.show()
        } else {
            view?.findViewById<FloatingActionButton>(R.id.fab_nfc)?.hide()
        }
    }
}
