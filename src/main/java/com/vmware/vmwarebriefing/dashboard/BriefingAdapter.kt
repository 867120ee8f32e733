/*
 * Binds each briefing record to a list row showing its title, date range, a selection tick and a
 * status badge. A row gets the tick when its id matches the briefing held by the main activity.
 * Tapping the row posts an event carrying the item on the default EventBus. The status compares
 * one stored moment against start and end date-times built from the item's date and time strings.
 */
package com.vmware.vmwarebriefing.dashboard

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.events.BriefingItemClickEvent
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Briefing Adapter
 */
class BriefingAdapter(private val briefingList: List<BriefingData>?, val mainActivity: MainActivity?, val onClickListener: View.OnClickListener) : BaseQuickAdapter<BriefingData, BaseViewHolder>(R.layout.item_briefing, briefingList) {

    /**
     * Captured once when the adapter is built, so every row's status reflects that moment; a list
     * left open past an end time keeps the older status until a new adapter is created.
     */
    private val currentDate = Date()

    @SuppressLint("ResourceAsColor", "SetTextI18n")
    override fun convert(baseViewHolder: BaseViewHolder, item: BriefingData) {
        val briefingTextView = baseViewHolder.getView<TextView>(R.id.tv_briefing_name)
        // Mark the briefing that is currently selected in the main activity with a tick
        if (mainActivity?.briefingObject?.briefingId != item.briefingId) {
            // Clears a tick that a recycled row view may still carry from a previously bound item.
            briefingTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            // The tick sits at the end side of the text, drawn at its intrinsic size.
            briefingTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, mainActivity!!.resources.getDrawable(R.drawable.ic_briefing_tick, null), null)
        }
        briefingTextView.text = item.briefingTitle!!

        // Only the date part is parsed here, so the range shows days and ignores times.
        val oldScheduledStartDate = MiscUtils.getFormattedDateTimeObject(item.scheduledDate!!, "yyyy-MM-dd")
        val oldScheduledEndDate = MiscUtils.getFormattedDateTimeObject(item.scheduledEndDate!!, "yyyy-MM-dd")
        // Each end is shown as a two-digit day and an English three-letter month, fixed by
        // Locale.US whatever the device language.
        baseViewHolder.setText(R.id.tv_briefing_date, SimpleDateFormat("dd MMM", Locale.US).format(oldScheduledStartDate) + " - " + SimpleDateFormat("dd MMM", Locale.US).format(oldScheduledEndDate))

        // Stores the briefing id on the row view so it can be read back from that view.
        baseViewHolder.setTag(R.id.main_briefing_item, item.briefingId!!)

        baseViewHolder.addOnClickListener(R.id.main_briefing_item)
        // Posting to the default EventBus lets subscribers elsewhere react to the tap without
        // holding a reference to this adapter.
        baseViewHolder.getView<LinearLayout>(R.id.main_briefing_item).setOnClickListener { EventBus.getDefault().post(BriefingItemClickEvent(item)) }
        // Status: completed after the end, ongoing between start and end, otherwise upcoming
        if (currentDate.after(MiscUtils.getFormattedDateTimeObject(item.scheduledEndDate + " " + item.endTime, "yyyy-MM-dd HH:mm:ss"))) {
            baseViewHolder.setBackgroundRes(R.id.tv_briefing_status, R.drawable.bg_briefing_progress)
            baseViewHolder.setTextColor(R.id.tv_briefing_status, mainActivity?.resources!!.getColor(R.color.color_0397f5))
            baseViewHolder.setText(R.id.tv_briefing_status, mainActivity?.getString(R.string.completed))
        } else if (currentDate.before(MiscUtils.getFormattedDateTimeObject(item.scheduledEndDate + " " + item.endTime, "yyyy-MM-dd HH:mm:ss")) && currentDate.after(MiscUtils.getFormattedDateTimeObject(item.scheduledDate + " " + item.startTime, "yyyy-MM-dd HH:mm:ss"))) {
            baseViewHolder.setBackgroundRes(R.id.tv_briefing_status, R.drawable.bg_briefing_ongoing)
            baseViewHolder.setTextColor(R.id.tv_briefing_status, mainActivity?.resources!!.getColor(android.R.color.white))
            baseViewHolder.setText(R.id.tv_briefing_status, mainActivity?.getString(R.string.ongoing))
        } else {
            // Reached before the start time and in any case the two checks above do not match.
            baseViewHolder.setBackgroundRes(R.id.tv_briefing_status, R.drawable.bg_briefing_progress)
            baseViewHolder.setTextColor(R.id.tv_briefing_status, mainActivity?.resources!!.getColor(R.color.color_0397f5))
            baseViewHolder.setText(R.id.tv_briefing_status, mainActivity?.getString(R.string.upcoming))
        }
    }
}
