/*
 * Serves a FragmentStatePagerAdapter from a title list and a fragment list given at construction,
 * matched by index.
 */
package com.vmware.vmwarebriefing.agenda

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.vmware.vmwarebriefing.activity.MainActivity

//Tab PagerAdapter pairing each tab title with its fragment
class TabPagerAdapter(
        mainActivity: MainActivity?, fm: FragmentManager,
        titleList: ArrayList<String>, fragmentList: ArrayList<Fragment>) :
        FragmentStatePagerAdapter(fm) {

    private var fragmentList: List<Fragment> = emptyList()
    private var titleList: List<String> = emptyList()

    init {
        this.titleList = titleList
        this.fragmentList = fragmentList
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    /**
     * The page count comes from fragmentList alone, so titleList needs at least as many entries or
     * getPageTitle throws for the extra pages.
     */
    override fun getCount(): Int {
        return fragmentList.size
    }
}
