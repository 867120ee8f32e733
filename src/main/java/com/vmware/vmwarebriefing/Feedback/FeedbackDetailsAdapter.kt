/*
 * Lists feedback questions as rows that show either a star rating bar or a comment box, and
 * collects each answer into a request. Each row's answer is stored back on its question, so the
 * row shows the same answer when it is bound again. The same answer object is added to
 * `requestFeedbackQuestionList` and to the first entry of `body.feedbackBody`, so later edits to
 * an entry reach both lists. `widthRatingBar` is shared by all rows: the first row laid out sets
 * it, and it sizes every row's number labels.
 */
package com.vmware.vmwarebriefing.Feedback

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.feedbackPending.FeedbackQuestion
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestFeedbackQuestion
import com.vmware.vmwarebriefing.utils.MiscUtils

/**
 * Every row uses one holder type, and `onBindViewHolder` shows or hides its rating bar and comment
 * box by the question's type.
 */
class FeedbackDetailsAdapter(
    feedbackQuestion: MutableList<FeedbackQuestion>,
    var mainActivity: MainActivity?,
    var onClickListener: View.OnClickListener,
    val body: RequestBody?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A copy of the passed list, so adding or removing items in the caller's list does not change
     * the rows; the question objects themselves are shared.
     */
    var feedbackQuestion: MutableList<FeedbackQuestion>? = ArrayList(feedbackQuestion)
    /**
     * Holds at most one entry per question id, because each listener updates an existing entry
     * before it adds a new one.
     */
    var requestFeedbackQuestionList =
        ArrayList<RequestFeedbackQuestion>()

    /**
     * Stays 0 until the first rating bar is laid out. After that it is the pixel width that the
     * number labels row takes.
     */
    var widthRatingBar = 0

    inner class RatingsHolder constructor(inflater: LayoutInflater, parent: ViewGroup, mainActivity: MainActivity?) :
        RecyclerView.ViewHolder(
            inflater.inflate(R.layout.item_feedback_rating, parent, false)
        ) {
            var tvQuestion: TextView
            var rbRating: RatingBar
            var comments: EditText
            var llRatingNumbers: LinearLayout
            /**
             * Kept so that a rebind can detach the watcher added by the previous bind before it
             * sets new text.
             */
            var textWatcher: TextWatcher? = null

            init {
                tvQuestion = itemView.findViewById(R.id.tv_question)
                rbRating = itemView.findViewById(R.id.rb_rating)
                comments = itemView.findViewById(R.id.et_comments)
                llRatingNumbers = itemView.findViewById(R.id.ll_rating_numbers)
                rbRating.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Width of one star times 11. For example, a 500px bar with 5 stars gives
                        // 500 / 5 * 11 = 1100. The division is on integers, and only the first row
                        // to be laid out computes the value.
                        if (widthRatingBar == 0) widthRatingBar = rbRating.width / rbRating.numStars * 11
                        val params = llRatingNumbers.layoutParams
                        params.width = widthRatingBar
                        llRatingNumbers.layoutParams = params
                        // The listener removes itself, so it runs once for each holder.
                        rbRating.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return RatingsHolder(inflater, parent, mainActivity)
    }

    /**
     * A null or empty list gives 0 rows.
     */
    override fun getItemCount(): Int {
        return if (feedbackQuestion == null || feedbackQuestion!!.isEmpty()) 0 else feedbackQuestion!!.size
    }


    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        if (genericHolder is RatingsHolder) {
            val holder: RatingsHolder = genericHolder
            // The rating type is matched case-sensitively, while the comment type below ignores
            // case. A question that matches neither type leaves the holder as it was last bound.
            if (feedbackQuestion?.get(position)?.type.equals(mainActivity?.getString(R.string.const_rating),false)) {
                holder.rbRating.visibility = View.VISIBLE
                holder.comments.visibility = View.GONE
                holder.tvQuestion.text = feedbackQuestion?.get(position)?.question
                holder.rbRating.setTag(R.string.tag_item, feedbackQuestion?.get(position))
                holder.rbRating.setTag(R.string.tag_position, position)
                // A recycled row's listener is detached first, so setting up this row reports nothing.
                holder.rbRating.onRatingBarChangeListener = null
                val maxRating = feedbackQuestion?.get(position)?.maxRating
                // Sets the star count and labels from `maxRating`. The `!!` throws if a rating
                // question has no `maxRating`.
                showRatingText(holder, maxRating!!)
                if (null != feedbackQuestion?.get(position)?.ratings) {
                    // An 11-star bar shows a 0..10 scale, so the stored value is one below the star count
                    if(feedbackQuestion?.get(position)?.maxRating!=11){
                        // On bars other than 11-star the stored value is the star count itself.
                        holder.rbRating.rating = feedbackQuestion?.get(position)?.ratings!!.toFloat()
                    }else{
                        holder.rbRating.rating = feedbackQuestion?.get(position)?.ratings!!.toFloat()+1
                    }

                } else {
                    holder.rbRating.rating = 0F
                }
                // The listener is attached only after the stored rating is shown, so showing it
                // sends nothing.
                setRatingListener(holder,position)
            } else if (feedbackQuestion?.get(position)?.type.equals(mainActivity?.getString(R.string.const_comment), true)) {
                // For comment rows the question's stored `commentResponse` restores any text typed
                // before the row was recycled.
                holder.tvQuestion.text =
                    feedbackQuestion?.get(position)?.question
                holder.rbRating.visibility = View.GONE
                holder.comments.visibility = View.VISIBLE

                holder.comments.setTag(R.string.tag_item, feedbackQuestion?.get(position))
                var answer = feedbackQuestion?.get(position)?.commentResponse

                // A recycled row's watcher is detached first, so the text set here is not reported.
                holder.comments.removeTextChangedListener(holder.textWatcher)
                if (!answer.isNullOrEmpty()) {
                    holder.comments.setText(answer)
                } else {
                    holder.comments.setText("")
                }
                setTextChangeListener(holder)
                // When the box loses focus the keyboard is hidden.
                holder.comments.onFocusChangeListener =
                    object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View, hasFocus: Boolean) {
                            if (!hasFocus) MiscUtils.hideKeyboard(
                                mainActivity!!,
                                holder.comments
                            )
                        }
                    }
            }
        }
    }

    /**
     * The question is read from the view's tag on every change rather than captured here, so a
     * recycled holder reports to the question it is bound to now.
     */
    private fun setTextChangeListener(holder: RatingsHolder) {
        holder.comments.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val feedbackQuestion: FeedbackQuestion = holder.comments.getTag(R.string.tag_item) as FeedbackQuestion
                val id = feedbackQuestion.id
                val question = feedbackQuestion.question
                val comment = holder.comments.text.toString()
                val section = feedbackQuestion.section
                val type = feedbackQuestion.type
                val requestFeedbackQuestion =
                    RequestFeedbackQuestion(
                        id,
                        question,
                        null,
                        section,
                        type?.toUpperCase(),
                        comment
                    )
                // The `!!` throws if the list holds an entry with a null id.
                val existingEntry = requestFeedbackQuestionList.firstOrNull {
                    it.id?.equals(requestFeedbackQuestion.id)!!
                }
                // Kept on the question, so the row shows the same text when it is bound again.
                feedbackQuestion.commentResponse=comment
                // Clearing a comment removes its entry from both lists. The first change to a
                // question adds an entry whatever the text is, and a later non-empty change only
                // updates that entry's comment.
                if (existingEntry != null) {
                    if (TextUtils.isEmpty(comment)) {
                        requestFeedbackQuestionList.remove(existingEntry)
                        // This removes by object, which works because the same entry was added to
                        // both lists.
                        body?.feedbackBody!![0]?.requestFeedbackQuestion?.remove(existingEntry)
                    } else {
                        existingEntry.comment=comment
                    }
                } else {
                    requestFeedbackQuestionList.add(requestFeedbackQuestion)
                    body?.feedbackBody!![0]?.requestFeedbackQuestion?.add(requestFeedbackQuestion)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        }.also { holder.textWatcher = it })
    }

    /**
     * `pos` comes from the tag and picks the question to update, while `position` is captured at
     * bind time and only decides whether the bar counts as 11-star.
     */
    private fun setRatingListener(holder: RatingsHolder,position: Int) {
        holder.rbRating.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                val pos: Int = holder.rbRating.getTag(R.string.tag_position) as Int
                val feedbackQuestion: FeedbackQuestion =
                    holder.rbRating.getTag(R.string.tag_item) as FeedbackQuestion
                MiscUtils.hideKeyboard(mainActivity!!, holder.comments)
                // A rating of 0 is not kept on the bar: it is raised to one star. The value saved
                // for this call still comes from the original 0.
                if (rating == 0F) holder.rbRating.rating = 1f
                val isElevenStarBar = this@FeedbackDetailsAdapter.feedbackQuestion?.get(position)?.maxRating == 11
                // With 0 stars the saved value is 0 on an 11-star bar and 1 on other bars.
                // Otherwise it is the star count, minus one on an 11-star bar: 6 stars become 5,
                // and a rebind shows 5 + 1 = 6 stars.
                val value = when (rating) {
                    0f -> if (isElevenStarBar) {
                        0
                    } else {
                        1
                    }
                    else -> if (isElevenStarBar) rating.toInt()-1 else rating.toInt()
                }

                val id = feedbackQuestion.id
                val question = feedbackQuestion.question
                val section = feedbackQuestion.section
                val type = feedbackQuestion.type
                val requestFeedbackQuestion =
                    RequestFeedbackQuestion(id, question, value, section, type?.toUpperCase(), null)

                // Stores the value that is sent, as onBindViewHolder reads it: one below the star
                // count on an 11-star bar.
                this@FeedbackDetailsAdapter.feedbackQuestion?.get(pos)?.ratings = value.toFloat()

                // An existing entry is the same object as the one in `body`, so setting its
                // ratings updates both lists; only new entries are added to both.
                val existingEntry = requestFeedbackQuestionList.filter { it.id == requestFeedbackQuestion.id }.firstOrNull()

                if (existingEntry != null) {
                    val index = requestFeedbackQuestionList.indexOf(existingEntry)
                    requestFeedbackQuestionList[index].ratings = requestFeedbackQuestion.ratings
                } else {
                    requestFeedbackQuestionList.add(requestFeedbackQuestion)
                    body?.feedbackBody!![0]?.requestFeedbackQuestion?.add(requestFeedbackQuestion)
                }
            }
    }

    /**
     * Labels are found by resource name, from `tv_1` up to `tv_<ratings>`, inside the labels row.
     * Ids that resolve to no TextView are skipped.
     */
    private fun showRatingText(holder: RatingsHolder?, ratings: Int) {
        holder?.llRatingNumbers?.let {
            it.visibility = View.VISIBLE
            val params = it.layoutParams
            params.width = widthRatingBar
            it.layoutParams = params
        }
        // The star count and whole-star steps are set inside the loop, so they are applied only
        // when at least one label is found.
        for (i in 1..ratings) {
            val id = mainActivity?.resources?.getIdentifier(
                "tv_$i",
                "id",
                mainActivity?.getPackageName()
            )
            if (id != null && holder != null) {
                val label = holder.llRatingNumbers.findViewById<View>(id)
                if (label is TextView) {
                    label.visibility = View.VISIBLE
                    // An 11-star bar shows the labels 0 to 10, matching the stored value that is
                    // one below the star count. Labels on other bars keep their layout text.
                    if (ratings == 11) {
                        label.text = (i - 1).toString()
                        holder.rbRating.stepSize = 1f
                        holder.rbRating.numStars = ratings
                    } else {
                        holder.rbRating.stepSize = 1f
                        holder.rbRating.numStars = ratings
                    }
                }
            }
        }
    }
}
