/*
 * A LinearLayoutManager that scales each item by how far its center lies from the RecyclerView's
 * horizontal center, and smooth scrolls so the target item ends centered. Scaling is applied in
 * scrollHorizontallyBy after each scroll. It is rerun with a zero delta after every layout pass,
 * so items are scaled before any scroll. smoothScrollToPosition drives a CenterSmoothScroller at a
 * fixed speed.
 */
package com.vmware.vmwarebriefing.teamDetails

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Recycler

import com.vmware.vmwarebriefing.activity.MainActivity

import kotlin.math.abs
import kotlin.math.min

class CenterLayoutManager : LinearLayoutManager {

    /**
     * With these values s1 is -5, so scale = 1 - 6 * d / (1.2 * mid), clamped at 0.6. For width
     * 1000 (mid 500, d1 600), a centered child stays at 1.0, one 20 px off is at 0.8, and every
     * child 40 px or more away sits at 0.6.
     */
    private val mShrinkDistance = 1.2f
    private val mShrinkAmount = 6f

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )

    constructor(mainActivity: MainActivity) : super(mainActivity)

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // calculateSpeedPerPixel returns milliseconds per pixel, so at 440 dpi each pixel takes
        // about 0.0045 ms.
        val speed = 2f
        val scroller =
            object : CenterSmoothScroller(recyclerView.context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return speed / displayMetrics.densityDpi
                }
            }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        return super.computeScrollVectorForPosition(targetPosition)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: Recycler?, state: RecyclerView.State?): Int {
        return super.scrollVerticallyBy(dy, recycler, state)
    }


    override fun scrollHorizontallyBy(dx: Int, recycler: Recycler?, state: RecyclerView.State?): Int {
        // The scroll runs first, so child positions reflect the new offset before their scale is
        // computed.
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)

        val mid = width / 2.0f
        val d0 = 0f
        val d1 = mShrinkDistance * mid
        val s0 = 1f
        val s1 = 1f - mShrinkAmount

        // Scale each child down by its distance from the horizontal center, never below 0.6
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val childMid =
                (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f
            // Capping the distance at d1 keeps the interpolation within [s1, s0] before the 0.6
            // floor is applied.
            val d = min(d1, abs(mid - childMid))
            var scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0)
            if (scale < 0.6)
                scale = 0.6f
            child.scaleX = scale
            child.scaleY = scale
        }
        return scrolled
    }


    override fun onLayoutChildren(recycler: Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // A zero-distance scroll moves nothing but applies the scaling to the freshly laid-out
        // children.
        scrollHorizontallyBy(0, recycler, state)
    }

    open class CenterSmoothScroller : LinearSmoothScroller {
        constructor(context: Context) : super(context)

        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Returns the shift that puts the view's center on the box's center, ignoring
            // snapPreference. For example, box 0..1000 and view 700..900 give 500 - 800 = -300.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
    }

}
