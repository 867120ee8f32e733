/*
 * Shows a row of contact avatars in a RecyclerView, where each item is a ViewFlipper that displays
 * either a loaded photo or the contact's initials. The choice between the two is made from the
 * contact's image string. Every tappable view gets the same click listener and has its adapter
 * position stored under R.string.tag_position, so that one listener can tell which contact was
 * tapped.
 */
package com.vmware.vmwarebriefing.teamDetails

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

/**
 * contactList stays mutable and nullable, and every bind reads it again; onClickListener is shared
 * by all items.
 */
class UserDetailsHeaderViewAdapter(mainActivity: MainActivity?, var contactList: ArrayList<VdcContact>?, val onClickListener: View.OnClickListener) : RecyclerView.Adapter<UserDetailsHeaderViewAdapter.CustomViewHolder>() {

    var animatedView: View? = null
    /**
     * The non-null assertion makes construction throw at once when a null activity is passed,
     * rather than failing later during image loading.
     */
    val mainActivity: MainActivity = mainActivity!!

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_user_details_image, null)

        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(customViewHolder: CustomViewHolder, position: Int) {
        // A blank, empty or null image value falls back to initials, and in that case displayName
        // must be non-null or the assertion throws.
        if (contactList?.get(position)?.image.isNullOrBlank()) {
            customViewHolder.bgLayout.visibility = View.VISIBLE
            customViewHolder.tvInitials.visibility= View.VISIBLE
            customViewHolder.tvInitials.text = MiscUtils.getInitials(contactList?.get(position)?.displayName!!)
            // Child index 1 of the flipper is the initials view and child 0 is the photo, matching
            // the two branches here.
            customViewHolder.vfBriefingItem.displayedChild = 1
            customViewHolder.tvInitials.setOnClickListener(onClickListener)
            customViewHolder.tvInitials.setTag(R.string.tag_position, position)
        } else {
            val image = contactList?.get(position)?.image
            // "ignore" marks an empty slot that keeps its place in the row
            if(image.equals("ignore")){
                customViewHolder.bgLayout.visibility = View.INVISIBLE
                customViewHolder.tvInitials.visibility= View.INVISIBLE
                customViewHolder.ivImage.visibility= View.INVISIBLE
                // The early return leaves the flipper child, listeners and tags as a recycled
                // holder last had them, since only visibility is set.
                return
            }
            customViewHolder.bgLayout.visibility = View.VISIBLE
            customViewHolder.ivImage.visibility= View.VISIBLE
            customViewHolder.ivImage.setOnClickListener(onClickListener)
            customViewHolder.ivImage.setTag(R.string.tag_position, position)
            // The default user drawable is passed along with the image string.
            MiscUtils.loadImage(mainActivity, customViewHolder.ivImage, contactList?.get(position)?.image!!, R.drawable.ic_default_user_image)
            customViewHolder.vfBriefingItem.displayedChild = 0
        }
    }

    /**
     * A null or empty list both report zero items, so onBindViewHolder is never called against a
     * null list.
     */
    override fun getItemCount() = if (contactList.isNullOrEmpty()) 0 else contactList?.size!!

    /**
     * The four views are looked up once per holder and reused on every rebind.
     */
    inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var vfBriefingItem: ViewFlipper = itemView.findViewById(R.id.vf_user_details)
        var ivImage: ImageView = itemView.findViewById(R.id.iv_vf_user_details_image)
        var tvInitials: TextView = itemView.findViewById(R.id.tv_vf_user_details_initials)
        var bgLayout: LinearLayout = itemView.findViewById(R.id.ll_vf_user_details_bg)
    }
}
