/*
 * Shows one agenda item's details: its title, room, start time, attendees and description, plus a
 * feedback link that appears only under certain conditions. Taps go to back navigation, the
 * feedback screen, attendee details, or expanding and collapsing the description. onAttach stores
 * the host MainActivity, and onViewCreated then fills the toolbar, the headers and the description
 * in that order. setHeaders parses startDateTime, which setDescriptionContent reads to decide
 * whether feedback is offered, so the headers must be set first. A single click listener handles
 * every tappable view by its id, and attendee views carry their contact data as a tag under
 * R.string.tag_item.
 */
package com.vmware.vmwarebriefing.agenda

import android.content.Context
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.Feedback.FeedbackDetailsFragment
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.common.networks.model.agenda.Contact
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.teamDetails.UserDetailsFragment
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The item is passed through the constructor, and the default is an AgendaItem whose fields are
 * all null, so every field read below is null-checked or used as nullable text.
 */
class AgendaDetailsFragment(
    private val agendaItem: AgendaItem = AgendaItem(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
) : Fragment() {
    /**
     * Set in onAttach, so it is null only before the fragment attaches to its host.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Stays null unless both the agenda date and the start time are non-blank, and it gates both
     * the time header and the feedback link.
     */
    private var startDateTime: Date? = null
    /**
     * Copied from the host's briefing object each time the description is set, and it is null when
     * the activity or the briefing is missing.
     */
    private var feedbackEnabled: Boolean? = false

    /**
     * Keeping the same instance across configuration changes keeps the constructor-supplied
     * agendaItem and the computed startDateTime. An instance the system restores after the process
     * ended gets the empty default item.
     */
    init {
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow("Agenda Details Screen Visit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Ends the flow begun in onCreate, so the timed flow runs from fragment creation up to
        // layout inflation.
        Crittercism.endUserFlow("Agenda Details Screen Visit")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_agenda_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These helpers call requireView, so they must run here, after the view exists, and
        // setHeaders must come before setDescriptionContent.
        setupToolbar()
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        requireView().findViewById<TextView>(R.id.tv_agenda_details_feedback)
            .setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.tv_show_more)
            .setOnClickListener(onClickListener)
        setHeaders()
        setDescriptionContent()
        super.onViewCreated(view, savedInstanceState)
    }

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                // The non-null assertion relies on onAttach having stored the host before any tap
                // can happen.
                R.id.iv_toolbar_back -> mainActivity!!.onBackPressed()
                R.id.tv_agenda_details_feedback -> if (agendaItem != null) mainActivity?.openFragment(
                    FeedbackDetailsFragment(agendaItem, null),
                    true
                )
                // setHeaders stores a whole contact list when there are more than two contacts and
                // a single Contact otherwise, so both tag shapes are handled and converted to
                // VdcContact lists.
                R.id.tv_agenda_attendee_1, R.id.tv_agenda_attendee_2 -> if (view.getTag((R.string.tag_item)) is List<*>) {
                    val contactList: MutableList<Contact> =
                        view.getTag(R.string.tag_item) as MutableList<Contact>
                    val vdcContactList = java.util.ArrayList<VdcContact>()
                    for (contact in contactList) {
                        val vdcContact = MiscUtils.convertToVdcContact(contact)
                        vdcContactList.add(vdcContact)
                    }
                    mainActivity?.openFragment(
                        UserDetailsFragment(vdcContactList, ""),
                        true
                    )
                } else if (view.getTag(R.string.tag_item) is Contact) {
                    val contact: Contact = view.getTag(R.string.tag_item) as Contact
                    val vdcContacts: VdcContact = MiscUtils.convertToVdcContact(contact)
                    val vdcContactList = java.util.ArrayList<VdcContact>()
                    vdcContactList.add(vdcContacts)
                    mainActivity?.openFragment(UserDetailsFragment(vdcContactList, ""), true)
                }
                // The toggle compares the label's current text with the show-less string to decide
                // whether to collapse or expand.
                R.id.tv_show_more -> {
                    val show: TextView = requireView().findViewById(R.id.tv_show_more)
                    // Collapsing sets the description back to four lines and restores the
                    // show-more label.
                    if (show.text == getString(R.string.show_less)) {
                        (requireView().findViewById(R.id.tv_show_more) as TextView).text =
                            getString(R.string.show_more)
                        (requireView().findViewById(R.id.tv_agenda_details_description) as TextView).maxLines =
                            4
                    } else {
                        val tv: TextView = requireView().findViewById(R.id.tv_agenda_details_description)
                        val layout: Layout? = tv.layout
                        // Expands only when the last laid-out line is ellipsized, so tapping text
                        // that is not truncated changes nothing. The layout is null until the view
                        // has been laid out.
                        if (layout!= null && layout.getEllipsisCount(layout.lineCount - 1) > 0) {
                            (requireView().findViewById(R.id.tv_agenda_details_description) as TextView).maxLines =
                                Int.MAX_VALUE
                            (requireView().findViewById(R.id.tv_show_more) as TextView).text =
                                getString(R.string.show_less)
                        }
                    }
                }
            }
        }
    }

    private fun setupToolbar() {
        (requireView().findViewById(R.id.iv_toolbar_back) as ImageButton).visibility = View.VISIBLE
        (requireView().findViewById(R.id.iv_toolbar_hamburger) as ImageButton).visibility = View.GONE
        (requireView().findViewById(R.id.iv_toolbar_back) as ImageButton).setOnClickListener(
            onClickListener
        )
        (requireView().findViewById(R.id.tv_toolbar_title) as TextView).text =
            agendaItem.agendaTitle
    }

    private fun setHeaders() {
        if (agendaItem == null) return
        // Date and time are joined with a space and parsed with the pattern "yyyy-MM-dd HH:mm:ss",
        // so the time must include seconds to match it.
        if (!agendaItem.agendaDate.isNullOrBlank() && !agendaItem.agendaStartTime.isNullOrBlank()) {
            startDateTime = MiscUtils.getFormattedDateTimeObject(
                agendaItem.agendaDate + " " + agendaItem.agendaStartTime,
                "yyyy-MM-dd HH:mm:ss"
            )
        }
        (requireView().findViewById(R.id.tv_agenda_details_location) as TextView).text =
            agendaItem.roomName
        // Example: a start time of 14:30:00 is shown as "02:30 PM", a 12-hour clock with US AM/PM
        // markers.
        if (startDateTime != null) {
            (requireView().findViewById(R.id.tv_agenda_details_time) as TextView).text =
                SimpleDateFormat("hh:mm a", Locale.US).format((startDateTime)!!)
        }
        // There are three cases: more than two contacts give one summary link, exactly two give
        // two links, and one gives a single link. With no contacts, the first attendee view is
        // hidden.
        if (agendaItem.contacts != null && agendaItem.contacts!!.isNotEmpty()) {
            if (agendaItem.contacts!!.size > 2) {
                // The first name is shortened to 13 through calculateNameLengths, and the
                // remaining count is appended, so five contacts give "<name> and 4 others". The
                // whole list is stored as the tag, so a tap opens every attendee.
                val moreSpan2Join = MiscUtils.calculateNameLengths(
                    agendaItem.contacts!![0].displayName,
                    13
                ) + " and " + (agendaItem.contacts!!.size - 1) + " others"
                val content: Spannable = SpannableString(moreSpan2Join)
                // The whole string is underlined to show that it can be tapped.
                content.setSpan(UnderlineSpan(), 0, moreSpan2Join.length, 0)
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).text = content
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setTag(
                    R.string.tag_item,
                    agendaItem.contacts
                )
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setOnClickListener(
                    onClickListener
                )
            } else if (agendaItem.contacts!!.size == 2) {
                (requireView().findViewById(R.id.tv_agenda_attendee_2) as TextView).visibility =
                    View.VISIBLE
                // With exactly two contacts, the second view is made visible and each name is
                // shortened to 10. Each view is tagged with its own Contact, so a tap opens only
                // that person.
                val name1 =
                    MiscUtils.calculateNameLengths(
                        agendaItem.contacts!![0].displayName,
                        10
                    )
                val firstAttendee: Spannable = SpannableString(name1)
                firstAttendee.setSpan(UnderlineSpan(), 0, name1.length, 0)
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).text =
                    firstAttendee
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setTag(
                    R.string.tag_item,
                    agendaItem.contacts!![0]
                )
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setOnClickListener(
                    onClickListener
                )
                val name2 =
                    MiscUtils.calculateNameLengths(
                        agendaItem.contacts!![1].displayName,
                        10
                    )
                val secondAttendee: Spannable = SpannableString(name2)
                secondAttendee.setSpan(UnderlineSpan(), 0, name2.length, 0)
                (requireView().findViewById(R.id.tv_agenda_attendee_2) as TextView).text =
                    secondAttendee
                (requireView().findViewById(R.id.tv_agenda_attendee_2) as TextView).setTag(
                    R.string.tag_item,
                    agendaItem.contacts!![1]
                )
                (requireView().findViewById(R.id.tv_agenda_attendee_2) as TextView).setOnClickListener(
                    onClickListener
                )
            } else {
                // With a single contact, only the first view is filled, and the second keeps its
                // layout visibility.
                val name3 =
                    MiscUtils.calculateNameLengths(
                        agendaItem.contacts!![0].displayName, 10
                    )
                val firstAttendee: Spannable = SpannableString(name3)
                firstAttendee.setSpan(UnderlineSpan(), 0, name3.length, 0)
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).text =
                    firstAttendee
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setTag(
                    R.string.tag_item,
                    agendaItem.contacts!![0]
                )
                (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).setOnClickListener(
                    onClickListener
                )
            }
        } else {
            (requireView().findViewById(R.id.tv_agenda_attendee_1) as TextView).visibility =
                View.GONE
        }
    }

    private fun setDescriptionContent() {
        var isFeedbackVisible = false
        feedbackEnabled = mainActivity?.briefingObject?.feedbackEnabled
        // The feedback link appears only when all of these hold: a start time was parsed, the
        // briefing enables feedback, the item allows feedback, feedback has not been given yet,
        // and the device clock is already past the start time.
        if (startDateTime != null
            && feedbackEnabled == true
            && agendaItem.showFeedback == true && agendaItem.feedbackGiven == false
            && Date().after(
                startDateTime
            )) {
            (requireView().findViewById(R.id.divider) as View).visibility = View.VISIBLE
            (requireView().findViewById(R.id.tv_agenda_details_feedback) as TextView).visibility =
                View.VISIBLE
            (requireView().findViewById(R.id.tv_agenda_details_feedback) as TextView).setOnClickListener(
                onClickListener
            )
            isFeedbackVisible = true
        }
        // A missing or empty description hides the about heading with INVISIBLE, which keeps its
        // space in the layout, and leaves the description text at its layout default.
        if (agendaItem.topic == null || agendaItem.topic!!.description == null || agendaItem.topic!!
                .description!!.isEmpty()
        ) (requireView().findViewById(R.id.tv_agenda_details_about) as TextView).visibility =
            View.INVISIBLE else {
            (requireView().findViewById(R.id.tv_agenda_details_description) as TextView).text =
                agendaItem.topic!!.description
            // When the feedback link is shown, the description keeps its layout line limit and may
            // get a show-more toggle. Otherwise the limit is removed and the whole text is shown
            // with no toggle.
            if (isFeedbackVisible) {
                // Once laid out, reveal the "show more" toggle if the description got ellipsized
                val vto: ViewTreeObserver =
                    (requireView().findViewById(R.id.tv_agenda_details_description) as TextView).viewTreeObserver
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The view is looked up again here because the listener runs later, after
                        // layout, and not inside setDescriptionContent.
                        val textView: TextView =requireView().findViewById(R.id.tv_agenda_details_description)
                        val layout: Layout? = textView.layout
                        if (layout != null) {
                            val lineCount: Int = layout.lineCount
                            // The lineCount check keeps getEllipsisCount from being called with
                            // index -1 on an empty layout.
                            if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0) {
                                (requireView().findViewById(R.id.tv_show_more) as TextView).visibility =
                                    View.VISIBLE
                            }
                        }
                        // The listener removes itself after its first call, so truncation is
                        // checked once, and later relayouts do not show the toggle again.
                        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            } else (requireView().findViewById(R.id.tv_agenda_details_description) as TextView).maxLines =
                Int.MAX_VALUE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mainActivity = context as MainActivity
    }
}
