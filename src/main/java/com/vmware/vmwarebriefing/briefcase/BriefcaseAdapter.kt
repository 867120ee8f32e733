/*
 * Shows a list of MediaContent records as cards in a RecyclerView. Each row is inflated through
 * ItemViewHolder, and on bind it gets a title, a formatted request date, a clipped or shared-by
 * line, a thumbnail and a content-type icon. The share icon, the trash icon and the whole card
 * share one click listener. Each is tagged under R.string.tag_item with that row's MediaContent,
 * so the listener can find the record from the view it receives.
 */
package com.vmware.vmwarebriefing.briefcase

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.briefcase.MediaContent

import java.text.SimpleDateFormat

class BriefcaseAdapter(
    mediaContentList: List<MediaContent>,
    var mainActivity: MainActivity?,
    var onClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing this list changes the screen only after a notify call such as clearData; a null
     * list shows no rows.
     */
    var mediaContentList: List<MediaContent>? = mediaContentList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater, parent)
    }


    /**
     * A null list and an empty list both give 0, so the !! runs only on a non-empty list.
     */
    override fun getItemCount() = if (mediaContentList.isNullOrEmpty()) 0 else mediaContentList!!.size


    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ItemViewHolder

        //OnClick listener for share icon
        holder.iv_briefcase_share.setOnClickListener(onClickListener)
        // Keyed setTag needs a resource id as its key, and R.string.tag_item supplies one.
        holder.iv_briefcase_share.setTag(
            R.string.tag_item, mediaContentList?.get(position)
        )

        //OnClick listener for trash icon
        holder.iv_briefcase_trash.setOnClickListener(onClickListener)
        holder.iv_briefcase_trash.setTag(
            R.string.tag_item, mediaContentList?.get(position)
        )

        //OnClick listener for the item view
        holder.itemView.setOnClickListener(onClickListener)
        holder.itemView.setTag(R.string.tag_item, mediaContentList?.get(position))


        // Item Card Title
        holder.tv_briefcase_card_title.text = mediaContentList?.get(position)?.filename

        // Item Card Date
        val sdf = SimpleDateFormat("dd MMM , hh:mm a")
        // SimpleDateFormat.format(Object) takes a Number as epoch milliseconds. The output uses
        // the device's default locale and time zone, with a 12-hour clock and an AM/PM marker.
        holder.tv_briefcase_datetime.text =
            sdf.format(mediaContentList?.get(position)?.userAssetRequestDateEpochFormat)

        // Item Card shared by
        if (mediaContentList?.get(position)?.clippedByMe == true) {
            holder.tv_briefcase_share.text = mainActivity?.getString(R.string.clipped_by_me)
            holder.iv_briefcase_card_share_static.setImageResource(R.drawable.ic_briefcase_clip_static)
        } else {
            val sharedByText = mainActivity?.getString(R.string.shared_by) + " " +
                    mediaContentList?.get(position)?.sharedByUser
            // The text is the shared_by string, a space, and then the sharing user.
            holder.tv_briefcase_share.text = SpannableString(sharedByText)
            holder.iv_briefcase_card_share_static.setImageResource(R.drawable.ic_briefcase_card_share_grey)
        }


        // Picasso is called only for a non-empty URL. The else branch resets the image so that a
        // recycled card does not keep an earlier thumbnail.
        if (mediaContentList?.get(position)?.thumbUrl?.isNotEmpty() == true) {
            Picasso.get().load(mediaContentList?.get(position)?.thumbUrl)
                .into(holder.itemView.findViewById<ImageView>(R.id.briefcase_item_thumbnail))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.briefcase_item_thumbnail)
                .setImageResource(R.drawable.ic_bg_briefcase_card)
        }

        // Content type icon; an unknown or missing type falls back to the doc icon
        val type = if (!mediaContentList?.get(position)?.contentType.isNullOrEmpty()) {
            // The elvis only satisfies nullability, because the check above already rules out
            // null.
            mediaContentList?.get(position)?.contentType ?: ""
        } else ""

        // Branches are tested in order and the first match wins. For example, "video/mp4" gets the
        // mov icon, and a type containing both "image" and "pdf" gets the png icon.
        when {
            type.contains("video", ignoreCase = true) -> {
                holder.iv_briefcase_card_type.setImageResource(R.drawable.ic_briefcase_mov)
            }

            type.contains("image", ignoreCase = true) -> {
                holder.iv_briefcase_card_type.setImageResource(R.drawable.ic_briefcase_png)
            }

            type.contains("pdf", ignoreCase = true) -> {
                holder.iv_briefcase_card_type.setImageResource(R.drawable.ic_briefcase_pdf)
            }

            type.contains("website", ignoreCase = true) -> {
                holder.iv_briefcase_card_type.setImageResource(R.drawable.ic_briefcase_doc)

            }

            else -> {
                holder.iv_briefcase_card_type.setImageResource(R.drawable.ic_briefcase_doc)
            }
        }


    }

    /**
     * This only asks the RecyclerView to redraw and leaves mediaContentList unchanged, so the rows
     * shown are whatever that list holds.
     */
    fun clearData() {
        notifyDataSetChanged()
    }


    /**
     * The layout is inflated with attachToRoot false because RecyclerView attaches the row itself.
     * Each view is looked up once per holder and then reused across binds.
     */
    class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.item_briefcase_card, parent, false)
    ) {
        var cv_root_view_briefcase: CardView = itemView.findViewById(R.id.cv_root_view_briefcase)
        var iv_briefcase_trash: ImageView = itemView.findViewById(R.id.iv_briefcase_trash)
        var iv_briefcase_share: ImageView = itemView.findViewById(R.id.iv_briefcase_share)
        var iv_briefcase_card_type: ImageView = itemView.findViewById(R.id.iv_briefcase_card_type)
        var iv_briefcase_card_share_static: ImageView =
            itemView.findViewById(R.id.iv_briefcase_card_share_static)
        var tv_briefcase_card_title: TextView =
            itemView.findViewById(R.id.tv_briefcase_card_title)
        var tv_briefcase_datetime = itemView.findViewById<TextView>(R.id.tv_briefcase_datetime)
        var tv_briefcase_share: TextView = itemView.findViewById(R.id.tv_briefcase_share)
        var briefcase_item_thumbnail: ImageView =
            itemView.findViewById(R.id.briefcase_item_thumbnail)

    }

}
