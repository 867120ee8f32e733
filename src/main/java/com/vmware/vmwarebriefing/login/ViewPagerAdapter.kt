/*
 * Supplies the four fixed pages of a walkthrough pager, each built from one shared item layout and
 * then styled by its position. instantiateItem inflates the layout, wires the next and skip
 * buttons to the listener the caller passes in, picks the background, icon, highlighted progress
 * dot and texts for that position, and adds the page to the container. destroyItem removes the
 * page again. The next button carries its page position as a view tag, so one shared listener can
 * tell which page sent the click.
 */
package com.vmware.vmwarebriefing.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity

class ViewPagerAdapter(private val mainActivity: MainActivity, _onClickListener: View.OnClickListener) : PagerAdapter() {

    /**
     * The same listener instance is set on the next and skip buttons of every page, so one handler
     * receives all page clicks.
     */
    private var onClickListener: View.OnClickListener = _onClickListener

    override fun getCount(): Int {
        // Fixed page count: positions 0 to 3 are the only ones the when block below styles, so
        // raising this without adding a branch gives pages with the layout's default look.
        return 4
    }


    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mainActivity)
        // attachToRoot is false because the page is added to the container explicitly at the end,
        // after it has been styled.
        val layout = inflater.inflate(R.layout.item_walkthrough, collection, false) as ViewGroup
        val topIcon = layout.findViewById<View>(R.id.iv_top) as ImageView
        // A string resource id serves as the tag key; for example, the third page tags its next
        // button with 2, and the click handler reads that back.
        layout.findViewById<TextView>(R.id.btn_next).setTag(R.string.tag_position, position)
        layout.findViewById<TextView>(R.id.btn_next).setOnClickListener(onClickListener)
        layout.findViewById<TextView>(R.id.btn_skip).setOnClickListener(onClickListener)

        when (position) {
            0 -> {
                layout.findViewById<ImageView>(R.id.iv_bg).setBackgroundResource(R.drawable.bg_wt_1)
                topIcon.setImageResource(R.drawable.ic_wt_1)
                // Only the dot matching the page is filled, and the other dots keep the layout's
                // default background.
                layout.findViewById<ImageView>(R.id.iv_circle_1).setBackgroundResource(R.drawable.ic_oval_filled)
                layout.findViewById<TextView>(R.id.tv_title).text = mainActivity.getString(R.string.know_your_day)
                layout.findViewById<TextView>(R.id.tv_subtitle).text = mainActivity.getString(R.string.upfront_access)
            }

            1 -> {
                layout.findViewById<ImageView>(R.id.iv_bg).setBackgroundResource(R.drawable.bg_wt_2)
                topIcon.setImageResource(R.drawable.ic_wt_2)
                layout.findViewById<ImageView>(R.id.iv_circle_2).setBackgroundResource(R.drawable.ic_oval_filled)
                layout.findViewById<TextView>(R.id.tv_title).text = mainActivity.getString(R.string.contact_briefing_team)
                layout.findViewById<TextView>(R.id.tv_subtitle).text = mainActivity.getString(R.string.get_in_touch)

            }
            2 -> {
                layout.findViewById<ImageView>(R.id.iv_bg).setBackgroundResource(R.drawable.bg_wt_3)
                topIcon.setImageResource(R.drawable.ic_wt_3)
                layout.findViewById<ImageView>(R.id.iv_circle_3).setBackgroundResource(R.drawable.ic_oval_filled)
                layout.findViewById<TextView>(R.id.tv_title).text = mainActivity.getString(R.string.tap_to_clip)
                layout.findViewById<TextView>(R.id.tv_subtitle).text = mainActivity.getString(R.string.tap_to_nfc)

            }
            // Only the last page changes the next button's text and hides skip; the other pages
            // keep the layout's defaults for both buttons.
            3 -> {
                layout.findViewById<ImageView>(R.id.iv_bg).setBackgroundResource(R.drawable.bg_wt_4)
                topIcon.setImageResource(R.drawable.ic_wt_4)
                layout.findViewById<ImageView>(R.id.iv_circle_4).setBackgroundResource(R.drawable.ic_oval_filled)
                layout.findViewById<TextView>(R.id.tv_title).text = mainActivity.getString(R.string.contextual_notifications)
                layout.findViewById<TextView>(R.id.tv_subtitle).text = mainActivity.getString(R.string.notification_alerts)
                layout.findViewById<TextView>(R.id.btn_next).text = mainActivity.getString(R.string.get_started)
                layout.findViewById<TextView>(R.id.btn_skip).visibility = View.GONE

            }
        }
        collection.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough to match them.
        return view === `object`
    }
}
