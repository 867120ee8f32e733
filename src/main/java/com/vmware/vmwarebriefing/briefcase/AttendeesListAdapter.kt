/*
 * Shows a selectable list of external attendees in a RecyclerView, with an extra "Select All" row
 * at index 0 when there are two or more attendees. The adapter copies the given list into its own
 * display list and binds each row by flipping a ViewFlipper between the select-all view and the
 * attendee view. Binding stores the attendee and position as view tags. A row click reads those
 * tags, updates the selection list, rebinds every row, and reports the selection through
 * SharedContentInterface.
 */
package com.vmware.vmwarebriefing.briefcase

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.RecyclerView

import com.vmware.vmwarebriefing.Interface.SharedContentInterface
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee
import com.vmware.vmwarebriefing.utils.MiscUtils

class AttendeesListAdapter(
    private val attendeeList: ArrayList<ExternalAttendee>?,
    val context: Context?,
    val sharedContentInterface: SharedContentInterface
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Display list holding the input attendees plus, when present, the placeholder at index 0, so
     * row positions then run one ahead of attendeeList.
     */
    private var attendeeArrayList: ArrayList<ExternalAttendee>? = ArrayList()
    /**
     * Attendees the user has picked, compared by size with attendeeList to decide whether
     * everything is selected.
     */
    private var selectedAttendeesList: ArrayList<ExternalAttendee>? = ArrayList()
    private var mainActivity: Context? = null

    init {
        if (attendeeList != null) {
            attendeeArrayList?.addAll(attendeeList)
        }
        // A placeholder row at the top acts as "Select All" when there is more than one attendee
        if (attendeeArrayList?.size != 1 && attendeeArrayList?.size != 0) {
            // Example: three attendees give four rows, while one attendee gives one row and no
            // select-all.
            attendeeArrayList?.add(0, ExternalAttendee("Select All Item", null, null, null, null))
        }

        mainActivity = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(layoutInflater, parent)
    }

    override fun getItemCount(): Int {
        // Returns 0 for a null or empty display list, otherwise its size including any
        // placeholder.
        return if (attendeeArrayList != null && attendeeArrayList!!.isNotEmpty()) attendeeArrayList!!.size else 0
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ItemViewHolder
        val externalAttendee = attendeeArrayList?.get(position)
        // The placeholder is matched by both position and display name, so a lone real attendee at
        // position 0 binds as a normal row.
        if (position == 0 && externalAttendee?.displayName == "Select All Item") {
            holder.viewFlipper.displayedChild = 0
            // The count comes from attendeeList, so the placeholder is excluded, e.g. "Select
            // All\n3".
            holder.attendeeName.text = String.format("Select All\n%s", attendeeList?.size)
            if (selectedAttendeesList?.size == attendeeList?.size)
                holder.selectAllButton.visibility = View.VISIBLE
            else
                holder.selectAllButton.visibility = View.GONE
        } else {
            holder.attendeeInitials.text = externalAttendee?.displayName?.let { MiscUtils.getInitials(it) }
            holder.attendeeName.text = externalAttendee?.displayName
            holder.viewFlipper.displayedChild = 1
            // Uses contains, so whether a row shows as selected depends on how ExternalAttendee
            // defines equality.
            if (selectedAttendeesList!!.contains(externalAttendee))
                holder.attendeeSelectedButton.visibility = View.VISIBLE
            else
                holder.attendeeSelectedButton.visibility = View.GONE
        }

        // These tags carry the bound attendee and position into the click listener, which reads
        // them from the clicked view at click time.
        holder.itemView.setTag(R.id.attendee_initials, externalAttendee)
        holder.itemView.setTag(R.id.attendee_name, position)
        setListeners(holder)
    }

    private fun setListeners(holder: ItemViewHolder) {
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With a single attendee, position 0 is that attendee, and this branch still
                // toggles it between selected and unselected.
                if (view?.getTag(R.id.attendee_name) == 0) {
                    // If everything is selected, the tap clears the selection, otherwise it
                    // replaces it with the full list.
                    if (selectedAttendeesList?.size == attendeeList?.size)
                        selectedAttendeesList?.clear()
                    else {
                        selectedAttendeesList?.clear()
                        if (attendeeList != null) {
                            selectedAttendeesList?.addAll(attendeeList)
                        }
                    }
                } else {
                    // Any other row toggles that attendee's membership in the selection.
                    val externalAttendee = view?.getTag(R.id.attendee_initials) as ExternalAttendee
                    if (selectedAttendeesList!!.contains(externalAttendee)) {
                        selectedAttendeesList?.remove(externalAttendee)
                    } else {
                        selectedAttendeesList?.add(externalAttendee)
                    }
                }
                // A full rebind is needed because the select-all tick depends on the state of
                // every row.
                notifyDataSetChanged()

                // Sends null when nothing is selected, otherwise the adapter's own list object,
                // which later taps keep changing.
                if (selectedAttendeesList?.size == 0) {
                    sharedContentInterface.isAttendeeSelected(false, null)
                } else {
                    sharedContentInterface.isAttendeeSelected(true, selectedAttendeesList)
                }
            }
        })
    }

    /**
     * Inflates the row layout and looks up its views once per holder.
     */
    class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_external_attendees, parent, false)) {
        var attendeeInitials: TextView
        var attendeeName: TextView
        var viewFlipper: ViewFlipper
        var selectAllButton: ImageButton
        var attendeeSelectedButton: ImageButton

        init {
            attendeeInitials = itemView.findViewById(R.id.attendee_initials)
            attendeeName = itemView.findViewById(R.id.attendee_name)
            viewFlipper = itemView.findViewById(R.id.view_flipper)
            selectAllButton = itemView.findViewById(R.id.select_all_button)
            attendeeSelectedButton = itemView.findViewById(R.id.attendee_selected_btn)
        }
    }
}
