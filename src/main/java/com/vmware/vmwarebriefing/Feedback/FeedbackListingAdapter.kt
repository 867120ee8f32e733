/*
 * Shows a RecyclerView list of feedback items, optionally headed by a row with an anonymity
 * switch. The constructor copies the given Data items into the adapter's own list, with a blank
 * placeholder first when showAnonymousView is true, so list positions line up with rows.
 * getItemViewType picks a row type from the position and each item's section, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder fills it. Card and info-icon clicks go to the
 * shared onClickListener, and switch changes go to onCheckedChangeListener after switchturnedOn
 * records them.
 */
package com.vmware.vmwarebriefing.Feedback

import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.Data
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.widget.CircleImageView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * feedbackList may be null, which leaves only the placeholder row or no rows at all; switchOn is
 * the switch state shown until the user changes it.
 */
class FeedbackListingAdapter(
        feedbackList: ArrayList<Data>?,
        private var mainActivity: MainActivity?,
        val showAnonymousView: Boolean,
        val switchOn: Boolean,
        private var onClickListener: View.OnClickListener,
        private var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only init adds to this list, and every position in the adapter indexes it directly.
     */
    private var feedbackPendingList: ArrayList<Data>? = ArrayList()
    /**
     * Holds the anonymous switch state across rebinds of its row; onBindViewHolder reads and
     * updates it.
     */
    private var switchturnedOn: Boolean? = null
    var date: String? = null

    companion object {
        private const val TYPE_TITLE = 1
        private const val TYPE_GENERAL = 2
        const val TYPE_SPEAKER = 3
        /**
         * getItemViewType compares sections with these values ignoring case, so "General" and
         * "GENERAL" both give TYPE_GENERAL.
         */
        const val GENERAL = "general"
        private const val SPEAKER = "speaker"
    }

    init {
        // Empty placeholder item that holds the position of the anonymous switch row
        if (showAnonymousView)
            // getItemViewType returns TYPE_TITLE for position 0 whenever this item is present, so
            // its fields are never bound to a card.
            feedbackPendingList?.add(0, Data("", "", "", "", "", "", false, "", "", "", "",
                    false, "", "", "", 0, false, null, "", 0, "", "", "",
                    "", "", "", "", "", "", false, null, "", "", "",
                    0, ""))
        if (feedbackList != null)
            // Added after the placeholder, so with the anonymous row shown, feedbackList[i]
            // appears at position i + 1.
            feedbackPendingList?.addAll(feedbackList)
        switchturnedOn = switchOn

    }

    /**
     * Any view type other than TYPE_TITLE or TYPE_GENERAL gets a UserFeedbackHolder, including
     * TYPE_SPEAKER and the -1 that getItemViewType returns for an unknown section.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE -> AnonymousUserViewHolder(inflater, parent)
            TYPE_GENERAL -> GeneralFeedbackHolder(inflater, parent)
            else -> UserFeedbackHolder(inflater, parent)
        }
    }

    override fun getItemCount(): Int = feedbackPendingList?.size ?: 0

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        when (genericHolder) {
            is AnonymousUserViewHolder -> {
                // The listener is attached before isChecked is set, so binding can invoke it when
                // the stored state differs from the recycled switch. It keeps switchturnedOn at the
                // user's last choice, so a row bound again shows that choice.
                genericHolder.switchAnonymous.setOnCheckedChangeListener { button, isChecked ->
                    switchturnedOn = isChecked
                    onCheckedChangeListener.onCheckedChanged(button, isChecked)
                }
                // switchturnedOn is set from switchOn in init and then only to a boolean, so it is
                // not null here.
                genericHolder.switchAnonymous.isChecked=switchturnedOn!!
                // The info icon and every card share onClickListener, so that listener has to tell
                // them apart by the clicked view.
                genericHolder.ivInfoIcon.setOnClickListener(onClickListener)
            }
            is GeneralFeedbackHolder -> {
                val data = feedbackPendingList?.get(position)
                // Holders are recycled, so the else branch must clear the background; otherwise a
                // given-feedback background would stay on a reused card.
                if (data?.feedbackGiven == true) {
                    genericHolder.ivGnBg.setImageResource(R.drawable.bg_feedback_given_card)
                } else {
                    genericHolder.ivGnBg.setImageDrawable(null)
                }
                // General items must have non-null speakerContactDetails. Without an image or a
                // speakerName, the initials are blank.
                if (!data!!.speakerContactDetails!!.isEmpty() && data.speakerContactDetails?.get(0)?.image?.isNotBlank() == true) {
                    // Child 0 of the ViewFlipper shows the photo and child 1 shows the initials.
                    genericHolder.vfGnFeedbackCard.displayedChild = 0
                    MiscUtils.loadImage(mainActivity, genericHolder.ivGnFeedbackCard, data.speakerContactDetails?.get(0)?.image!!, R.drawable.ic_default_user_image)
                } else {
                    genericHolder.vfGnFeedbackCard.displayedChild = 1
                    genericHolder.tvGnFeedbackInitials.text = MiscUtils.getInitials(data.speakerName.orEmpty())
                }
                genericHolder.tvGnFeedbackTitle.text = data.agendaTopic
                // The click listener can read this item back from the card with
                // getTag(R.string.tag_item).
                genericHolder.cvGnFeedbackCard.setTag(R.string.tag_item, data)
                // A presenterCount of 3 is shown as "+3".
                genericHolder.tvGnFeedbackCount.text = "+"+data.presenterCount
                // The two results of createDateFormat are joined with " - ". The second span
                // starts at 10, which is the start of the second date only when the first
                // formatted date is 7 characters long.
                val startDate: CharSequence = SpannableString("" + createDateFormat(data.briefingStartDate) + " - " + createDateFormat(data.briefingEndDate))
                // A date that does not parse is "", and the text is then too short for the spans.
                if (startDate.length >= 14) {
                    (startDate as SpannableString).setSpan(AbsoluteSizeSpan(16, true), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Both spans use AbsoluteSizeSpan with dip set to true, so the selected
                    // characters are drawn at 16dp.
                    startDate.setSpan(AbsoluteSizeSpan(16, true), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                genericHolder.tvGnFeedbackDate.text = startDate
                genericHolder.cvGnFeedbackCard.setOnClickListener(onClickListener)

            }
            is UserFeedbackHolder -> {
                val data = feedbackPendingList?.get(position)
                if (data?.feedbackGiven == true) {
                    genericHolder.ivBg.setImageResource(R.drawable.bg_feedback_given_card)
                } else {
                    genericHolder.ivBg.setImageDrawable(null)
                }
                // The check here is null-safe, so a speaker item with no contact details falls
                // back to initials.
                if (data?.speakerContactDetails?.isNotEmpty()==true && data.speakerContactDetails?.get(0)?.image?.isNotBlank() == true) {
                    genericHolder.vfFeedbackCard.displayedChild = 0
                    MiscUtils.loadImage(mainActivity, genericHolder.ivFeedbackCard, data.speakerContactDetails?.get(0)?.image!!, R.drawable.ic_default_user_image)
                } else {
                    genericHolder.vfFeedbackCard.displayedChild = 1
                    genericHolder.tvFeedbackInitials.text = MiscUtils.getInitials(data!!.speakerName.orEmpty())
                }
                // A blank header hides the date line with GONE so it takes no space; VISIBLE is
                // set again in the other branch because the holder may have been hidden for a
                // previous item.
                if (data?.header.isNullOrBlank()){
                    genericHolder.tvFeedbackDate.visibility = View.GONE
                }else{
                    genericHolder.tvFeedbackDate.text = data?.header
                    genericHolder.tvFeedbackDate.visibility = View.VISIBLE
                }
                val startTime: CharSequence = SpannableString("" + createTimeFormat(data!!.agendaStartTime) + " - " + createTimeFormat(data.agendaEndTime))
                // A time that does not parse is "", and the text is then too short for the spans.
                if (startTime.length >= 15) {
                    (startTime as SpannableString).setSpan(AbsoluteSizeSpan(16, true), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // With two "hh:mma" times such as "09:30AM - 11:00AM" (17 characters), the
                    // spans cover "09:30" (0 to 5) and "11:00" (10 to 15), and the AM/PM suffixes
                    // keep the normal size.
                    startTime.setSpan(AbsoluteSizeSpan(16, true), 10, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                genericHolder.tvFeedbackCardTime.text = startTime

                // The speaker name is set as it is, even when it is null.
                genericHolder.tvFeedbackCardName.text = data.speakerName
                genericHolder.tvFeedbackTitle.text = data.agendaTopic
                genericHolder.cvFeedbackCard.setTag(R.string.tag_item, data)
                genericHolder.cvFeedbackCard.setOnClickListener(onClickListener)
            }
        }
    }

    /**
     * Parses a "yyyy-MM-dd" date through MiscUtils and formats it with MiscUtils.getFormattedDate;
     * returns an empty string when the parse gives null.
     */
    private fun createDateFormat(date: String?): CharSequence {
        val dateObject = MiscUtils.getFormattedDateTimeObject(date, "yyyy-MM-dd")
        return if (dateObject != null) MiscUtils.getFormattedDate(dateObject) else ""

    }

    /**
     * Parses an "HH:mm:ss" time and formats it in 12-hour "hh:mma" form, so "14:05:00" becomes
     * "02:05PM"; Locale.US fixes the AM/PM text. Returns an empty string when the parse gives
     * null.
     */
    private fun createTimeFormat(time: String?): CharSequence {
        val timeObject = MiscUtils.getFormattedDateTimeObject(time, "HH:mm:ss")
        return if (timeObject != null) {
            val formatter: DateFormat = SimpleDateFormat("hh:mma", Locale.US)
            formatter.format(timeObject)
        } else
            ""
    }


    /**
     * Only redraws every row from the current list; it removes no items.
     */
    fun clearData() {
        notifyDataSetChanged()
    }

    /**
     * A null section matches neither constant, because Kotlin's equals with ignoreCase returns
     * false for a null receiver, so such items get -1.
     */
    override fun getItemViewType(position: Int): Int {
           if (position == 0 && showAnonymousView) {
               return TYPE_TITLE
           } else if (feedbackPendingList!=null && !feedbackPendingList!!.isEmpty()) {
               return if (feedbackPendingList!![position].section.equals(GENERAL, ignoreCase = true)) {
                   TYPE_GENERAL
               } else if (feedbackPendingList!![position].section.equals(SPEAKER, ignoreCase = true)) {
                   TYPE_SPEAKER
               } else {
                   -1
               }
           }
        return -1
    }

    /**
     * Speaker card from item_feedback_pending; each view is looked up once, when the holder is
     * created, and is reused on every bind.
     */
    class UserFeedbackHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_feedback_pending, parent, false)) {
        var tvFeedbackDate: TextView = itemView.findViewById(R.id.tv_feedback_date)
        var cvFeedbackCard: CardView = itemView.findViewById(R.id.cv_feedback_card)
        var vfFeedbackCard: ViewFlipper = itemView.findViewById(R.id.vf_feedback_card)
        var ivFeedbackCard: CircleImageView = itemView.findViewById(R.id.iv_feedback_card)
        var tvFeedbackInitials: TextView = itemView.findViewById(R.id.tv_feedback_initials)
        var tvFeedbackCardName: TextView = itemView.findViewById(R.id.tv_feedback_card_name)
        var tvFeedbackCardTime: TextView = itemView.findViewById(R.id.tv_feedback_card_time)
        var tvFeedbackTitle: TextView = itemView.findViewById(R.id.tv_feedback_title)
        var ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
    }

    /**
     * General-session card from item_feedback_pending_general, with a presenter count and a date
     * range instead of a speaker name and time.
     */
    class GeneralFeedbackHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_feedback_pending_general, parent, false)) {


        var cvGnFeedbackCard: CardView = itemView.findViewById(R.id.cv_gn_feedback_card)
        var tvGnFeedbackCount: TextView = itemView.findViewById(R.id.tv_gn_feedback_count)

        var vfGnFeedbackCard: ViewFlipper = itemView.findViewById(R.id.vf_gn_feedback_card)
        var ivGnFeedbackCard: ImageView = itemView.findViewById(R.id.iv_gn_feedback_card)
        var tvGnFeedbackInitials: TextView = itemView.findViewById(R.id.tv_gn_feedback_initials)

        var tvGnFeedbackDate: TextView = itemView.findViewById(R.id.tv_gn_feedback_card_date)
        var tvGnFeedbackTitle: TextView = itemView.findViewById(R.id.tv_gn_feedback_title)
        var ivGnBg: ImageView = itemView.findViewById(R.id.iv_gn_bg)
    }

    /**
     * Header row from item_feedback_anonymous, used only at position 0 when showAnonymousView is
     * true.
     */
    class AnonymousUserViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_feedback_anonymous, parent, false)) {
        var switchAnonymous: Switch = itemView.findViewById(R.id.s_feedback)
        var ivInfoIcon: ImageView = itemView.findViewById(R.id.iv_feedback_info)
    }
}
