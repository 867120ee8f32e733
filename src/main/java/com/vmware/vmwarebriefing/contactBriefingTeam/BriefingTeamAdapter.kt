/*
 * Shows briefing-team contacts in a RecyclerView as one flat list that mixes section header rows
 * and person rows. getItemViewType marks a row as a header when its header text is "presenters" or
 * "accounts" (ignoring case), onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it. Person rows show a photo or initials, the name, and a designation
 * line that setDesg builds from type, title and company. Each person row stores its contact as a
 * view tag and passes clicks to the one shared listener.
 */
package com.vmware.vmwarebriefing.contactBriefingTeam

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.RecyclerView

import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.utils.MiscUtils

class BriefingTeamAdapter(contactList: List<VdcContact?>, var mainActivity: MainActivity?,
                          var onClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * Can be replaced after construction; getItemCount treats null or empty as zero rows.
     */
    var contactList: List<VdcContact?>? = contactList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other view type, including the -1 from getItemViewType, gets an ItemViewHolder.
        return if (viewType == TYPE_HEADER)
                HeaderViewHolder(LayoutInflater.from(parent.context),
                    parent)
            else
                ItemViewHolder(LayoutInflater.from(parent.context),
                    parent)
    }

    override fun getItemCount(): Int {
        return if (contactList.isNullOrEmpty()) 0
        else contactList!!.size
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        if (genericHolder is ItemViewHolder) {
            val holder = genericHolder
            val contact = contactList?.get(position)
            val cmpName: String?

            val image = contact?.image
            // show the image if we have one, otherwise initials will be shown.
            if (!image.isNullOrBlank()) {
                // Flipper child 0 holds the image view and child 1 the initials text.
                holder.vfBriefingItem.displayedChild = 0
                MiscUtils.loadImage(mainActivity, holder.ivImage, image!!, R.drawable.ic_default_user_image) // load the images
            } else {
                holder.vfBriefingItem.displayedChild = 1
                // displayName must be non-null here, or the !! throws.
                holder.tvInitials.text = MiscUtils.getInitials(contact?.displayName!!)
            }
            // Company field might be vmware or empty for some users in the presenter team
            // so don't show the company details.
            // for some users we might have "Vmware" field , but still don't show.
            cmpName = if (!contact?.company.isNullOrBlank() && !contact?.company!!.contains("Vmware", true)) contact?.company
            else null

            holder.tvName.text = contact?.displayName!!
            setDesg(position, cmpName, holder)
            // The contact is tagged under R.string.tag_item before the shared listener is
            // attached, so the listener can get the bound contact back from the clicked view.
            holder.rootView.setTag(R.string.tag_item, contact)
            holder.rootView.setOnClickListener(onClickListener)
        }
        if (genericHolder is HeaderViewHolder) {
            val holder = genericHolder
            val contact = contactList?.get(position)
            holder.tvName.text = contact?.header
            // Header rows exist only for these two values, so one of the branches always matches.
            when {
                contact?.header.equals(ACCOUNTS, true) -> {
                    holder.tvName.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_settings,
                        0, 0, 0
                    )
                }
                contact?.header.equals(PRESENTER, true) -> {
                    holder.tvName.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_tv,
                        0, 0, 0
                    )
                }
            }
        }
    }

    private fun setDesg(position: Int, cmpName: String?, holder: ItemViewHolder) {
        // type must be non-null, or the !! throws. The match ignores case, but the text shown is
        // always "Interpreter". For example, type "interpreter" and company "Acme" give
        // "Interpreter" followed by the comma format string filled with "Acme".
        if (contactList?.get(position)?.type!!.equals(INTERPRETER, true)) {
            if (cmpName.isNullOrEmpty()) holder.tvDesg.text = INTERPRETER
            else {
                holder.tvDesg.text = StringBuilder().append(INTERPRETER).append(String.format(mainActivity?.getString(R.string.comma).toString(), cmpName)).toString()
            }
        } else {
            // Four outcomes: no title and no company gives empty text, company only gives the
            // company, title only gives the title, and both give the title followed by the
            // formatted company.
            if (contactList?.get(position)?.title.isNullOrBlank()) {
                if (cmpName.isNullOrEmpty()) {
                    //No details
                    holder.tvDesg.text = ""
                } else holder.tvDesg.text = cmpName
            } else {
                if (cmpName.isNullOrEmpty()) holder.tvDesg.text = contactList?.get(position)?.title
                else holder.tvDesg.text = StringBuilder().append(contactList?.get(position)?.title)
                    .append(String.format(mainActivity?.getString(R.string.comma).toString(), cmpName)).toString()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With an empty list getItemCount returns 0, so this is not normally reached.
        if (contactList.isNullOrEmpty()) return -1
        // Header rows are recognised only by their header text. A contact with any other header
        // value is shown as a person row.
        return if (contactList!![position]?.header.equals(PRESENTER, true) ||
            contactList!![position]?.header.equals(ACCOUNTS, true)) TYPE_HEADER
        else TYPE_ITEM
    }

    /**
     * Inflated without attaching to the parent, because RecyclerView adds the view itself.
     */
    class HeaderViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_header_briefing_team, parent, false)) {
        var tvName: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_briefing_header_name)
        }
    }

    /**
     * Looks up every child view once when the holder is created, so binding a recycled row does
     * not search the layout again.
     */
    class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_briefing_team, parent, false)) {
        var rootView: LinearLayout
        var vfBriefingItem: ViewFlipper
        var ivImage: ImageView
        var tvName: TextView
        var tvDesg: TextView
        var tvInitials: TextView

        init {
            rootView = itemView.findViewById(R.id.ll_root_view_briefing_item)
            vfBriefingItem = itemView.findViewById(R.id.vf_briefing_item)
            ivImage = itemView.findViewById(R.id.iv_vf_briefing_item_image)
            tvName = itemView.findViewById(R.id.tv_briefing_item_name)
            tvDesg = itemView.findViewById(R.id.tv_briefing_item_desg)
            tvInitials = itemView.findViewById(R.id.tv_vf_briefing_item_initials)
        }
    }

    companion object {
        private const val TYPE_ITEM = 1
        /**
         * Header values are compared ignoring case, so "Presenters" also counts as a header.
         */
        private const val PRESENTER = "presenters"
        private const val ACCOUNTS = "accounts"
        private const val INTERPRETER = "Interpreter"
        const val TYPE_HEADER = 2
    }
}
