package com.vmware.vmwarebriefing.Feedback

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.Data
import com.vmware.vmwarebriefing.utils.ApteligentAnalyticsTracker

/**
 * Feedback history: the items of the handed list that already have feedback, shown with the
 * listing's adapter (no anonymous switch row).
 */
class FeedbackGivenListingFragment(private val feedbackList: List<Data>) : Fragment() {

    private var mainActivity: MainActivity? = null

    init {
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow(ApteligentAnalyticsTracker.FEEDBACK_HISTORY_SCREEN_VISIT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow(ApteligentAnalyticsTracker.FEEDBACK_HISTORY_SCREEN_VISIT)
        return inflater.inflate(R.layout.fragment_feedback_given_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        view.findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.feedback_history)
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)

        val givenList = ArrayList(feedbackList.filter { it.feedbackGiven == true })
        view.findViewById<TextView>(R.id.tv_feedback_given_empty).visibility =
            if (givenList.isEmpty()) View.VISIBLE else View.GONE
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_feedback_given)
        recyclerView.layoutManager = LinearLayoutManager(mainActivity)
        recyclerView.adapter = FeedbackListingAdapter(givenList, mainActivity, false, false,
            onClickListener, CompoundButton.OnCheckedChangeListener { _, _ -> })
    }

    // Given items are only listed; of the clicks, only the toolbar's back does something.
    private val onClickListener = View.OnClickListener { view ->
        if (view.id == R.id.iv_toolbar_back) mainActivity?.onBackPressed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }
}
