/*
 * Routes clicks from the dashboard's views to actions on the owning DashboardFragment and its main
 * activity: toggling the briefing list popup, opening the team, discovery center, news, agenda
 * details and user details screens, showing WiFi credentials or a notice, and showing the NFC
 * dialog. The FAB branch sets the fragment's fabNfcClicked flag and posts a FabNfcResetRunnable,
 * which reaches back through this listener's dashboardFragment to clear it. The WiFi branch only
 * starts a credential fetch while none are held, and checks the time window on a later click once
 * wifiDetails is set.
 */
package com.vmware.vmwarebriefing.dashboard

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.agenda.AgendaDetailsFragment
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.common.networks.model.agenda.Contact
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.commons.WebViewFragment
import com.vmware.vmwarebriefing.contactBriefingTeam.BriefingTeamFragment
import com.vmware.vmwarebriefing.discoveryCenter.DiscoveryCenterFragment
import com.vmware.vmwarebriefing.teamDetails.UserDetailsFragment
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.util.ArrayList
import java.util.Date

/**
 * Base on click listener for the dashboard fragment.
 */
internal class DashboardFragmentOnClickListener(
        internal val dashboardFragment: DashboardFragment
) : View.OnClickListener {

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    override fun onClick(view: View) {
        // This guard covers every view id below, so a tap during a request is dropped rather than
        // queued; when mainActivity is null the check is skipped and the branch still runs.
        dashboardFragment.mainActivity?.let {
            if (it.isApiInProgress) {
                return
            }
        }

        // Ids not listed here fall through with no effect.
        when (view.id) {
            // 1. When clicked on ALL button.
            R.id.tv_toolbar_title,
            R.id.iv_arrow,
            R.id.layout_briefing_list -> {
                // The three title-area ids share this action; the hamburger branch calls the same
                // method with true instead.
                dashboardFragment.showHideBriefingListPopup(false)
            }

            // 2. When clicked on Teams's button.
            R.id.contact_briefing_team -> {
                val briefingTeamFragment = BriefingTeamFragment()
                val arguments = Bundle()
                // Without a briefing id the team screen is not opened at all, since the fragment
                // receives the id under the "bfId" key.
                if (dashboardFragment.mainActivity?.briefingObject?.briefingId == null) {
                    return
                }
                arguments.putString("bfId", dashboardFragment.mainActivity?.briefingObject?.briefingId)
                //  Pass the associated arguments in to fragment, if any.
                briefingTeamFragment.arguments = arguments
                dashboardFragment.mainActivity!!.openFragment(briefingTeamFragment, true)
            }

            // 3. When clicked on WiFi button.
            R.id.connect_to_wifi -> {
                // When the current user is an internal attendee, show not available message, and return.
                if (SharedPrefsUtils.getInstance()?.isInternalAttendee!!) {
                    // Internal attendees get this notice and never reach the credential fetch or
                    // the time-window check below.
                    MiscUtils.showDialog(
                            dashboardFragment.mainActivity!!,
                            2,
                            dashboardFragment.getString(R.string.wifi_not_available),
                            dashboardFragment.getString(R.string.please_contact_admin),
                            dashboardFragment.getString(R.string.ok),
                            null,
                            false)
                    return
                }

                // While no credentials are held, this click only starts the fetch, and only if an
                // email id is stored; it returns straight after, so the time-window check runs on
                // a later click.
                if (dashboardFragment.wifiDetails == null) {
                    // Call the wifi API and display the users wifi details.
                    if (!SharedPrefsUtils.getInstance()?.userEmailId.isNullOrEmpty()) {
                        dashboardFragment.callApiToGetWifiCredentials(SharedPrefsUtils.getInstance()?.userEmailId)
                    }
                    return
                }

                // All four values are needed because the start and end instants are each built
                // from a separate date and time.
                if (dashboardFragment.mainActivity?.briefingObject?.scheduledDate.isNullOrBlank() ||
                        dashboardFragment.mainActivity?.briefingObject?.startTime.isNullOrBlank() ||
                        dashboardFragment.mainActivity?.briefingObject?.scheduledEndDate.isNullOrBlank() ||
                        dashboardFragment.mainActivity?.briefingObject?.endTime.isNullOrBlank()) {
                    // Briefing start or end date/time is missing, therefore cannot proceed.
                    MiscUtils.showDialog(
                            dashboardFragment.mainActivity!!,
                            2,
                            dashboardFragment.getString(R.string.connect_to_wifi),
                            dashboardFragment.getString(R.string.wifi_credentials_will_be_available_later),
                            dashboardFragment.getString(R.string.ok),
                            null,
                            false)
                    return
                }

                // Date and time are joined with one space so the string matches the "yyyy-MM-dd
                // HH:mm:ss" pattern; the end instant is built the same way from scheduledEndDate
                // and endTime.
                val startDate = MiscUtils.getFormattedDateTimeObject(
                        StringBuilder().append(dashboardFragment.mainActivity?.briefingObject?.scheduledDate)
                                .append(" ")
                                .append(dashboardFragment.mainActivity?.briefingObject?.startTime).toString(),
                        "yyyy-MM-dd HH:mm:ss")
                val endDate = MiscUtils.getFormattedDateTimeObject(
                        StringBuilder().append(dashboardFragment.mainActivity?.briefingObject?.scheduledEndDate)
                                .append(" ")
                                .append(dashboardFragment.mainActivity?.briefingObject?.endTime).toString(),
                        "yyyy-MM-dd HH:mm:ss")

                // Credentials are shown from three hours before the briefing until three hours after it.
                val scheduleStartDate = Date(startDate!!.time - 3 * 60 * 60 * 1000)
                // 3 * 60 * 60 * 1000 is 10,800,000 ms, so a briefing from 09:00:00 to 17:00:00
                // gives a window from 06:00:00 to 20:00:00.
                val scheduleEndDate = Date(endDate!!.time + 3 * 60 * 60 * 1000)

                // Both bounds are exclusive: a click exactly at either edge gets the "available
                // later" notice instead of the credentials. Each Date() reads the clock
                // separately.
                if (Date().compareTo(scheduleStartDate) > 0 && Date().compareTo(scheduleEndDate) < 0) {
                    dashboardFragment.showWiFiDialog()
                } else {
                    MiscUtils.showDialog(
                            dashboardFragment.mainActivity!!,
                            2,
                            dashboardFragment.getString(R.string.connect_to_wifi),
                            dashboardFragment.getString(R.string.wifi_credentials_will_be_available_later),
                            dashboardFragment.getString(R.string.ok),
                            null,
                            false)
                }
            }

            // 4. When clicked on FAB.
            R.id.fab_nfc -> {
                // The flag blocks repeat taps until the runnable posted below clears it after 500
                // ms, so the NFC dialog is not requested twice in quick succession.
                if (!dashboardFragment.fabNfcClicked) {
                    dashboardFragment.fabNfcClicked = true
                    dashboardFragment.mainActivity?.showHideNfcDialog(true)
                    // Use a handler to wait for sometime before reactivating the FAB.
                    Handler().postDelayed(FabNfcResetRunnable(this), 500)
                }
            }

            // 5. When clicked on hamburger menu.
            R.id.iv_toolbar_hamburger -> {
                // Opening the drawer also calls the popup method with true, unlike the title-area
                // branch, which passes false.
                dashboardFragment.mainActivity?.openDrawer()
                dashboardFragment.showHideBriefingListPopup(true)
            }

            // 6. When clicked on discovery center's text view.
            R.id.navigate_to_discovery_center -> {
                // Nothing opens until the config details have loaded; briefingCenterId is passed
                // along with them.
                if (dashboardFragment.configDetails?.data != null) {
                    dashboardFragment.mainActivity?.openFragment(
                            DiscoveryCenterFragment(
                                    dashboardFragment.configDetails?.data!!,
                                    dashboardFragment.briefingCenterId!!
                            ), true)
                }
            }

            // 7. When clicked on latest news.
            R.id.vmware_news -> {
                // The news screen opens in a web view only when the config holds a non-blank link.
                if (dashboardFragment.configDetails?.data != null &&
                        !dashboardFragment.configDetails?.data?.newsLink.isNullOrBlank()) {
                    dashboardFragment.mainActivity?.openFragment(
                            WebViewFragment(dashboardFragment.configDetails?.data?.newsLink,
                                    dashboardFragment.getString(R.string.news),
                                    R.drawable.bg_feedback_given_card),
                            true)
                }
            }

            // 8. When clicked on an agenda item.
            R.id.rl_item_upcoming_agenda -> {
                // The agenda item travels in the view's tag under R.string.tag_item; a tag of any
                // other type leaves the click with no effect.
                if (view.getTag(R.string.tag_item) is AgendaItem) {
                    val agendaItem = view.getTag(R.string.tag_item) as AgendaItem
                    dashboardFragment.mainActivity?.openFragment(AgendaDetailsFragment(agendaItem), true)
                }
            }

            // 9. When clicked on profile image or contact layout.
            R.id.tv_agenda_attendee_1, R.id.tv_agenda_attendee_2 -> {
                // The same tag key holds either a list of presenters or a single Contact. Both
                // cases are converted to VdcContact and handed to UserDetailsFragment as a list,
                // the single contact as a one-item list.
                if (view.getTag(R.string.tag_item) is List<*>) {
                    val presenterContactsList = view.getTag(R.string.tag_item) as List<Contact>?
                    if (presenterContactsList != null) {
                        val briefingTeamObjList = ArrayList<VdcContact>()
                        for (contactObj in presenterContactsList) {
                            briefingTeamObjList.add(MiscUtils.convertToVdcContact(contactObj))
                        }
                        dashboardFragment.mainActivity?.openFragment(UserDetailsFragment(briefingTeamObjList, ""), true)
                    }
                } else if (view.getTag(R.string.tag_item) is Contact) {
                    val contact = view.getTag(R.string.tag_item) as Contact?
                    if (contact != null) {
                        val vdcContact = MiscUtils.convertToVdcContact(contact)

                        val briefingTeamObjList = ArrayList<VdcContact>()
                        briefingTeamObjList.add(vdcContact)
                        dashboardFragment.mainActivity?.openFragment(UserDetailsFragment(briefingTeamObjList, ""), true)
                    }
                }
            }
        }
    }
}
