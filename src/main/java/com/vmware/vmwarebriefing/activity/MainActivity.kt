package com.vmware.vmwarebriefing.activity

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.lanrilor.privacy.AWPrivacyCallback
import com.lanrilor.privacy.AWPrivacyController
import com.lanrilor.privacy.AWPrivacyResult
import com.lanrilor.privacy.AWPrivacyUserOptInStatus
import com.crittercism.app.Crittercism
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.vmware.vmwarebriefing.Feedback.FeedbackDetailsFragment
import com.vmware.vmwarebriefing.Feedback.FeedbackListingFragment
import com.vmware.vmwarebriefing.FlavorSpecific.LOG_TAG
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.VmwareBriefingApp
import com.vmware.vmwarebriefing.agenda.AgendaFragment
import com.vmware.vmwarebriefing.briefcase.BriefcaseFragment
import com.vmware.vmwarebriefing.briefcase.PreviewShareItemFragment
import com.vmware.vmwarebriefing.briefcase.ViewSharedItemFragment
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaModel
import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData
import com.vmware.vmwarebriefing.common.networks.model.briefcase.BriefcaseModel
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.dashboard.DashboardFragment
import com.vmware.vmwarebriefing.login.AboutUsFragment
import com.vmware.vmwarebriefing.login.LoginFragment
import com.vmware.vmwarebriefing.login.WalkthroughFragment
import com.vmware.vmwarebriefing.login.WebLoginFragment
import com.vmware.vmwarebriefing.privacyModule.PrivacyHelper
import com.vmware.vmwarebriefing.service.NotificationService
import com.vmware.vmwarebriefing.utils.CommonApiCalls
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents
import com.vmware.vmwarebriefing.utils.events.NfcEvent
import com.vmware.vmwarebriefing.utils.events.PrivacyPolicyEvent
import com.vmware.vmwarebriefing.utils.manager.ApiManager
import com.vmware.vmwarebriefing.utils.manager.IApiManager
import com.vmware.vmwarebriefing.utils.nfcReq.NfcScanReq
import com.vmware.vmwarebriefing.utils.nfcUtils.BaseResponse
import com.vmware.vmwarebriefing.utils.nfcUtils.IResponsePublisher
import com.vmware.vmwarebriefing.utils.nfcUtils.NFCDataListener
import com.vmware.vmwarebriefing.utils.nfcUtils.NFCUtils

import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
    > Bottom Navigation Listener
    > NFC
    > Handle Notification
 */
class MainActivity : AppCompatActivity() {

    /**
     * While true, the bottom navigation listener refuses every tab selection, so the shown screen
     * and the checked tab stay as they are.
     */
    var disableBottomNav = false
    /**
     * Created in onCreate after ApiManager.init. responsePublisher is registered on it there, and
     * callNfcDetailsRequest sends each scan request through it.
     */
    private var apiManager: IApiManager? = null

    /**
     * Built in setNfcAdapter during onCreate and used by enableForegroundDispatch in onResume,
     * which always runs after onCreate, so it is set before first use.
     */
    private lateinit var mPendingIntent: PendingIntent
    /**
     * Null when the device reports no default NFC adapter. onResume, onPause and showHideNfcDialog
     * all check for that before using it.
     */
    private var nfcAdapter: NfcAdapter? = null

    /**
     * Stays null until setUpNavigationDrawer runs from startFragment or openDrawer. closeDrawer
     * and setDrawerEnabled do nothing while it is null.
     */
    private var drawerLayout: DrawerLayout? = null

    /**
     * Inflated the first time showFeedBackCount gets a positive count, then reused, so the badge
     * layout is added to the tab only once.
     */
    private var badge: View? = null

    //Bottom sheet Dialog
    private var nfcBottomSheetDialog: BottomSheetDialog? = null

    /**
     * While true, the bottom navigation listener refuses tab changes, the same way
     * disableBottomNav does.
     */
    var isApiInProgress: Boolean = false

    /**
     * First media item from the last successful NFC clip. It is opened in a preview when the clip
     * dialog is answered with BUTTON_NEGATIVE.
     */
    private var nfcMediaContent: MediaContent? = null

    /**
     * Briefing id from the latest shareItems notification. It is kept until the shared-content
     * dialog is answered and is not cleared afterwards, so a later notification without an id
     * reuses it.
     */
    private var notificationSharedBriefingId: String? = null

    /**
     * Rebuilt by sortBriefings with the briefings grouped as live, then completed, then upcoming,
     * and set to null by forceLogout.
     */
    var briefingData: ArrayList<BriefingData>? = null
    /**
     * The current briefing. Its id and enabled flags become arguments for the briefcase and
     * feedback screens, and its id is sent with the NFC clip request. forceLogout sets it to null.
     */
    var briefingObject: BriefingData? = null

    /**
     * Set in onNewIntent before a tag is processed. It is cleared at once when a response arrives
     * after the sheet closed or the NDEF read fails, cleared 3 s later through enableNfcScanning
     * on errors, and cleared when the clip dialog is answered.
     */
    private var isNfcScanningInProgress = false
    private var isSplashLoaded = false

    private lateinit var runnable: Runnable
    private lateinit var handler: Handler

    /**
     * The order of the steps matters: ApiManager must be initialised before getInstance, and the
     * response observer must be registered before any scan can start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setBottomNavigationListener()
        ApiManager.init(applicationContext)
        apiManager = ApiManager.getInstance(applicationContext)
        apiManager?.registerResponseObserver(responsePublisher)
        // Must run here so that mPendingIntent exists before onResume enables foreground dispatch.
        setNfcAdapter()
        val appLinkIntent = intent
        val appLinkData = appLinkIntent?.data
        // The early return skips notification handling, the privacy flow and the agenda timer for
        // this launch. LoginFragment reads the passcode from the "code" argument.
        if(appLinkData != null && !TextUtils.isEmpty(appLinkData.lastPathSegment) && appLinkData.path != null &&  appLinkData.path!!.contains("/passcode")){
            val bundle = Bundle()
            bundle.putString("code", appLinkData.lastPathSegment)
            val loginFragment = LoginFragment()
            loginFragment.arguments = bundle
            openFragment(loginFragment, true)
            return
        }else {
            // Intents built with explicit notification extras carry the data object already
            // deserialized, along with the type and the title.
            if (intent.getBooleanExtra("isNotificationReceived", false)) {
                val type = intent.getStringExtra("notification_type")
                val data = intent.getSerializableExtra("notification_data") as NotificationService.NotificationDataPojo?
                val title = intent.getStringExtra("notification_title")
                handlePushNotification(data, type, title)
            } else {
                // Otherwise the notification fields arrive as plain string extras, and "data" is
                // JSON. Gson returns null for a null string, so a normal launch without extras
                // reaches handlePushNotification with a null type and nothing happens.
                val extras = intent.extras
                val dataString = extras?.getString("data")
                val type = extras?.getString("type")
                val title = extras?.getString("title")
                val dataObject = Gson().fromJson(dataString, NotificationService.NotificationDataPojo::class.java)
                handlePushNotification(dataObject, type, title)
            }
            // Either branch of the privacy check ends in startFragment, so the first screen is
            // chosen only after consent is settled.
            callPrivacyModule()
        }
        setRepeatingCallForAgenda()
    }

    /**
     * One Timer per activity. It is cancelled in onDestroy, and a cancelled Timer cannot take new
     * tasks.
     */
    private val agendaTimer = Timer()

    /**
     * The first run comes after 10000 ms, then one run every 15 * 60 * 1000 = 900000 ms (15
     * minutes). Each run happens on the Timer's own background thread.
     */
    private fun setRepeatingCallForAgenda() {
        Log.d(TAG, "setRepeatingCallForAgenda")
        agendaTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Log.d(TAG, "agendaTimer >> run")
                // Only starts an asynchronous request. Retrofit delivers the enqueue callbacks on
                // the Android main thread, so the fragment updates below run on the UI thread.
                callAgendaApi()
            }
        }, 10000L, 15 * 60 * 1000L)
    }

    /**
     * Stops the timer and onResume from running overlapping agenda requests. It is reset in both
     * callbacks, including on a failed HTTP status.
     */
    private var isAgendaCallInProgress = false

    private fun callAgendaApi() {
        // Does nothing until the preferences singleton exists, or while an earlier request is
        // still running.
        if (SharedPrefsUtils.getInstance() != null && !isAgendaCallInProgress) {
            isAgendaCallInProgress = true
            RetrofitController.getInstance()?.briefingApi?.getAgenda(SharedPrefsUtils.getInstance()?.isInternalAttendee as Boolean)?.enqueue(
                    object : Callback<AgendaModel> {

                        override fun onFailure(call: Call<AgendaModel>, t: Throwable) {
                            isAgendaCallInProgress = false
                        }

                        override fun onResponse(call: Call<AgendaModel>, response: Response<AgendaModel>) {
                            // Reset before the body is checked, so the next tick can try again
                            // even after an empty or unsuccessful response.
                            isAgendaCallInProgress = false
                            Log.d(TAG, "setRepeatingCallForAgenda >> success >> briefing data updated")
                            val model = response.body()
                            if(model != null) {
                                // A null status counts as success here; only an explicit false is
                                // rejected.
                                if(model.status != false && model.data != null) {
                                    val data = model.data
                                    val briefingDataList = data?.briefingData
                                    if(briefingDataList != null && briefingDataList.isNotEmpty()) {
                                        // Reorders the list, replaces briefingData, and returns
                                        // the index that the agenda screen should select.
                                        val selectedBriefingPosition = sortBriefings(briefingDataList)
                                        // getActiveFragment reports the top back stack entry. Only
                                        // the dashboard or agenda screen, when on top, is
                                        // refreshed here.
                                        if(getActiveFragment() != null) {
                                            Log.d(TAG, "setRepeatingCallForAgenda >> success >> briefing data getActiveFragment")
                                            if(getActiveFragment() == "DashboardFragment") {
                                                // openFragment tags each fragment with its class
                                                // simple name, so the fragment is looked up by that
                                                // name.
                                                val dashboardFragment = supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.simpleName)
                                                if(dashboardFragment is DashboardFragment) {
                                                    // The dashboard is refreshed in this order: select
                                                    // the briefing, sort its agenda items, bind the
                                                    // data, then update the NFC button.
                                                    dashboardFragment.setSelectedBriefing()
                                                    dashboardFragment.sortAgendaItems()
                                                    dashboardFragment.setBriefingData()
                                                    dashboardFragment.showHideNfcButton()
                                                }
                                            }
                                             if(getActiveFragment() == "AgendaFragment") {
                                                val agendaFragment = supportFragmentManager.findFragmentByTag(AgendaFragment::class.java.simpleName)
                                                if(agendaFragment is AgendaFragment) {
                                                    agendaFragment.onRefreshAgenda("true", selectedBriefingPosition)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that no later tick calls the API for a destroyed
        // activity.
        agendaTimer.cancel()
        super.onDestroy()
    }

    /**
     * Receives the results of the NFC scan API calls
     */
    private val responsePublisher = object : IResponsePublisher<BaseResponse> {
        // A scan result is used only if the scan sheet is still showing. Otherwise it is dropped
        // and the scan guard cleared, so a later tag is read.
        override fun onSuccess(requestType: Int, call: Call<*>, responseBean: BaseResponse) {
            if (nfcBottomSheetDialog?.isShowing == true) {
                nfcResponse(responseBean)
            } else {
                isNfcScanningInProgress = false
            }
        }

        // This overload carries a MAC address and is handled like the failure callbacks below: it
        // shows the failed-scan dialog under the NFC_TAP_PROPERLY id, and enableNfcScanning
        // reopens scanning after its delay.
        override fun onSuccess(requestType: Int, macAddress: String, call: Call<*>, responseBean: BaseResponse) {
            MiscUtils.showDialog(
                    this@MainActivity, Constants.NFC_TAP_PROPERLY,
                    getString(R.string.oops),
                    getString(R.string.failed_to_scan_nfc), getString(R.string.ok), null, false
            )
            enableNfcScanning()
        }

        // An unauthorised scan response also ends in the generic failed-scan dialog, and scanning
        // is reopened after the delay.
        override fun onUnauthorised(requestType: Int, call: Call<*>, responseBean: BaseResponse?) {
            MiscUtils.showDialog(
                    this@MainActivity, Constants.NFC_TAP_PROPERLY,
                    getString(R.string.oops),
                    getString(R.string.failed_to_scan_nfc), getString(R.string.ok), null, false
            )
            enableNfcScanning()
        }

        // Network or parsing errors from the scan request show the same dialog and reopen scanning
        // after the delay.
        override fun onError(requestType: Int, call: Call<*>, errorResponseBean: Throwable) {
            MiscUtils.showDialog(
                    this@MainActivity, Constants.NFC_TAP_PROPERLY,
                    getString(R.string.oops),
                    getString(R.string.failed_to_scan_nfc), getString(R.string.ok), null, false
            )
            enableNfcScanning()
        }

        override fun onError(requestType: Int, call: Call<*>, errorResponseBean: Throwable, macAddress: String) {
            MiscUtils.showDialog(
                    this@MainActivity, Constants.NFC_TAP_PROPERLY,
                    getString(R.string.oops),
                    getString(R.string.failed_to_scan_nfc), getString(R.string.ok), null, false
            )
            enableNfcScanning()
        }
    }

    /**
     * Added to NFCUtils.listenersList each time callNfcDetailsRequest runs. nfcResponse iterates
     * that list, and errorInSensorDetection is the callback used when no lock code can be read.
     */
    private val nfcListener = object : NFCDataListener {
        override fun detectedSensorUData(tag: Tag) {

            // Get an instance of Ndef for the tag.
            val ndef = Ndef.get(tag)
            var lockCode = ""

            try {
                ndef.connect()
                val ID_NUMBER_INDEX = 1

                val ndefMessage = ndef.ndefMessage
                val record = ndefMessage.records[0]
                val payload = record.payload
                val result = String(payload, Charsets.UTF_8)
                lockCode = result.split("=")[ID_NUMBER_INDEX]

                ndef.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // The error code from the caller becomes the dialog id. Scanning reopens 3 s later, so a
        // tap right after the error is ignored.
        override fun errorInSensorDetection(error: String, errorCode: Int) {

            MiscUtils.showDialog(
                    this@MainActivity, errorCode,
                    getString(R.string.oops),
                    getString(R.string.tap_nfc_properly), getString(R.string.ok), null, false
            )
            enableNfcScanning()

        }

        override fun responseForSensorData(nfcScanResponse: BaseResponse) {

            val actionResponseMap = nfcScanResponse.actionResponseMap
            if (actionResponseMap != null) {
                try {
                    val url = actionResponseMap.getJSONObject("OpenUrlAction").getJSONObject("response").getString("url")
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "ActivityNotFoundException", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "{\"message\":\"" + nfcScanResponse.message + "\", \"actionResponseMap\":" + actionResponseMap.toString() + "}", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(applicationContext, nfcScanResponse.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called only from the privacy flow, in both of its branches. The drawer is set up first so
     * that openDrawer and setDrawerEnabled have a layout to work with.
     */
    private fun startFragment() {
        val accessToken = SharedPrefsUtils.getInstance()?.accessToken
        setUpNavigationDrawer()

        // On a rooted device no screen is opened. onDialogEvent finishes the activity when this
        // dialog's positive button is pressed.
        if (MiscUtils.isDeviceRooted(this)) {
            MiscUtils.showDialog(this, Constants.ROOTED_DEVICE,
                    getString(R.string.oops),
                    getString(R.string.rooted_device_error_msg),
                    getString(R.string.close), null, false)
        } else {
            findViewById<FrameLayout>(R.id.fragment_container).setBackgroundColor(Color.TRANSPARENT)
            // An empty or null access token means the user has not logged in, so the login screen
            // is pushed onto the back stack.
            if (TextUtils.isEmpty(accessToken)) {
                openFragment(LoginFragment(), true)
            } else {
                if (SharedPrefsUtils.getInstance()?.walkThrough == true) {
                    openFragment(DashboardFragment(), true)
                } else {
                    // The walkthrough is not added to the back stack, so getActiveFragment and
                    // onBackPressed do not see it.
                    openFragment(WalkthroughFragment(), false)
                }
            }
        }
    }

    private fun setNfcAdapter() {
        // SINGLE_TOP makes tag intents reach onNewIntent on this instance instead of starting a
        // new activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val nfcManager = getSystemService(Context.NFC_SERVICE) as NfcManager
        // defaultAdapter is null on devices without NFC. That null is what showHideNfcDialog
        // reports to the user.
        nfcAdapter = nfcManager.defaultAdapter
    }

    /*
        NFC End
     */

    /*
        Fragment
     */

    fun openFragment(fragment: Fragment, addToStack: Boolean) {
        // contains compares the fragment instance. Callers pass new instances, so a second copy of
        // a fragment class that is already shown is still added.
        if (supportFragmentManager.fragments.isEmpty() || !supportFragmentManager.fragments.contains(fragment)) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if (supportFragmentManager.backStackEntryCount > 1)
                fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)
            else fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)

            // The back stack entry is named with the class simple name. getActiveFragment,
            // onBackPressed and popStackFragments all match entries by that name.
            // commitAllowingStateLoss lets delayed commits run even after the activity state was
            // saved.
            if (addToStack)
                fragmentTransaction.addToBackStack(fragment.javaClass.simpleName).commitAllowingStateLoss()
            else fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Returns the name of the top back stack entry, not the visible fragment. It returns null when
     * the stack is empty, and fragments opened without addToStack are never reported.
     */
    fun getActiveFragment(): String? {
        if (supportFragmentManager.backStackEntryCount == 0) return null
        val index: Int = supportFragmentManager.backStackEntryCount - 1
        val tag: FragmentManager.BackStackEntry = supportFragmentManager.getBackStackEntryAt(index)
        return tag.name
    }

    /*
        Fragment End
     */


    /*
        Handle Notification
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotificationReceived(notificationDataPojo: NotificationService.NotificationDataPojo) {
        // Delivered on the main thread and only while the activity is registered with EventBus,
        // from onStart to onStop.
        handlePushNotification(notificationDataPojo, notificationDataPojo.notificationType, notificationDataPojo.notificationTitle)
    }

    /*
        Privacy API Response
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPrivacyAcceptanceApiResponse(privacyPolicyEvent: PrivacyPolicyEvent) {
        // A refusal is ignored. A null response means acceptance was not saved, so the user only
        // gets a toast and stays on the current screen.
        if(privacyPolicyEvent.userAccepted) {
            if(privacyPolicyEvent.response == null) {
                Toast.makeText(this, getString(R.string.cant_save_your_response_right_now), Toast.LENGTH_SHORT).show()
            } else {
                // Uses the same dashboard-or-walkthrough choice as startFragment for a logged-in
                // user.
                if(SharedPrefsUtils.getInstance() != null && SharedPrefsUtils.getInstance()?.walkThrough == true) {
                    openFragment(DashboardFragment(), true)
                } else {
                    openFragment(WalkthroughFragment(), false)
                }

                val requester = privacyPolicyEvent.requester
                // Acceptance that started from the web login marks the user as an internal
                // attendee and not as a partner persona attendee.
                if(!requester.isNullOrBlank() && requester == WebLoginFragment::class.java.simpleName) {
                    SharedPrefsUtils.getInstance()?.isInternalAttendee = true
                    SharedPrefsUtils.getInstance()?.isPartnerPersonaAttendee = false
                }
            }
        }
    }

    /*
        Logout
     */

    fun forceLogout() {
        // Before local state is cleared, the device record is reported with a false flag, using
        // the stored email and the current Firebase token. Nothing is reported when no email is
        // stored.
        val pInfo : PackageInfo? = packageManager?.getPackageInfo(packageName, 0)
        SharedPrefsUtils.getInstance()?.userEmailId?.let {
            CommonApiCalls().callApiToSaveUserDevice(it, pInfo, FirebaseInstanceId.getInstance().token, false)
        }
        briefingObject = null
        briefingData = null
        // The bottom bar is reset to the home tab before the login screen replaces the content.
        // The login screen is not added to the back stack.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_home
        openFragment(LoginFragment(), false)
    }

    /*
        Back Press Override
     */

    override fun onBackPressed() {
        // Chooses the action from the top entry. Login as the only entry finishes the activity,
        // and a deeper login entry is popped. Dashboard or web login on top finishes the activity,
        // and any other entry is popped. For example, with the stack [Dashboard, Agenda], the
        // first back press pops Agenda and the second finishes.
        val mFragmentManager = supportFragmentManager
        if (mFragmentManager.backStackEntryCount > 0) {
            // The !! relies on every entry being named, which openFragment does with the class
            // simple name.
            val currentFrag = mFragmentManager.getBackStackEntryAt(mFragmentManager.backStackEntryCount - 1).name!!
            if (currentFrag.equals(LoginFragment::class.java.simpleName, ignoreCase = true)) {
                if (mFragmentManager.backStackEntryCount == 1) finish()
                else mFragmentManager.popBackStackImmediate()
            } else if (currentFrag.equals(DashboardFragment::class.java.simpleName, ignoreCase = true))
                finish()
            else if (currentFrag.equals(WebLoginFragment::class.java.simpleName, ignoreCase = true))
                finish()
            else mFragmentManager.popBackStackImmediate()
        } else finish()
    }

    /*
        Show hide and manage Bottom Navigation View
     */

    fun showBottomNavBar(barVisibility: Int) {
        // Expects a View visibility constant such as View.VISIBLE or View.GONE.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = barVisibility
    }

    fun updateBottomNavBar(itemSelected: Int) {
        // itemSelected is a menu position, not an item id. The item's checked state is set
        // directly.
        val menuItem = findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.getItem(itemSelected)
        menuItem.isChecked = true
    }


    @SuppressLint("InflateParams")
    fun showFeedBackCount(count: Int) {
        if (count > 0) {
            if (badge == null) {
                // The first child of a BottomNavigationView is its menu view, which holds one item
                // view per tab.
                val bottomNavigationMenuView: BottomNavigationMenuView = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0) as BottomNavigationMenuView

                /*
                position => home==0, agenda==1, briefcase==2, feedback==3
                 */
                val itemView = bottomNavigationMenuView.getChildAt(3) as BottomNavigationItemView

                // With attachToRoot set to true, inflate returns the parent item view. So badge
                // refers to the tab view, and the lookups below search inside it.
                badge = LayoutInflater.from(this).inflate(R.layout.layout_badge, itemView, true)
            }

            badge?.findViewById<TextView>(R.id.notifications_text)?.visibility = View.VISIBLE
            badge?.findViewById<TextView>(R.id.notifications_text)?.text = count.toString()
        } else {
            // A zero or negative count hides the text but keeps the badge view, so it can be shown
            // again later.
            badge?.findViewById<TextView>(R.id.notifications_text)?.visibility = View.INVISIBLE
        }
    }

    /*
        Bottom Navigation Listener
     */

    @SuppressLint("RestrictedApi")
    private fun setBottomNavigationListener() {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                // Returning false leaves the tab selection unchanged, so a blocked tap does not
                // move the checked item.
                if (isApiInProgress) return false

                if (disableBottomNav) return false

                when (it.itemId) {
                    // Each tab maps to the tag of its screen. popStackFragments either returns to
                    // that screen or opens a new one.
                    R.id.menu_home -> popStackFragments(DashboardFragment::class.java.simpleName)
                    R.id.menu_agenda -> popStackFragments(AgendaFragment::class.java.simpleName)
                    R.id.menu_briefcase -> popStackFragments(BriefcaseFragment::class.java.simpleName)
                    R.id.menu_feedback -> popStackFragments(FeedbackListingFragment::class.java.simpleName)
                }
                return true
            }
        })
    }

    /**
     * @param simpleName -> tag of the fragment to bring back or open
     */
    fun popStackFragments(simpleName: String) {
        // Found only if a fragment with that tag is still in the manager, either on screen or held
        // by the back stack.
        val fragment = supportFragmentManager.findFragmentByTag(simpleName)
        if (fragment != null) {
            val mCount = supportFragmentManager.backStackEntryCount

            // we need to loop
            var mIndex: Int = mCount - 1
            // Walks from the top entry down to index 1, popping until it reaches an entry with the
            // wanted name. Index 0 is never popped. popBackStack is asynchronous, so the indices
            // stay valid inside the loop. Example: with [Dashboard, Agenda, Briefcase], choosing
            // Agenda pops Briefcase and stops at Agenda, and choosing home pops both, leaving
            // Dashboard.
            while (mIndex >= 1) {
                //get back stack entry
                val mEntry = supportFragmentManager.getBackStackEntryAt(mIndex)

                // if current frag is matched then no need to go further
                if (mEntry.name.equals(simpleName)) {
                    // break iteration
                    // and fragment is in stack so simply return
                    return
                } else {
                    // pop current frag
                    supportFragmentManager.popBackStack()
                }
                mIndex--
            }
        } else {
            if (simpleName == DashboardFragment::class.java.simpleName) {
                openFragment(DashboardFragment(), true)
            } else if (simpleName == AgendaFragment::class.java.simpleName) {
                openFragment(AgendaFragment(), true)
            } else if (simpleName == BriefcaseFragment::class.java.simpleName) {
                val fragment = BriefcaseFragment()
                val briefcaseFragBundle = Bundle()
                // Without a current briefing, the briefcase screen opens with no arguments at all.
                if (briefingObject?.briefingId != null) {
                    briefcaseFragBundle.putString(getString(R.string.tag_item),briefingObject?.briefingId.toString())
                    briefcaseFragBundle.putBoolean(getString(R.string.briefcase_enabled),briefingObject?.briefcaseEnabled as Boolean)
                    fragment.arguments = briefcaseFragBundle
                }
                openFragment(fragment, true)
            } else if (simpleName == FeedbackListingFragment::class.java.simpleName) {

                val fragment = FeedbackListingFragment()
                val feedbackFragBundle = Bundle()
                // As with the briefcase, the briefing id and the feedback flag are passed only
                // when a current briefing exists.
                if(briefingObject?.briefingId!=null){
                    feedbackFragBundle.putString(getString(R.string.tag_item), briefingObject?.briefingId.toString())
                    feedbackFragBundle.putBoolean(getString(R.string.feedback_enabled), briefingObject?.feedbackEnabled as Boolean)
                    fragment.arguments = feedbackFragBundle
                }

                openFragment(fragment, true)
            }
        }
    }


    /*
        Navigation Drawer
     */

    private fun setListeners() {
        // Only the open event does any work: it fills the drawer header the first time the
        // initials are blank.
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                val initials = findViewById<TextView>(R.id.tv_nav_initials).text
                if (initials.isNullOrBlank()) {
                    setDrawerData()
                }
            }

            override fun onDrawerClosed(drawerView: View) {}
        })

    }

    /**
     * Can be called before startFragment. It sets the drawer up and fills its data on demand
     * before opening the start-side drawer.
     */
    fun openDrawer() {
        if (drawerLayout == null) {
            setUpNavigationDrawer()
        }
        val initials = findViewById<TextView>(R.id.tv_nav_initials).text
        if (initials.isNullOrBlank()) {
            setDrawerData()
        }
        val drawerLayout = drawerLayout!!
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun closeDrawer() {
        // Does nothing before the drawer is set up or while it is already closed.
        val drawerLayout = drawerLayout ?: return
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    private fun setUpNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout)
        setListeners()
    }

    fun setDrawerEnabled(enabled: Boolean) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and disables the swipe gesture. The call
        // has no effect before setUpNavigationDrawer has run.
        val lockMode = if (enabled) {
            DrawerLayout.LOCK_MODE_UNLOCKED
        } else {
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        }
        drawerLayout?.setDrawerLockMode(lockMode)
    }

    /**
     * Also attaches the click listeners for About and Logout, so those menu entries respond only
     * after this has run once.
     */
    fun setDrawerData() {
        // Builds the initials and the display name from the stored first and last names, joined by
        // a space.
        findViewById<TextView>(R.id.tv_nav_initials).text = MiscUtils.getInitials(SharedPrefsUtils.getInstance()?.userFirstName + " " +SharedPrefsUtils.getInstance()?.userLastName)
        findViewById<TextView>(R.id.tv_nav_user_name).text = SharedPrefsUtils.getInstance()?.userFirstName + " " + SharedPrefsUtils.getInstance()?.userLastName
        findViewById<TextView>(R.id.nav_menu_about).setOnClickListener {
            openFragment(AboutUsFragment(), true)
            val fragment = supportFragmentManager.findFragmentByTag(AboutUsFragment::class.java.simpleName)
            if (fragment != null && fragment.isVisible) {
                closeDrawer()
            }
            drawerLayout!!.closeDrawer(GravityCompat.START)
        }
        findViewById<TextView>(R.id.nav_menu_logout).setOnClickListener {
            // The answer comes back as a DialogEvents with LOGOUT_CONFIRM. onDialogEvent calls
            // forceLogout only for BUTTON_NEGATIVE.
            MiscUtils.showDialog(this, Constants.LOGOUT_CONFIRM,
                    getString(R.string.logout),
                    getString(R.string.are_you_sure_logout),
                    getString(R.string.caps_cancel),
                    getString(R.string.ok), false)
            drawerLayout!!.closeDrawer(GravityCompat.START)
        }
    }

    /*
        on New Intent
     */

    override fun onNewIntent(intent: Intent) {
        Log.e("onNewIntent", "intent")
        // Repeats the notification handling from onCreate for intents delivered to this running
        // instance.
        if (intent.getBooleanExtra("isNotificationReceived", false)) {
            val type = intent.getStringExtra("notification_type")
            val data = intent.getSerializableExtra("notification_data") as NotificationService.NotificationDataPojo?
            val title = intent.getStringExtra("notification_title")
            handlePushNotification(data, type, title)
        } else {
            val extras = intent.extras
            val dataString = extras?.getString("data")
            val type = extras?.getString("type")
            val title = extras?.getString("title")
            val dataObject = Gson().fromJson(dataString, NotificationService.NotificationDataPojo::class.java)
            handlePushNotification(dataObject, type, title)
        }

        // Tag intents from foreground dispatch arrive here. They are used only while the scan
        // sheet is showing and no scan is running; other intents carry no tag. The guard is set
        // before the call so a repeated tap is ignored.
        if (!isNfcScanningInProgress && nfcBottomSheetDialog != null && nfcBottomSheetDialog?.isShowing == true
                && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            // The hasExtra check above means the tag is present, so the !! cannot fail here.
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            isNfcScanningInProgress = true
            callNfcDetailsRequest(tag!!)
        }
    }

    private fun handlePushNotification(dataObject: NotificationService.NotificationDataPojo?, notificationType: String?, title: String?) {
        // Only "briefingFeedback" and "shareItems" are handled. A null type or any other type does
        // nothing.
        if (notificationType != null) {
            when (notificationType) {
                "briefingFeedback" -> {
                    briefingFeedbackNotification(notificationType, dataObject)
                }
                "shareItems" -> {
                    val mediaId = dataObject?.mediaId
                    // A shared-item notification without media ids is ignored.
                    if(dataObject != null && mediaId != null) {
                        shareItemsNotification(dataObject, mediaId)
                    }
                }
            }
        }
    }

    /**
     * First media id from the latest shareItems notification. onDialogEvent passes it to the
     * shared-item screen.
     */
    private var notificationSharedMediaId: String? = null

    private fun briefingFeedbackNotification(notificationType: String, dataObject: NotificationService.NotificationDataPojo?) {
        // Skipped while the activity is finishing. The check happens only before the delayed post.
        if (!this.isFinishing) {
            Log.d(TAG, "handlePushNotification " + notificationType)
            val feedbackFragment = FeedbackDetailsFragment(null, null)
            val bundle = Bundle()
            // Both values are added only when the briefing id is non-empty. The fragment then gets
            // an empty bundle if it is missing.
            if (dataObject != null && !dataObject.briefingId.isNullOrEmpty()) {
                if (dataObject.briefingId != null)
                    bundle.putString(getString(R.string.tag_item), dataObject.briefingId)
                if (dataObject.attendeeEmail != null)
                    bundle.putString(getString(R.string.tag_email_id), dataObject.attendeeEmail)
            }

            feedbackFragment.arguments = bundle
            // The feedback screen opens 2000 ms later through a Handler on the calling thread's
            // looper. The commit in openFragment tolerates an already saved state.
            Handler().postDelayed({
                openFragment(feedbackFragment,true) }, 2000)
        }
    }

    private fun shareItemsNotification(dataObject: NotificationService.NotificationDataPojo?, mediaId: List<String>) {

        // The short-circuit checks that the media list is non-empty before mediaId[0] is read. A
        // blank first id leaves the previously stored value in place.
        if(dataObject != null && dataObject.mediaId != null && !dataObject.mediaId.isNullOrEmpty() && !mediaId[0].isNullOrEmpty()) {
            notificationSharedMediaId = mediaId[0]
        }

        if(dataObject != null && dataObject.briefingId != null && !dataObject.briefingId.isNullOrEmpty()) {
            notificationSharedBriefingId = dataObject.briefingId
        }
        EventBus.getDefault().post(NfcEvent(false))
        if (!this.isFinishing) {
            // The answer returns as NOTIFICATION_BRIEFCASE_ITEM, and BUTTON_NEGATIVE opens the
            // shared item using the ids stored above.
            MiscUtils.showDialog(this, Constants.NOTIFICATION_BRIEFCASE_ITEM,
                    getString(R.string.shared_content_title),
                    dataObject?.notificationTitle,
                    getString(R.string.save_for_later),
                    getString(R.string.view_now), false)
        }
    }

    //Here getting mac address
    @Subscribe
    fun getMacID(string: String): String {
        var macAddress = ""
        // Splits an even-length string into two-character groups joined by colons; for example,
        // "04A1B2" becomes "04:A1:B2". A string of odd length yields an empty string, and so does
        // an empty string.
        if (string.length % 2 == 0) {
            var tempString = string
            var userMACCounter = 0
            while (tempString.isNotEmpty()) {
                if (userMACCounter > 0) {
                    macAddress += ":"
                }
                macAddress += tempString.substring(0, 2)
                tempString = tempString.substring(2)
                userMACCounter++
            }
        }
        return macAddress
    }


    /**
     * Writes each byte as two uppercase hex digits. The %X conversion treats a negative Byte as
     * unsigned, so 0xA1 gives "A1". For example, bytes 0x04, 0xA1 give "04A1".
     */
    fun bytesToHexString(bytes: ByteArray): String {
        var hexString = ""
        for (b in bytes) {
            val byteHex = String.format("%02X", b)
            hexString += byteHex
        }
        return hexString
    }


    /*
     Nfc Details Request Api call
     */

    private fun callNfcDetailsRequest(tag: Tag) {

        // Registers the listener that nfcResponse and the lock-code error path below iterate over.
        NFCUtils.listenersList.add(nfcListener)

        val tagId = tag.id
        // The tag's hardware id becomes a colon-separated hex string that is sent as the MAC id of
        // the scan request.
        val macID = getMacID(bytesToHexString(tagId))

        try {

            // Get an instance of Ndef for the tag.
            val ndef = Ndef.get(tag)
            var lockCode = ""

            try {

                // Reads the first record of the tag's NDEF message as UTF-8 text and keeps the
                // part after the first "="; for example, "id=1234" gives "1234". A tag without
                // NDEF support, a missing record, or text without "=" throws here, and the
                // exception leaves lockCode empty.
                ndef.connect()
                val ID_NUMBER_INDEX = 1

                val ndefMessage = ndef.ndefMessage
                val record = ndefMessage.records[0]
                val payload = record.payload
                val result = String(payload, Charsets.UTF_8)
                lockCode = result.split("=")[ID_NUMBER_INDEX]

                ndef.close()
            } catch (e: Exception) {
                e.printStackTrace()
                isNfcScanningInProgress = false
            }
            // A blank lock code sends every registered listener the "tap properly" error, which
            // shows the dialog and reopens scanning after the delay.
            if (TextUtils.isEmpty(lockCode.trim())) {
                for (nfcListener in NFCUtils.listenersList) {
                    nfcListener.errorInSensorDetection(getString(R.string.tap_nfc_properly), Constants.NFC_TAP_PROPERLY)
                }
            } else {
                // The device's ANDROID_ID is sent along with the lock code and the MAC id.
                val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                val nfcScanReq = NfcScanReq(lockCode.trim(), macID, androidId)

                // The gateway base URL comes from the app.nfcGatewayUrl system property, with a
                // built-in default when that property is unset.
                var nfcGatewayUrl = System.getProperty("app.nfcGatewayUrl", "https://iot-gateway.example/apigateway-iot/")
                if (!TextUtils.isEmpty("PROD")) {
                    if ("PROD".equals("dev", ignoreCase = true)) {
                        nfcGatewayUrl = "https://iot-gateway-dev.example"
                    } else if ("PROD".equals("qa", ignoreCase = true)) {
                        nfcGatewayUrl = "https://iot-gateway-qa.example"
                    }
                }
                // Asynchronous request. Its outcome arrives through responsePublisher, which was
                // registered on the api manager in onCreate.
                apiManager?.createNFCEvent(nfcScanReq,nfcGatewayUrl,"NFC_API_USERNAME_PLACEHOLDER", "NFC_API_PASSWORD_PLACEHOLDER", "")
            }
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "Error--> ${e.printStackTrace()}")
        }

    }

    private fun enableNfcScanning() {
        // Clears the scan guard 3000 ms later rather than at once, so taps during that window are
        // ignored by onNewIntent.
        val handler = Handler()
        val r = Runnable {
            isNfcScanningInProgress = false
        }
        handler.postDelayed(r, 3000)
    }

    private fun nfcResponse(responseBean: BaseResponse) {
        // The first pass that finds a URL calls callVbcNfcApi and returns, so at most one clip
        // request is made per response.
        for (nfcListener in NFCUtils.listenersList) {
            val actionResponseMap = responseBean.actionResponseMap
            if (actionResponseMap != null) {
                try {
                    var url = actionResponseMap.getJSONObject("OpenUrlAction").getJSONObject("response").getString("url")

                    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
                    callVbcNfcApi(url)
                    return
                } catch (e: ActivityNotFoundException) {
                    Log.e(LOG_TAG, "${e.printStackTrace()} \n\n ${e.message}")
                    enableNfcScanning()
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "${e.printStackTrace()} \n\n ${e.message}")
                    Log.e(LOG_TAG, "{\"message\":\"" + responseBean.message + "\", \"actionResponseMap\":" + actionResponseMap.toString() + "}")
                    enableNfcScanning()
                }
            } else {
                // Without an action map, the server message is shown as a toast and scanning
                // reopens after the delay.
                Toast.makeText(applicationContext, responseBean.message, Toast.LENGTH_LONG).show()
                Log.e("NFCFragment", responseBean.message)
                enableNfcScanning()
            }
        }
    }

    private fun callVbcNfcApi(url: String) {

        // The clip request needs the current briefing's id, so it depends on briefingObject having
        // been set.
        RetrofitController.getInstance()?.briefingApi?.getVbcNfcApi(url, briefingObject?.briefingId!!)?.enqueue(
                object : Callback<BriefcaseModel> {
                    override fun onFailure(call: Call<BriefcaseModel>, t: Throwable) {
                        // A network failure shows the failed-scan dialog and reopens scanning
                        // after the delay.
                        MiscUtils.showDialog(
                                this@MainActivity, Constants.NFC_TAP_PROPERLY,
                                getString(R.string.oops),
                                getString(R.string.failed_to_scan_nfc), getString(R.string.ok), null, false
                        )
                        enableNfcScanning()
                    }


                    override fun onResponse(call: Call<BriefcaseModel>, response: Response<BriefcaseModel>) {
                        if(!response.isSuccessful)
                        {
                            // A 401 shows the passcode-expired dialog and stops here without
                            // parsing a body.
                            if (response.code() == Constants.ERROR_CODE_UNAUTHORISED)
                            {
                                Log.e(LOG_TAG, "401 error: Unauthorised to use the app")
                                MiscUtils.showDialog(this@MainActivity, Constants.PASSCODE_EXPIRED, getString(R.string.passcode_expired), getString(R.string.passcode_generate_new), getString(R.string.caps_cancel), getString(R.string.okay), false)
                                return
                            } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN)
                            {
                                Log.e(LOG_TAG, "400 error: unable to use the app")
                                forceLogout()
                                enableNfcScanning()
                                return
                            }
                        }
                        // For other unsuccessful codes Retrofit gives a null body, so these
                        // responses reach the null check below and reopen scanning.
                        val model = response.body()
                        val mediaData = model?.data

                        if (mediaData == null) {
                            enableNfcScanning()
                            return
                        }
                        val mediaContent = mediaData.mediaContent!!
                        // On success the sheet is closed and the clipped dialog is shown. The scan
                        // guard stays set until onDialogEvent handles the answer.
                        if (mediaContent.isNotEmpty() && mediaContent[0] != null) {
                            nfcMediaContent = mediaContent[0]
                            showHideNfcDialog(false)
                            EventBus.getDefault().post(NfcEvent(false))
                            MiscUtils.showDialog(this@MainActivity, Constants.NFC_ITEM_CLIPPED,
                                    getString(R.string.clipped),
                                    getString(R.string.you_have_successfully_clipped_one_item),
                                    getString(R.string.save_for_later),
                                    getString(R.string.view_now), false)
                        } else enableNfcScanning()
                    }
                }
        )
    }

    /*
        Dialog Interface
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        // Handles only the dialog ids listed here. Answers from other dialogs, such as the NFC
        // failure dialogs, are ignored.
        when (dialogEvents.dialogId) {
            // rooted device
            Constants.ROOTED_DEVICE -> {
                if (dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE) {
                    finish()
                }
            }
            // logout
            Constants.LOGOUT_CONFIRM -> {
                if (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE) {
                    forceLogout()
                }
            }
            // item clipped by NFC scan
            Constants.NFC_ITEM_CLIPPED -> {
                // Either button ends the scan. Only BUTTON_NEGATIVE also opens the preview of the
                // clipped item.
                if (dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE) {
                    isNfcScanningInProgress = false
                } else if (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE) {
                    isNfcScanningInProgress = false
                    if (nfcMediaContent != null)
                        openFragment(PreviewShareItemFragment(nfcMediaContent!!), true)
                }
            }
            // shared item notification
            Constants.NOTIFICATION_BRIEFCASE_ITEM -> {
                // Opens the shared item with whichever briefing id and media id the last
                // shareItems notification stored.
                if (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE) {
                    val viewSharedItemFragment = ViewSharedItemFragment()
                    val data = Bundle()
                    if (notificationSharedBriefingId != null) data.putString(getString(R.string.tag_item),
                            notificationSharedBriefingId
                    )
                    if (notificationSharedMediaId != null) data.putString(getString(R.string.tag_media_id),
                            notificationSharedMediaId)
                    viewSharedItemFragment.arguments = data
                    openFragment(viewSharedItemFragment, true)
                }
            }
        }
    }

    /*
        Privacy_Module
     */

    @Throws(NoSuchAlgorithmException::class)
    private fun callPrivacyModule() {
        val privacyHelper = PrivacyHelper(this)
        // Comparing with true makes a null result count as consent not required.
        if (AWPrivacyController.getConsentRequired(privacyHelper.getPrivacyConfig()) == true) {
            Log.d(LOG_TAG, "In callPrivacyModule() --> Consent Required")
            AWPrivacyController.startPrivacyFlow(
                    this,
                    privacyHelper.getPrivacyConfig(),
                    object : AWPrivacyCallback() {
                        override fun onComplete(privacyResult: AWPrivacyResult) {
                            Log.d(LOG_TAG, "Privacy Module : In onComplete()")
                            Log.d(LOG_TAG, "Privacy Module   --" + this@MainActivity.getActiveFragment())
                            if (privacyResult.privacyUserOptInStatus == AWPrivacyUserOptInStatus.ENABLE_ANALYTICS) {
                                Log.d(LOG_TAG, "Privacy Module : ENABLE_ANALYTICS")
                            } else {
                                Log.d(LOG_TAG, "Privacy Module : DISABLE_ANALYTICS")
                            }
                            // startFragment runs whatever the user chose; the opt-in status is
                            // only logged.
                            startFragment()

                        }
                    })

        } else {
            Log.d(LOG_TAG, "In callPrivacyModule() --> Consent Not Required")
            startFragment()
        }
    }

    /*
        Register Event Bus
     */
    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so the @Subscribe methods receive events only
        // while the activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        VmwareBriefingApp.setAppOpen(true)
        // Null filters and tech lists route every discovered tag to this activity while it is in
        // the foreground. The tags arrive through mPendingIntent in onNewIntent.
        if (nfcAdapter != null) nfcAdapter?.enableForegroundDispatch(this, mPendingIntent, null, null)
        // Runs an agenda refresh on every resume, in addition to the timer. isAgendaCallInProgress
        // prevents overlapping requests.
        callAgendaApi()
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must be disabled before the activity leaves the foreground, so it is
        // done here, paired with onResume.
        if (nfcAdapter != null) nfcAdapter?.disableForegroundDispatch(this)
        VmwareBriefingApp.setAppOpen(false)
    }

    /*
        Unregister Event Bus
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    fun showHideNfcDialog(show: Boolean) {
        if (!show) {
            // A false argument closes a sheet that is showing and returns.
            if (nfcBottomSheetDialog != null && nfcBottomSheetDialog?.isShowing == true) {
                nfcBottomSheetDialog?.dismiss()
                return
            }
        }

        // Without an adapter or with NFC switched off, the user only gets a toast and no sheet
        // opens.
        if (nfcAdapter == null) {
            Toast.makeText(applicationContext, getString(R.string.your_device_does_not_support_nfc), Toast.LENGTH_SHORT).show()
            return
        }

        if (!(nfcAdapter?.isEnabled as Boolean)) {
            Toast.makeText(applicationContext, getString(R.string.please_activate_nfc_on_your_device), Toast.LENGTH_LONG).show()
            return
        }

        Crittercism.beginUserFlow("NFC Scan Popup Visit")

        @SuppressLint("InflateParams") val sheetView = layoutInflater.inflate(R.layout.dialog_ready_to_scan, null)
        // Each call builds a new sheet. Its visibility is what onNewIntent and responsePublisher
        // check before they act on a tag or a response.
        nfcBottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        nfcBottomSheetDialog?.window?.setDimAmount(0.6f)
        nfcBottomSheetDialog?.setContentView(sheetView)
        nfcBottomSheetDialog?.show()

        val tvCancel = nfcBottomSheetDialog?.findViewById<TextView>(R.id.tv_nfc_scan_cancel)
        // Cancel only dismisses the sheet. Responses that arrive after that clear the scan guard
        // in responsePublisher.
        tvCancel?.setOnClickListener {
            nfcBottomSheetDialog!!.dismiss()
        }

        Crittercism.endUserFlow("NFC Scan Popup Visit")

    }

    /**
     * Sorts the list in place by scheduledEndDate plus endTime, oldest end first. It also replaces
     * briefingData with the briefings grouped as live, then completed, then upcoming. Briefings
     * without an end date or end time sort last. Returns the index in briefingData of the live briefing,
     * else of the first upcoming one, else 0.
     */
    fun sortBriefings(briefingDataList: List<BriefingData>?): Int {
        // -1 until a live or upcoming briefing is found.
        var selectedBriefingPosition = -1
        // Returns 0 and keeps the previous briefingData when the list is null or empty.
        if(briefingDataList.isNullOrEmpty()) {
            return 0
        }
        // sort briefings by end date and time
        Collections.sort(briefingDataList, object : Comparator<BriefingData> {

            override fun compare(o1: BriefingData, o2: BriefingData): Int {

                // A briefing without an end date or end time sorts after every briefing that has both.
                return if (o2.scheduledEndDate == null || o2.endTime == null || o1.scheduledEndDate == null || o1.endTime == null)
                    (o1.scheduledEndDate == null || o1.endTime == null).compareTo(o2.scheduledEndDate == null || o2.endTime == null) else {
                    // Each end instant is parsed from the end date, a space and the end time in
                    // the "yyyy-MM-dd HH:mm:ss" pattern.
                    val date1 = MiscUtils.getFormattedDateTimeObject(o1.scheduledEndDate!! + " " + o1.endTime!!, "yyyy-MM-dd HH:mm:ss")
                    val date2 = MiscUtils.getFormattedDateTimeObject(o2.scheduledEndDate!! + " " + o2.endTime!!, "yyyy-MM-dd HH:mm:ss")
                    date1!!.compareTo(date2!!)
                }
            }
        })

        briefingData = ArrayList()

        val currentDate = Date()
        // live briefings
        for (i in briefingDataList.indices) {
            val endDate = MiscUtils.getFormattedDateTimeObject(briefingDataList[i].scheduledEndDate + " " + briefingDataList[i].endTime, "yyyy-MM-dd HH:mm:ss")
            val startDate = MiscUtils.getFormattedDateTimeObject(briefingDataList[i].scheduledDate + " " + briefingDataList[i].startTime, "yyyy-MM-dd HH:mm:ss")
            // Live means strictly after the start and before the end. If several briefings are
            // live, the position of the last one added wins.
            if (currentDate.before(endDate) && currentDate.after(startDate)) {
                selectedBriefingPosition = briefingData!!.size
                briefingData?.add(briefingDataList[i])
            }
        }

        // completed briefings
        for (i in briefingDataList.indices) {
            // Completed means the current time is after the end. These follow the live group in
            // the sorted end order.
            if (currentDate.after(MiscUtils.getFormattedDateTimeObject(briefingDataList[i].scheduledEndDate + " " + briefingDataList[i].endTime, "yyyy-MM-dd HH:mm:ss"))) {
                briefingData?.add(briefingDataList[i])
            }
        }
        // upcoming briefings
        for (i in briefingDataList.indices) {
            // Upcoming means the current time is before the start. The first upcoming briefing is
            // selected only when none is live. Example: with the sorted list [ended A, upcoming
            // C], briefingData becomes [A, C] and the result is 1.
            if (currentDate.before(MiscUtils.getFormattedDateTimeObject(briefingDataList[i].scheduledDate + " " + briefingDataList[i].startTime, "yyyy-MM-dd HH:mm:ss"))) {
                briefingData?.add(briefingDataList[i])
                if (selectedBriefingPosition == -1) selectedBriefingPosition = briefingData!!.size - 1
            }
        }

        // position of selected briefing in briefingData
        return maxOf(selectedBriefingPosition, 0)
    }

    companion object {
        /**
         * Log tag used by the agenda refresh logging in this class.
         */
        private val TAG: String = MainActivity::class.java.simpleName
    }
}
