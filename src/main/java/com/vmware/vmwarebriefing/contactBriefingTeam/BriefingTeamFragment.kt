/*
 * Shows the team for one briefing: it reads a briefing id from the arguments, fetches the contacts
 * through Retrofit unless a list is already held, and draws them in a list. The first "host"
 * contact fills the toolbar header, and presenters and accounts/interpreters are grouped under
 * header rows in a RecyclerView. Tapping the host or a row opens UserDetailsFragment with the full
 * contact list and the tapped name. Between onStart and onStop the fragment listens on EventBus,
 * so that answering the passcode-expired dialog logs the user out.
 */
package com.vmware.vmwarebriefing.contactBriefingTeam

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
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.BriefingTeamModel
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.teamDetails.UserDetailsFragment
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import kotlinx.android.synthetic.main.fragment_briefing_team.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BriefingTeamFragment : Fragment() {

    init {
        // A retained instance keeps its fields across configuration changes, so onViewCreated can
        // redraw from the stored lists instead of calling the API again.
        retainInstance = true
    }

    private var mainActivity: MainActivity? = null
    /**
     * The contact list exactly as the server returned it; it is also what the details screen
     * receives.
     */
    var responseContactList: ArrayList<VdcContact>? = null
    private var briefingId : String? = null
    /**
     * The grouped list with header rows, as given to the adapter.
     */
    private var filteredContactList: List<VdcContact>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Only the "bfId" argument is read; without arguments the id stays null and
            // onViewCreated stops early.
            briefingId = arguments?.getString("bfId").toString()
        }
        // The flow ends in onCreateView, so it measures only the time from creation to layout
        // inflation.
        Crittercism.beginUserFlow("Briefing Team Screen Visit")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow("Briefing Team Screen Visit")
        return inflater.inflate(R.layout.fragment_briefing_team, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no briefing id, the toolbar, navigation and list are left untouched.
        if (briefingId.isNullOrBlank()) return
        setupToolbar()
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        // An empty or missing list means nothing is retained yet, so it must be fetched; otherwise
        // the stored lists are redrawn.
        if(responseContactList.isNullOrEmpty()) {
            if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
                MiscUtils.showDialog(
                        mainActivity!!,
                        Constants.NO_NETWORK,
                        getString(R.string.no_network_connection_error_title),
                        getString(R.string.no_network_connection_error_message),
                        getString(R.string.ok),
                        null,false
                )
                // This hides only the loader; the list keeps its layout visibility.
                modifyVisibility(false)
            } else
                callApiForBriefingTeam()
        }else{
            modifyVisibility(true)
            setHeaderData(responseContactList!!)
            filteredContactList = sortListByType(filteredContactList!!)
            setRecyclerView(filteredContactList!!)
        }
    }

    private fun callApiForBriefingTeam() {
        val briefingTeamCall = RetrofitController.getInstance()?.briefingApi?.getBriefingTeam(briefingId!!)
        briefingTeamCall?.enqueue(object : Callback<BriefingTeamModel> {
            override fun onFailure(call: Call<BriefingTeamModel>, t: Throwable) {
                // The callback can arrive after the fragment is detached, when getString and the
                // views are unusable, so late results are dropped.
                if (!isAdded) return
                modifyVisibility(false)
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

            override fun onResponse(call: Call<BriefingTeamModel>, response: Response<BriefingTeamModel>) {
                if (!isAdded) return
                modifyVisibility(true)
                // A successful response does nothing in this branch and falls through to reading
                // the body below. Other error statuses are handed to onFailure, as a failed call.
                if(response.isSuccessful)

                else if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                                // A 401 shows the passcode-expired dialog, and the user's answer
                                // comes back through onDialogEvent.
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
                            }else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                                Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                                // A 400 or 403 logs out at once with no dialog.
                                mainActivity?.forceLogout()
                                return
                            } else return onFailure(call, HttpException(response))
                // A null or empty contact list leaves the list visible but empty and leaves the
                // header as laid out.
                response.body()?.data?.vdcContacts?.let{
                    if(it.isNotEmpty()){
                        responseContactList=it as ArrayList<VdcContact>
                        setHeaderData(responseContactList!!)
                        filteredContactList = sortListByType(responseContactList!!)
                        setRecyclerView(filteredContactList!!)
                    }
                }
            }
        })
    }

    // Groups presenters, then accounts and interpreters, each group under its own header item
    private fun sortListByType(contactList: List<VdcContact>): List<VdcContact>{
        // Trace for [host A, presenter B, accounts C, presenter D, interpreter E]: the result is
        // [PRESENTERS, B, D, ACCOUNTS, C, E]. Order is kept within each group, and a header is
        // added only for a group that has members. Hosts and any other types are left out.
        val sortedContactList = arrayListOf<VdcContact>()
        var presenterCheck = true
        for (item in contactList){
            if (item.type.equals("presenter", true)) {
                if (presenterCheck) {
                    sortedContactList.add(VdcContact(header = "PRESENTERS"))
                    presenterCheck = false
                }
                sortedContactList.add(item)
            }
        }
        var accountCheck = true
        for (item in contactList){
            if (item.type.equals("accounts", true) || item.type.equals("interpreter", true)){
                if (accountCheck) {
                    sortedContactList.add(VdcContact(header = "ACCOUNTS"))
                    accountCheck = false
                }
                sortedContactList.add(item)
            }
        }
        return sortedContactList
    }

    private fun setRecyclerView(contactList: List<VdcContact>) {
        // A new layout manager and adapter are made on each call, so redrawing replaces the whole
        // list.
        rv_briefing_team.layoutManager = LinearLayoutManager(mainActivity)
        // The shared click listener reads each row's R.string.tag_item tag as a VdcContact, so
        // item views must carry that tag.
        val adapter =  BriefingTeamAdapter(contactList, mainActivity, onClickListener)
        rv_briefing_team.adapter = adapter
    }

    private fun setHeaderData(contactList: List<VdcContact>?) {
        var hostItem: VdcContact? = null
        for (item in contactList!!) {
            // The first host found wins; later hosts are ignored.
            if (item.type.equals("host", true)){
                hostItem = item
                break
            }
        }

        if (hostItem==null){
            // With no host, the header is replaced by a plain toolbar background and a 56dp bar.
            layout_toolbar.setBackgroundResource(R.drawable.ic_briefing_team_toolbar)
            toolbar_briefing_team.layoutParams.height = MiscUtils.dpToPx(mainActivity,56f).toInt()
            return
        }

        // Tagging the host block the same way as list rows lets the shared listener open the
        // host's details.
        ll_hostcontent.setTag(R.string.tag_item, hostItem)
        ll_hostcontent.setOnClickListener(onClickListener)

        tv_briefing_header_host.visibility = View.VISIBLE
        vf_briefing_image.visibility = View.VISIBLE
        if (!hostItem.image.isNullOrBlank()) {
            MiscUtils.loadImage(mainActivity, iv_vf_briefing_image, hostItem.image.toString(), R.drawable.ic_default_user_image)
        } else {
            // Child 1 of the flipper shows initials; this branch requires displayName to be
            // non-null.
            vf_briefing_image.displayedChild = 1
            tv_vf_briefing_initials.text = MiscUtils.getInitials(hostItem.displayName!!)
        }

        tv_briefing_header_name.text = hostItem.displayName
        tv_briefing_header_desg.text = hostItem.title

    }

    /**
     * The loader is hidden in both cases; false never hides the list, it just leaves it as it was.
     */
    private fun modifyVisibility(isVisible: Boolean) {
        if (isVisible){
            rv_briefing_team.visibility = View.VISIBLE
        }
        briefing_pb_loader.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws unless the host activity is MainActivity, which every other method
        // relies on.
        mainActivity = context as MainActivity
    }

    private fun setupToolbar() {
        iv_toolbar_back.visibility = View.VISIBLE
        tv_toolbar_title.text = getString(R.string.briefing_team)
        iv_toolbar_hamburger.visibility = View.GONE
        iv_toolbar_back.setOnClickListener(onClickListener)
    }

    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()
            R.id.tv_briefing_item_name, R.id.ll_root_view_briefing_item, R.id.ll_hostcontent -> {
                val contact = v.getTag(R.string.tag_item) as VdcContact

                // A null name is turned into "" so that the details screen always gets a string;
                // any other value passes through unchanged.
                var selectedUser = contact.displayName
                when (selectedUser){
                    null -> selectedUser = ""
                    "" -> selectedUser = ""
                    else -> selectedUser
                }

                // The raw list is passed, not the grouped one, so header rows never reach the
                // details screen.
                val userDetailsFragment = UserDetailsFragment(responseContactList, selectedUser)
                mainActivity?.openFragment(userDetailsFragment, true)

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvents: DialogEvents) {
        // Both Cancel and Okay on the passcode-expired dialog lead to a logout; other dialogs and
        // buttons are ignored.
        if (dialogEvents.dialogId == Constants.PASSCODE_EXPIRED && (dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE || dialogEvents.btnId == DialogInterface.BUTTON_POSITIVE)) {
            mainActivity!!.forceLogout()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts only while the fragment is started, so dialog events posted while it
        // is stopped never reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
