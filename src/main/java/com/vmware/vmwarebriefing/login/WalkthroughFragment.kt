/*
 * Hosts the walkthrough pager and handles its button clicks. Next advances one page, while skip,
 * or next on the last page, opens the dashboard and records the walkthrough as seen in shared
 * preferences. The activity reference is captured in onAttach and must be set before onViewCreated
 * builds the adapter, which needs it.
 */
package com.vmware.vmwarebriefing.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.dashboard.DashboardFragment

class WalkthroughFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private var viewPager: ViewPager? = null

    init {
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_walkthrough, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.walk_pager).adapter = ViewPagerAdapter(mainActivity!!, onClickListener)
        viewPager = requireView().findViewById(R.id.walk_pager)
    }


    private val onClickListener = View.OnClickListener { v ->
        if (v == v.findViewById<TextView>(R.id.btn_next)) {
            val position = v.getTag(R.string.tag_position) as Int
            if (position == 3) {
                mainActivity?.openFragment(DashboardFragment(), true)
                SharedPrefsUtils.getInstance()?.setWalkThrough(true)
            } else {
                viewPager?.let {
                    // The tag holds the page that was clicked, so a tag of 1 moves the pager to
                    // the third page.
                    viewPager?.currentItem = v.getTag(R.string.tag_position) as Int + 1
                }
            }
        } else if (v == v.findViewById<TextView>(R.id.btn_skip)) {
            mainActivity?.openFragment(DashboardFragment(), true)
            SharedPrefsUtils.getInstance()?.setWalkThrough(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the hosting activity is not MainActivity.
        mainActivity = context as MainActivity

    }
}
