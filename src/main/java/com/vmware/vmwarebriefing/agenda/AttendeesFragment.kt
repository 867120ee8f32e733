/*
 * Lists the external attendees of the current briefing in a vertical RecyclerView. onAttach stores
 * the MainActivity, and onViewCreated reads the attendee list from its briefing and binds it
 * through AttendeesAdapter. Like the agenda screen, it opens a Crittercism user flow in onCreate
 * and closes it in onCreateView.
 */
package com.vmware.vmwarebriefing.agenda

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee

class AttendeesFragment : Fragment() {

    init {
        setRetainInstance(true)
    }

    var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow("Attendees Tab Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        Crittercism.endUserFlow("Attendees Tab Visit")
        return inflater.inflate(R.layout.fragment_attendees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val attendeeList = mainActivity?.briefingObject?.externalAttendees

        // A null or empty list returns early, so the recycler never gets a layout manager or
        // adapter.
        if (attendeeList.isNullOrEmpty()) {
            //no attendees so nothing to prepare
            return
        }

        val attendeeRecycler = getView()!!.findViewById<RecyclerView>(R.id.attendee_recycler)
        attendeeRecycler.layoutManager = LinearLayoutManager(mainActivity)
        // The cast throws if the briefing holds its attendees in a List type other than ArrayList.
        val attendeeAdapter = AttendeesAdapter(attendeeList as ArrayList<ExternalAttendee>, mainActivity?.applicationContext)
        getView()!!.findViewById<RecyclerView>(R.id.attendee_recycler).adapter = attendeeAdapter
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }

}
