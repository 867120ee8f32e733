/*
 * Shows a briefing's agenda in two linked lists: a horizontal date strip and a vertical lineup.
 * Both lists are filled from one flattened list of agenda items. The days in the briefing agenda
 * are joined into that list, and the first item of each day is tagged with the day's date as its
 * header. Both adapters share the list and a single click listener, which sends taps to the
 * detail, contact or feedback screens, or scrolls the lineup to a tapped date. After layout, and
 * again on auto refresh, the code picks the running, upcoming or today's first item and scrolls
 * both lists to it. onAttach must set mainActivity before onCreate builds the adapters.
 */
package com.vmware.vmwarebriefing.agenda

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.Feedback.FeedbackDetailsFragment
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.AgendaItem
import com.vmware.vmwarebriefing.common.networks.model.agenda.Contact
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.teamDetails.UserDetailsFragment
import com.vmware.vmwarebriefing.utils.MiscUtils
import java.util.Date

/**
 * Also serves as the AgendaHelper that FeedbackDetailsFragment reports back to, through
 * updateFeedbackShared.
 */
class LineupFragment : Fragment(), AgendaHelper {
    private var lineupAdapter:LineupAdapter? = null
    private var lineupDateAdapter:LineupDateAdapter? = null
    private var mainActivity:MainActivity? = null
    private var smoothScroller: RecyclerView.SmoothScroller? = null
    /**
     * An index into the flattened item list, shared by both lists. It stays null when no running,
     * upcoming or today's item is found, and then nothing scrolls.
     */
    var upcomingBriefingPos:Int? = null
    /**
     * A single listener for every row and date view. It dispatches on view id and reads its
     * payload from the view's tags, so the adapters must set R.string.tag_item or
     * R.string.tag_position on the views they bind.
     */
    private val onClickListener : View.OnClickListener
    init {
        // Keeps this instance and its adapters across configuration changes. onCreate then runs
        // only once, and onAttach repoints the kept adapters to the new activity.
        retainInstance = true
        onClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {

                when(view.id) {
                    R.id.item_agenda_lineup->{
                        if(view.getTag(R.string.tag_item) is AgendaItem){
                            val agendaItem:AgendaItem = view.getTag(R.string.tag_item) as AgendaItem
                            mainActivity?.openFragment(AgendaDetailsFragment(agendaItem), true)

                        }

                    }
                    // The presenter row, the favourite icon and the attendee text all open the
                    // same single-contact user details screen.
                    R.id.ll_presenter_list, R.id.iv_favourite_lineup, R.id.tv_lineup_attendee->{

                        val presenter = view.getTag(R.string.tag_item) as Contact?
                        if(presenter!=null){
                            // The agenda Contact is converted into the VdcContact shape, wrapped
                            // in a one-element list, and passed to UserDetailsFragment.
                            val contact=MiscUtils.convertToVdcContact(presenter)
                            val list: ArrayList<VdcContact> = ArrayList()
                            list.add(contact)
                            mainActivity?.openFragment(UserDetailsFragment(list,""),true)
                        }

                    }
                    R.id.tv_lineup_feedback->{
                        if(view.getTag(R.string.tag_item) is AgendaItem) {
                            val agendaItem: AgendaItem = view.getTag(R.string.tag_item) as AgendaItem
                            mainActivity?.openFragment(
                                FeedbackDetailsFragment(agendaItem,this@LineupFragment),
                                true
                            )

                        }
                    }
                    // A tapped date carries its index in the shared item list. The same index
                    // therefore addresses the matching row in the lineup.
                    R.id.tv_agenda_dates->{
                        if(view.getTag(R.string.tag_position) is Int){
                            val pos = view.getTag(R.string.tag_position) as Int
                            val recyclerView = requireView().findViewById<RecyclerView>(R.id.lineup_recycler)
                            val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
                            if (layoutManager != null) {
                                // The smoothScroller is created in onCreate, so taps before that
                                // do nothing. Negative positions are ignored.
                                if(smoothScroller!=null && pos>=0) {
                                    // The one scroller object is reused for every tap: its target
                                    // is reset, then it is started again. Its SNAP_TO_START
                                    // preference brings the chosen row to the top rather than just
                                    // into view.
                                    smoothScroller?.targetPosition = pos
                                    layoutManager.startSmoothScroll(smoothScroller)
                                    lineupDateAdapter?.setHighlightedPosition(pos)
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens a "Lineup Tab Visit" user flow. onCreateView closes it.
        Crittercism.beginUserFlow("Lineup Tab Visit")

        smoothScroller = object : LinearSmoothScroller(mainActivity) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }

        // Adapters are built only when the agenda has days and the first day has items. Otherwise
        // both stay null and the lists show nothing. onViewCreated applies the same test before
        // wiring the views.
        if(!mainActivity?.briefingObject?.briefingAgenda.isNullOrEmpty()&&!mainActivity?.briefingObject?.briefingAgenda!![0].agendaItems.isNullOrEmpty()){
            val items:ArrayList<AgendaItem> = ArrayList()
            for (date in mainActivity?.briefingObject?.briefingAgenda!!){
                // Only the first item of each day carries the date header
                var header: String? = date.agendaDate
                // Days without items add nothing. For example, days [D1: a, b], [] and [D2: c]
                // give [a(header D1), b, c(header D2)].
                if(!date.agendaItems.isNullOrEmpty()){
                    for(item in date.agendaItems!!){
                        if(header!=null){
                            item.header = header
                        }
                        header = null
                        items.add(item)
                    }
                }
            }
            // Both adapters receive the same ArrayList, so positions in the date strip and in the
            // lineup refer to the same items.
            lineupDateAdapter = LineupDateAdapter(items, mainActivity,onClickListener)
            lineupAdapter = LineupAdapter(items,mainActivity,onClickListener)

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow("Lineup Tab Visit")
        return inflater.inflate(R.layout.fragment_lineup,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(mainActivity==null && mainActivity?.briefingData==null){
            return
        }
        if(mainActivity?.briefingObject?.briefingAgenda.isNullOrEmpty())
            return

        // Bails out when the first day is empty, which matches the case where onCreate left the
        // adapters null.
        if(!mainActivity?.briefingObject?.briefingAgenda.isNullOrEmpty() && mainActivity?.briefingObject?.briefingAgenda!![0].agendaItems.isNullOrEmpty())
            return

        // The list is rebuilt here only to work out the target position. Its order matches the
        // list the adapters hold, so the indexes carry over.
        val items:ArrayList<AgendaItem> = ArrayList()
        for (date in mainActivity?.briefingObject?.briefingAgenda!!){
            var header: String? = date.agendaDate
            if(!date.agendaItems.isNullOrEmpty()){
                for(item in date.agendaItems!!){
                    if(header!=null){
                        item.header = header
                    }
                    header = null
                    items.add(item)
                }
            }
        }

        // A GridLayoutManager with one span, turned horizontal, gives a single-row strip. Because
        // it extends LinearLayoutManager, the casts in the scroll methods still succeed.
        val layoutManager = GridLayoutManager(mainActivity,1)

        layoutManager.orientation = GridLayoutManager.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.date_recycler)?.layoutManager=layoutManager
        // Setting the pool size for view type 0 to zero means rows of that type are never reused
        // from the pool. Each one is created and bound afresh.
        requireView().findViewById<RecyclerView>(R.id.date_recycler)?.recycledViewPool?.setMaxRecycledViews(0, 0)

        requireView().findViewById<RecyclerView>(R.id.date_recycler)?.adapter = lineupDateAdapter

        requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.layoutManager = LinearLayoutManager(mainActivity)
        requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.recycledViewPool?.setMaxRecycledViews(0, 0)
        requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.adapter = lineupAdapter

        for(item in items){
            // Each item's date and time strings are joined with a space and parsed together as
            // "yyyy-MM-dd HH:mm:ss".
            val fromDateAgenda = MiscUtils.getFormattedDateTimeObject(item.agendaDate+" "+item.agendaStartTime,"yyyy-MM-dd HH:mm:ss")
            val toDateAgenda = MiscUtils.getFormattedDateTimeObject(item.agendaDate+" "+item.agendaEndTime,"yyyy-MM-dd HH:mm:ss")
            // The loop stops at the first item that is either running now or not yet started. For
            // example, with a at 9:00–10:00, b at 10:00–11:00 and the time now 10:30, a is over
            // and b is running, so the position is 1. Both comparisons are strict, so a boundary
            // instant matches neither item.
            if (Date().before(toDateAgenda) && Date().after(fromDateAgenda)) {
                upcomingBriefingPos = items.indexOf(item)
                break
            } else if (Date().before(fromDateAgenda) && upcomingBriefingPos==null) {
                upcomingBriefingPos = items.indexOf(item)
                break
            }
        }
        // Nothing running or upcoming: fall back to the first item of today's agenda
        if(upcomingBriefingPos==null){
            for (item in items) {

                if(item.header!=null) {
                    val agendaHeader = MiscUtils.getFormattedDateTimeObject(item.header!!, "yyyy-MM-dd")
                    if(MiscUtils.dateWithoutTimeUsingFormat.compareTo(agendaHeader)==0){
                        // The first item whose agendaDate equals that of the header item is found,
                        // and its index is taken. This lands on the start of that day.
                        upcomingBriefingPos = items.indexOf(items.firstOrNull { it.agendaDate==item.agendaDate });
                        break
                    }

                }
            }
        }
        // The scroll itself is deferred until the lists have been laid out.
        smoothScrollToAgenda()

    }

    /**
     * This recomputes the target from the current briefingObject and the current time. The
     * position stored earlier is cleared first, so the next upcoming item can be taken.
     */
    fun smoothScrollToOnAutoRefresh(){

        val items:ArrayList<AgendaItem> = ArrayList()
        // Unlike onViewCreated, this only needs a non-empty agenda. If there is none, it neither
        // scrolls nor notifies.
        if(mainActivity?.briefingObject!=null && !mainActivity?.briefingObject?.briefingAgenda.isNullOrEmpty()) {

            for (date in mainActivity?.briefingObject?.briefingAgenda!!) {
                var header: String? = date.agendaDate
                if (!date.agendaItems.isNullOrEmpty()) {
                    for (item in date.agendaItems!!) {
                        if (header != null) {
                            item.header = header
                        }
                        header = null
                        items.add(item)
                    }
                }
            }

            // Without this reset, the upcoming branch below could never replace the position found
            // earlier.
            upcomingBriefingPos = null
            for (item in items) {
                val fromDateAgenda = MiscUtils.getFormattedDateTimeObject(item.agendaDate + " " + item.agendaStartTime, "yyyy-MM-dd HH:mm:ss")
                val toDateAgenda = MiscUtils.getFormattedDateTimeObject(item.agendaDate + " " + item.agendaEndTime, "yyyy-MM-dd HH:mm:ss")
                if (Date().before(toDateAgenda) && Date().after(fromDateAgenda)) {
                    upcomingBriefingPos = items.indexOf(item)
                    break
                } else if (Date().before(fromDateAgenda) && upcomingBriefingPos == null) {
                    upcomingBriefingPos = items.indexOf(item)
                    break
                }
            }
            if (upcomingBriefingPos == null) {
                for (item in items) {

                    if (item.header != null) {
                        val agendaHeader = MiscUtils.getFormattedDateTimeObject(item.header!!, "yyyy-MM-dd")
                        if (MiscUtils.dateWithoutTimeUsingFormat.compareTo(agendaHeader) == 0) {
                            upcomingBriefingPos = items.indexOf(items.firstOrNull { it.agendaDate == item.agendaDate });
                            break
                        }

                    }
                }
            }

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.lineup_recycler)
            val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
            if (layoutManager != null) {
                if(upcomingBriefingPos!=null){
                    requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.let {
                        // A fresh RecyclerView.State is passed because this call does not come
                        // from inside a layout pass.
                        layoutManager.smoothScrollToPosition(it,RecyclerView.State(),upcomingBriefingPos!!)
                    }
                }
            }
            val datesrecyclerView = requireView().findViewById<RecyclerView>(R.id.date_recycler)
            val layoutManagerDate = datesrecyclerView?.layoutManager  as LinearLayoutManager?
            if (layoutManagerDate != null) {
                if(upcomingBriefingPos!=null){
                    requireView().findViewById<RecyclerView>(R.id.date_recycler)?.let {
                        layoutManagerDate.smoothScrollToPosition(it,RecyclerView.State(),upcomingBriefingPos!!)
                        // The date strip is scrolled to the same index as the lineup and
                        // highlighted there, so the two stay in step.
                        lineupDateAdapter?.setHighlightedPosition(upcomingBriefingPos!!)
                    }
                }
            }
            // Rebinds every lineup row from the shared items after the positions have been
            // recomputed.
            lineupAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The scroll runs on the next global layout of each list, because positions cannot be scrolled
     * to before the adapter's rows are measured.
     */
    fun smoothScrollToAgenda(){

        val recyclerViewTreeObserver = requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.viewTreeObserver
        recyclerViewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.lineup_recycler)
                val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
                if (layoutManager != null) {
                    if(upcomingBriefingPos!=null){
                        requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.let {
                            layoutManager.smoothScrollToPosition(it,RecyclerView.State(),upcomingBriefingPos!!)
                        }
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.lineup_recycler)?.let{
                    // Each listener removes itself after its first call. Otherwise every later
                    // layout pass would scroll the list back to upcomingBriefingPos.
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        val datesrecyclerViewTreeObserver = requireView().findViewById<RecyclerView>(R.id.date_recycler)?.viewTreeObserver
        datesrecyclerViewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val datesrecyclerView = requireView().findViewById<RecyclerView>(R.id.date_recycler)
                val layoutManager = datesrecyclerView?.layoutManager  as LinearLayoutManager?
                if (layoutManager != null) {
                    if(upcomingBriefingPos!=null){
                        requireView().findViewById<RecyclerView>(R.id.date_recycler)?.let {
                            layoutManager.smoothScrollToPosition(it,RecyclerView.State(),upcomingBriefingPos!!)
                            // Only the date strip gets a highlight. The lineup is just scrolled.
                            lineupDateAdapter?.setHighlightedPosition(upcomingBriefingPos!!)
                        }
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.date_recycler)?.let{
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })

    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes the host is always MainActivity. Any other host throws a
        // ClassCastException here.
        mainActivity =  context as MainActivity
        // The retained adapters follow the activity the fragment is attached to now.
        lineupAdapter?.mainActivity = mainActivity
        // Fresh inflaters are taken from the new activity, so the kept adapters inflate rows with
        // its context.
        lineupAdapter?.inflater = LayoutInflater.from(mainActivity)
        lineupDateAdapter?.mainActivity = mainActivity
        lineupDateAdapter?.inflater = LayoutInflater.from(mainActivity)
    }


    override fun updateFeedbackShared(isUpdated: Boolean, agendaItem: AgendaItem?) {
        // The position falls back to -1 when the adapter is null or does not hold the item, and
        // then nothing is updated.
        val pos = lineupAdapter?.getAdapterPosition(agendaItem) ?:-1
        if(pos>=0) {
            agendaItem?.feedbackGiven = true
            // The agendaItem is passed as the change payload, so the adapter can apply a partial
            // rebind of that one row instead of a full one.
            lineupAdapter?.notifyItemChanged(pos, agendaItem)
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
