/*
 * Binds a row of date chips from agenda items and tracks which one is highlighted. Only items with
 * a header show a chip, and each chip carries its position as a tag and forwards taps to the
 * listener passed in. selectedDatePos holds the highlighted index. While it is null, binding goes
 * through highlightDate, which claims position 0; after that, highlightDateSelected colours chips
 * against it, and setHighlightedPosition moves it and rebinds all rows.
 */
package com.vmware.vmwarebriefing.agenda

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LineupDateAdapter(
        agendaList: List<AgendaItem>, mainActivity: MainActivity?,
        onClickListener: View.OnClickListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mainActivity: MainActivity? = null
    var agendaList: List<AgendaItem>? = null
    var inflater: LayoutInflater = LayoutInflater.from(mainActivity)
    var onClickListener: View.OnClickListener = onClickListener
    /**
     * Index into agendaList of the highlighted chip; null until position 0 is bound through
     * highlightDate or setHighlightedPosition finds a match.
     */
    var selectedDatePos: Int? = null

    init {
        this.agendaList = agendaList
        this.mainActivity = mainActivity
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return if (agendaList.isNullOrEmpty()) 0 else agendaList!!.size
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, pos: Int) {
        val holder: ItemViewHolder = genericHolder as ItemViewHolder
        if (agendaList?.get(pos) == null) {
            return
        }
        val agendaItem: AgendaItem? = agendaList?.get(pos)
        // Items without a header collapse their chip with GONE, so only header entries take space
        // in the row.
        if (agendaItem?.header != null) {
            holder.tvAgendaDay.visibility = View.VISIBLE
            // The header must parse with the yyyy-MM-dd pattern; a null result fails the non-null
            // assertion and throws.
            val dateTime: Date = MiscUtils.getFormattedDateTimeObject(
                    agendaItem.header, "yyyy-MM-dd")!!
            // The position tag lets the shared click listener tell which chip was tapped.
            holder.tvAgendaDay.setTag(R.string.tag_position, pos)
            holder.tvAgendaDay.setOnClickListener(onClickListener)
            if (selectedDatePos != null) {
                highlightDateSelected(dateTime, holder, pos)
            } else {
                highlightDate(dateTime, holder, pos)
            }
        } else {
            holder.tvAgendaDay.visibility = View.GONE
        }
    }

    /**
     * Highlights the first date while no date has been selected yet
     */
    private fun highlightDate(dateTime: Date, holder: ItemViewHolder, pos: Int) {
        // A date equal to MiscUtils.dateWithoutTimeUsingFormat shows the today title; any other
        // date shows the day and abbreviated month in US English, e.g. 05 Mar.
        if (MiscUtils.dateWithoutTimeUsingFormat.compareTo(dateTime) == 0) {
            // the date is today date
            holder.tvAgendaDay.text = mainActivity?.getString(R.string.today_title)
        } else {
            val sdf = SimpleDateFormat("dd MMM", Locale.US)
            val formattedDate = sdf.format(dateTime)
            holder.tvAgendaDay.text = formattedDate
        }
        // Binding position 0 records it as selected, so from then on onBindViewHolder routes every
        // row to highlightDateSelected; if row 0 has no header, this branch is never reached for
        // it.
        if (pos == 0) {
            selectedDatePos = 0
            holder.tvAgendaDay.setTextColor(
                    ContextCompat.getColor(mainActivity!!, android.R.color.white)
            )
            holder.tvAgendaDay.background = ContextCompat.getDrawable(
                    mainActivity!!, R.drawable.bg_lineup_date_btn
            )
        } else {
            holder.tvAgendaDay.setTextColor(
                    ContextCompat.getColor(mainActivity!!, android.R.color.black)
            )
            holder.tvAgendaDay.background = ContextCompat.getDrawable(
                    mainActivity!!, R.drawable.selector_bg_lineup
            )

        }
    }

    /**
     * Highlights a specific date for which you have tapped on
     */
    private fun highlightDateSelected(dateTime: Date, holder: ItemViewHolder, pos: Int) {
        if (MiscUtils.dateWithoutTimeUsingFormat.compareTo(dateTime) == 0) {
            // the date is today date
            holder.tvAgendaDay.text = mainActivity?.getString(R.string.today_title)
        } else {
            val sdf = SimpleDateFormat("dd MMM", Locale.US)
            val formattedDate = sdf.format(dateTime)
            holder.tvAgendaDay.text = formattedDate
        }
        // Only the chip at selectedDatePos gets white text on bg_lineup_date_btn; every other chip
        // gets black text on the selector background.
        if (selectedDatePos == null || pos != selectedDatePos) {
            holder.tvAgendaDay.setTextColor(
                    ContextCompat.getColor(mainActivity!!, android.R.color.black)
            )
            holder.tvAgendaDay.background = ContextCompat.getDrawable(
                    mainActivity!!, R.drawable.selector_bg_lineup
            )

        } else {
            holder.tvAgendaDay.setTextColor(
                    ContextCompat.getColor(mainActivity!!, android.R.color.white)
            )
            holder.tvAgendaDay.background = ContextCompat.getDrawable(
                    mainActivity!!, R.drawable.bg_lineup_date_btn
            )
        }
    }

    /**
     * Takes an index into agendaList, reads that item's agendaDate and selects the item whose
     * header equals it; with several matches the last wins, and with none the old selection stays.
     * If index 5 has the agendaDate that item 3 carries as header, selectedDatePos becomes 3. An
     * index outside the list throws.
     */
    fun setHighlightedPosition(selectedDatePos: Int) {
        for (item in this.agendaList!!) {
            if (item.header.equals(this.agendaList!![selectedDatePos].agendaDate)) {
                this.selectedDatePos = this.agendaList!!.indexOf(item)
            }
        }
        // Every row is rebound because both the old and the new highlighted chip change colour.
        this.notifyDataSetChanged()
    }

    class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.item_agenda_lineup_date, parent, false)
            ) {
        var tvAgendaDay: TextView = itemView.findViewById(R.id.tv_agenda_dates)
    }

}
