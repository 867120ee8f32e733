/*
 * Builds the agenda screen: a toolbar with a drawer button, a header describing the current
 * briefing, and a ViewPager whose two tabs host LineupFragment and AttendeesFragment. onAttach
 * must run first, because it stores the MainActivity that the toolbar, header, drawer and tab-font
 * code all read. onViewCreated fills the toolbar and header from the activity's briefing, then
 * links the tab strip to the pager. A tab listener switches each tab title between a medium and an
 * extralight font as selection moves. onRefreshAgenda lets the host ask the Lineup tab to scroll
 * after an automatic refresh.
 */
package com.vmware.vmwarebriefing.agenda

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.crittercism.app.Crittercism
import com.google.android.material.tabs.TabLayout
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.text.SimpleDateFormat
import java.util.Locale

class AgendaFragment : Fragment() {


    init {
        // A retained instance survives configuration changes, so its fields outlive the old
        // activity; onAttach replaces mainActivity on each attach.
        setRetainInstance(true)
    }

    private var mainActivity: MainActivity? = null
    private val LINEUP = "Lineup"
    private val ATTENDEES = "Attendees"

    private lateinit var viewPager: ViewPager
    lateinit var tabPagerAdapter: TabPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This flow is opened in onCreate and closed in onCreateView, so it covers the time
        // between creating the fragment and building its view.
        Crittercism.beginUserFlow("Agenda Screen Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Cloning the inflater with AppTheme inflates this layout under that theme, whatever theme
        // the host context carries.
        val inflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.AppTheme))
        Crittercism.endUserFlow("Agenda Screen Visit")

        return inflater.inflate(R.layout.fragment_agenda, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        mainActivity?.setDrawerEnabled(true)
        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        tabLayout.setupWithViewPager(viewPager)
        tabPagerAdapter = TabPagerAdapter(
            mainActivity,
            childFragmentManager,
            arrayListOf(getString(R.string.Lineup), getString(R.string.attendees)),
            arrayListOf(LineupFragment(), AttendeesFragment())
        )

        viewPager.adapter = tabPagerAdapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                (((tabLayout.getChildAt(0) as ViewGroup).getChildAt(tab.position)) as LinearLayout)
                    .getChildAt(1).let {
                        (it as TextView).setTypeface(
                            ResourcesCompat.getFont(
                                mainActivity!!,
                                R.font.metropolis_extralight
                            ), Typeface.NORMAL
                        )
                    }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {

                (((getView()!!.findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup)
                    .getChildAt(tab.position)) as LinearLayout).getChildAt(1).let {
                    (it as TextView).setTypeface(
                        ResourcesCompat.getFont(
                            mainActivity!!,
                            R.font.metropolis_medium
                        ), Typeface.NORMAL
                    )
                }
            }
        })
        tabPagerAdapter.notifyDataSetChanged()
    }

    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (view) {
                // The clicked view is compared by equality with the hamburger button, so only that
                // button opens the drawer.
                getView()!!.findViewById<ImageButton>(R.id.iv_toolbar_hamburger) -> mainActivity?.openDrawer()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        mainActivity?.updateBottomNavBar(1)
    }

    private fun setupToolbar() {

        getView()!!.findViewById<ImageButton>(R.id.iv_toolbar_hamburger)?.visibility = View.VISIBLE
        getView()!!.findViewById<ImageButton>(R.id.iv_toolbar_hamburger)?.setOnClickListener(onClickListener)
        mainActivity?.showBottomNavBar(View.VISIBLE)

        getView()!!.findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.caps_agenda)

        // Without briefing data the method returns after the toolbar is set, and the header views
        // keep their inflated text.
        if (mainActivity?.briefingData == null)
            return

        getView()!!.findViewById<TextView>(R.id.tv_agenda_sc_title)?.text = mainActivity?.briefingObject?.briefingTitle
        val calenderDateStr = mainActivity?.briefingObject?.scheduledDate
        // The scheduled date is parsed as yyyy-MM-dd and shown as day, short month name and year
        // in US form; if parsing gives null, the calendar view is left unchanged.
        val dateObj = MiscUtils.getFormattedDateTimeObject(calenderDateStr, "yyyy-MM-dd")
        dateObj?.let {
            getView()!!.findViewById<TextView>(R.id.tv_agenda_sc_calender)?.text =
                SimpleDateFormat("dd MMM yyyy", Locale.US).format(dateObj)
        }

        // Date and start time are joined with a space to match the yyyy-MM-dd HH:mm:ss pattern;
        // for a start time of 14:30:00 the view shows 02:30 PM.
        val timeStr = mainActivity?.briefingObject?.scheduledDate + " " +
                mainActivity?.briefingObject?.startTime
        val timeObj = MiscUtils.getFormattedDateTimeObject(timeStr, "yyyy-MM-dd HH:mm:ss")
        timeObj?.let {
            getView()!!.findViewById<TextView>(R.id.tv_agenda_sc_time)?.text =
                SimpleDateFormat("hh:mm a", Locale.US).format(timeObj)
        }

        getView()!!.findViewById<TextView>(R.id.tv_agenda_sc_location)?.text =
            mainActivity?.briefingObject?.briefingLocation
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a MainActivity.
        mainActivity = context as MainActivity
    }

    fun onRefreshAgenda(onRefresh: String, position: Int) {

        // Only the exact string "true" triggers a scroll. The isInitialized check avoids an
        // exception when this runs before onViewCreated; viewPager and tabPagerAdapter are both
        // set in onViewCreated, so the guard also covers the adapter. Index 0 is the Lineup tab
        // because of the order the fragments were passed in.
        if (onRefresh == "true" && this::viewPager.isInitialized) {
            val item = tabPagerAdapter.getItem(0)
            if (item is LineupFragment)
                item.smoothScrollToOnAutoRefresh()
        }
    }

}
