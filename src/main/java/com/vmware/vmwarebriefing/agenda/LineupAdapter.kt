/*
 * Binds agenda items into RecyclerView rows, each showing an optional day label, start time,
 * title, room, presenter links and a feedback control. For each row, onBindViewHolder parses the
 * item's date with its start and end times and compares them with the current time. That
 * comparison picks one of three states (in progress, upcoming, finished), which sets the icon,
 * title font, colour and pulse animation. Whether the feedback control appears depends on a flag
 * read once from the activity's briefing at construction, plus per-item flags and the start time.
 * Row, presenter and feedback clicks all go to the one listener passed in, which gets the
 * AgendaItem or contact from the tag_item tag.
 */
package com.vmware.vmwarebriefing.agenda

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LineupAdapter(
    agendaList: List<AgendaItem>,
    var mainActivity: MainActivity?,
    var onClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    var agendaList: List<AgendaItem>? = agendaList
    var inflater: LayoutInflater = LayoutInflater.from(mainActivity)
    /**
     * Stays false unless the activity's briefing has an id; then it copies the briefing's
     * feedbackEnabled, which may be null. setFeedbackButton treats only true as enabled.
     */
    private var feedbackEnabled: Boolean? = false

    init {
        if (mainActivity?.briefingObject?.briefingId != null) {
            feedbackEnabled = mainActivity?.briefingObject?.feedbackEnabled
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Row views are inflated from the parent's context; the inflater field is used only for
        // presenter views.
        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return agendaList?.size ?: 0
    }

    override fun onBindViewHolder(
        genericHolder: RecyclerView.ViewHolder,
        pos: Int
    ) {
        val holder = genericHolder as ItemViewHolder
        // With a null list the method returns early, leaving whatever a recycled holder last
        // showed.
        val item = agendaList?.get(pos) ?: return
        // The date and time are joined with a space to match "yyyy-MM-dd HH:mm:ss". The !! throws
        // if the helper returns null for text it cannot parse.
        val startDateTime: Date = MiscUtils.getFormattedDateTimeObject(
            item.agendaDate + " " + item.agendaStartTime,
            "yyyy-MM-dd HH:mm:ss"
        )!!
        val endDateTime: Date = MiscUtils.getFormattedDateTimeObject(
            item.agendaDate + " " + item.agendaEndTime,
            "yyyy-MM-dd HH:mm:ss"
        )!!

        // The day label appears only for items with a header. It shows the "today" string when the
        // header date equals MiscUtils.getDateWithoutTimeUsingFormat(), and otherwise a day and
        // short month in US locale.
        if (item.header != null) {
            holder.tvAgendaDay.visibility = View.VISIBLE
            val date = MiscUtils.getFormattedDateTimeObject(item.header, "yyyy-MM-dd")
            if (MiscUtils.getDateWithoutTimeUsingFormat().compareTo(date) == 0) {
                holder.tvAgendaDay.text = mainActivity?.getString(R.string.today_title)
            } else {
                val format = SimpleDateFormat("dd MMM", Locale.US)
                holder.tvAgendaDay.text = format.format(date)
            }
        } else {
            holder.tvAgendaDay.visibility = View.GONE
        }
        // Each Date() reads the clock separately. With a 10:00 start and 11:00 end, 10:30 is in
        // progress and 09:59 is upcoming. Exactly 10:00 is neither before nor after the start, so
        // it falls to the finished tick, as does any time from 11:00 on.
        if (Date().before(endDateTime) && Date().after(startDateTime)) {
            holder.ivLineupProgress.setImageResource(R.drawable.ic_lineup_inprogress)
            holder.tvLineupTitle.setTypeface(ResourcesCompat.getFont(mainActivity!!, R.font.metropolis_medium), Typeface.NORMAL)
            holder.tvLineupTitle.setTextColor(mainActivity!!.resources.getColor(R.color.color_0397f5))
            // Every branch sets the pulse explicitly because holders are recycled, and a reused
            // row would otherwise keep a previous row's animation.
            holder.setPulse(holder.ivPulse, true)
        } else if (Date().before(startDateTime)) {
            holder.ivLineupProgress.setImageResource(R.drawable.ic_lineup_upcoming)
            holder.tvLineupTitle.setTypeface(ResourcesCompat.getFont(mainActivity!!, R.font.metropolis_medium), Typeface.NORMAL)
            holder.tvLineupTitle.setTextColor(mainActivity!!.resources.getColor(R.color.color_262021))
            holder.setPulse(holder.ivPulse, false)
        } else {
            holder.ivLineupProgress.setImageResource(R.drawable.ic_agenda_tick)
            holder.tvLineupTitle.setTypeface(ResourcesCompat.getFont(mainActivity!!, R.font.metropolis_regular), Typeface.NORMAL)
            holder.tvLineupTitle.setTextColor(mainActivity!!.resources.getColor(R.color.color_648bb1))
            holder.setPulse(holder.ivPulse, false)
        }
        setFeedbackButton(item, holder, startDateTime)
        holder.tvLineupTitle.text = item.agendaTitle
        // This gives 12-hour time with AM/PM on a second line, so a 14:05 start shows "02:05"
        // above "PM".
        val simpleDateFormat = SimpleDateFormat("hh:mm\na", Locale.US)
        holder.tvLineupTime.text = simpleDateFormat.format(startDateTime)
        holder.tvLineupLocation.text = item.roomName
        // The shared click listener reads the AgendaItem back through this tag key.
        holder.itemAgendaLineup.setTag(R.string.tag_item, item)
        holder.itemAgendaLineup.setOnClickListener(onClickListener)
        if(!item.contacts.isNullOrEmpty()){
            holder.llPresenterList.visibility = View.VISIBLE
            // Old presenter views are removed first because the holder may have been bound to
            // another item. Contacts are then added in reverse list order, skipping any with a
            // null or empty displayName, each underlined across its whole name.
            holder.llPresenterList.removeAllViews()
            item.contacts?.asReversed()?.forEach {
                if (!it.displayName.isNullOrEmpty()) {
                    val view = inflater.inflate(R.layout.item_lineup_presenter, null)
                    val content = SpannableString(it.displayName)
                    content.setSpan(UnderlineSpan(), 0, it.displayName!!.length, 0)
                    holder.llPresenterList.addView(view)

                    view.findViewById<TextView>(R.id.tv_lineup_attendee).setTag(R.string.tag_item, it)
                    view.findViewById<TextView>(R.id.tv_lineup_attendee).setOnClickListener(onClickListener)
                    view.findViewById<TextView>(R.id.tv_lineup_attendee).text = content
                }
            }
        }
        else{
            // Views added for an earlier item stay in the layout here, just hidden.
            holder.llPresenterList.visibility = View.GONE;
        }


    }

    /**
     * Caches the row's child views and owns one pulse animator per row, so the animation follows
     * the holder when it is recycled.
     */
    class ItemViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_agenda_lineup, parent, false)) {
        var tvAgendaDay: TextView = itemView.findViewById(R.id.tv_agenda_day)
        var tvLineupTime: TextView = itemView.findViewById(R.id.tv_lineup_time)
        var ivLineupProgress: ImageView = itemView.findViewById(R.id.iv_lineup_progress)
        var tvLineupTitle: TextView = itemView.findViewById(R.id.tv_lineup_title)
        var tvLineupLocation: TextView = itemView.findViewById(R.id.tv_lineup_location)
        var tvLineupFeedback: TextView = itemView.findViewById(R.id.tv_lineup_feedback)
        var llPresenterList: LinearLayout = itemView.findViewById(R.id.ll_presenter_list)
        var itemAgendaLineup:RelativeLayout = itemView.findViewById(R.id.item_agenda_lineup)
        var ivPulse:ImageView = itemView.findViewById(R.id.iv_pulse)
        /**
         * Scales the pulse image to double size while fading it to transparent. The init block
         * makes this take 1500 ms and repeat indefinitely.
         */
        var scaleDown: ObjectAnimator? = ObjectAnimator.ofPropertyValuesHolder(
            ivPulse,
            PropertyValuesHolder.ofFloat("scaleX", 2.0f),
            PropertyValuesHolder.ofFloat("scaleY", 2.0f),
            PropertyValuesHolder.ofFloat("alpha", 0f)
        )
        init {
            scaleDown?.duration = 1500
            scaleDown?.repeatCount = ObjectAnimator.INFINITE
        }

        /**
         * The animator starts only if it is not already started or running, so rebinding an
         * in-progress row does not restart the pulse. Hiding ends a running animator.
         */
        fun setPulse(iv: ImageView, visible: Boolean) {
            if (visible){
                iv.visibility = View.VISIBLE
                if (!scaleDown!!.isStarted && !scaleDown!!.isRunning) {
                    scaleDown!!.start()
                }
            }
            else {
                iv.visibility = View.GONE
                iv.clearAnimation()
                if (scaleDown!!.isRunning) {
                    scaleDown!!.end()
                }
            }
        }
        
    }

    /**
     * The control is shown only when both the item's showFeedback and the adapter's
     * feedbackEnabled are true. Otherwise it is INVISIBLE, which keeps its space in the row.
     */
    private fun setFeedbackButton(
        agendaItem: AgendaItem?,
        holder: ItemViewHolder,
        startDateTime: Date?
    ) {

        if (agendaItem?.showFeedback == true && feedbackEnabled == true) {
            // Feedback already given: the view stays visible, without the share icon, and takes no
            // clicks.
            if (agendaItem?.feedbackGiven == true) {
                holder.tvLineupFeedback.setOnClickListener(null)
                holder.tvLineupFeedback.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                holder.tvLineupFeedback.visibility = View.VISIBLE
            } else {
                // Before the session starts, the control is hidden and takes no clicks. Once
                // started, it shows the share icon with empty text and passes the item to the
                // shared listener through its tag.
                if (Date().after(startDateTime)) {
                    holder.tvLineupFeedback.visibility = View.VISIBLE
                    holder.tvLineupFeedback.setCompoundDrawablesWithIntrinsicBounds(
                        mainActivity!!.resources.getDrawable(
                            R.drawable.ic_share_feedback,
                            null
                        ), null, null, null
                    )
                    holder.tvLineupFeedback.text = ""
                    holder.tvLineupFeedback.setTag(R.string.tag_item, agendaItem)
                    holder.tvLineupFeedback.setOnClickListener(onClickListener)
                } else {
                    holder.tvLineupFeedback.setOnClickListener(null)
                    holder.tvLineupFeedback.visibility = View.INVISIBLE
                }
            }
        } else {
            holder.tvLineupFeedback.visibility = View.INVISIBLE
        }
    }


    /**
     * Uses equals-based lookup, so this returns -1 when the item is absent and null when the list
     * itself is null.
     */
    fun getAdapterPosition(agendaItem: AgendaItem?): Int? {
        return agendaList?.indexOf(agendaItem)
    }
}
