/*
 * Draws one small view per ViewPager page and marks the current page with its own background and a
 * scale animation. The constructor reads the styled attributes, fills in defaults for anything
 * left unset and builds four animators; setViewPager then builds the row of dots and hooks a page
 * listener into the pager. That listener, a separate class, reaches this view's private state
 * through the companion helpers. The data set observer rebuilds the row when the adapter's count
 * stops matching the number of dots. currentPosition holds the last selected index, with -1
 * meaning none yet.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Interpolator
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import `in`.pellevia.app.focuzzonedigitalmedia.R
import java.util.Objects

class CircleIndicator : LinearLayout {

    private val defaultSizeDp = 5
    /**
     * -1 marks size and margin as unset; initialize replaces any value still negative with the 5
     * dp default.
     */
    private var indicatorMargin: Int = -1
    private var indicatorWidth: Int = -1
    private var indicatorHeight = -1
    /**
     * Assigned in initialize, which the constructor always runs, so all four exist before any dot
     * is built.
     */
    private lateinit var scaleInAnimator: Animator
    private lateinit var scaleOutAnimator: Animator
    private lateinit var zeroDurationInAnimator: Animator
    private lateinit var zeroDurationOutAnimator: Animator
    private var animatorResId = R.animator.scale_with_alpha
    /**
     * 0 means no reverse animator resource, in which case loadReverseAnimator plays the forward
     * animator backwards.
     */
    private var animatorReverseResId = 0
    private var backgroundResId = R.drawable.circle_indicator_radius
    private var backgroundReverseResId = R.drawable.circle_indicator_radius
    private var viewPager: ViewPager? = null
    /**
     * Stays -1 until a page is recorded; setViewPager resets it to -1 so the current item is
     * treated as a new selection.
     */
    private var currentPosition = -1
    private val pageChangeListener = CircleIndicatorPageListener(this)
    private val dataSetObserver = IndicatorDataSetObserver(this)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun addIndicatorView(
        orientation: Int,
        backgroundResId: Int,
        scaleAnimator: Animator
    ) {
        // One animator object is reused for every new dot, so a run still in progress is finished
        // before it is aimed at the next view.
        if (scaleAnimator.isRunning) {
            scaleAnimator.end()
            scaleAnimator.cancel()
        }
        val view = View(context)
        view.setBackgroundResource(backgroundResId)
        addView(view, indicatorWidth, indicatorHeight)

        // The params addView created are cast to LinearLayout's type so that margins can be set on
        // them.
        val params = view.layoutParams as LayoutParams

        // Spacing goes on the axis the row runs along: above and below in a column, left and right
        // in a row, so two neighbours with 5 dp margins sit 10 dp apart.
        if (orientation == VERTICAL) {
            params.topMargin = indicatorMargin
            params.bottomMargin = indicatorMargin
        } else {
            params.leftMargin = indicatorMargin
            params.rightMargin = indicatorMargin
        }
        view.layoutParams = params

        // The zero-duration animators passed in by createIndicators apply their end values at
        // once, so the dot shows its final look without a visible transition.
        scaleAnimator.setTarget(view)
        scaleAnimator.start()
    }

    private fun initialize(context: Context) {
        // Only values readAttributes left negative get the default; at density 2.0 that is 10 px.
        indicatorWidth = if (indicatorWidth < 0) dpToPx(defaultSizeDp.toFloat()) else indicatorWidth
        indicatorHeight = if (indicatorHeight < 0) dpToPx(defaultSizeDp.toFloat()) else indicatorHeight
        indicatorMargin = if (indicatorMargin < 0) dpToPx(defaultSizeDp.toFloat()) else indicatorMargin

        animatorResId =
            if (animatorResId == 0) R.animator.scale_with_alpha else animatorResId

        scaleInAnimator = loadAnimator(context)
        // Zero-duration copies are used when the row is rebuilt, so dots take their selected or
        // unselected look without animating.
        zeroDurationInAnimator = loadAnimator(context).apply {
            duration = 0
        }

        scaleOutAnimator = loadReverseAnimator(context)
        zeroDurationOutAnimator = loadReverseAnimator(context).apply {
            duration = 0
        }

        backgroundResId = if (backgroundResId == 0) R.drawable.circle_indicator_radius else backgroundResId
        // With no separate unselected drawable, unselected dots use the selected background.
        backgroundReverseResId = if (backgroundReverseResId == 0) backgroundResId else backgroundReverseResId
    }

    private fun loadReverseAnimator(context: Context): Animator {
        val scaleAnimator: Animator
        if (animatorReverseResId == 0) {
            scaleAnimator = AnimatorInflater.loadAnimator(context, animatorResId)
            scaleAnimator.apply {
                // ReverseInterpolator maps progress p to |1 - p|, so the forward animation runs
                // from its end back to its start; p = 0.25 becomes 0.75.
                interpolator = ReverseInterpolator()
            }

        } else {
            scaleAnimator = AnimatorInflater.loadAnimator(context, animatorReverseResId)
        }
        return scaleAnimator
    }

    private fun loadAnimator(context: Context): Animator {
        return AnimatorInflater.loadAnimator(context, animatorResId)
    }

    /**
     * Rebuilds every dot from scratch and needs both the pager and its adapter set, otherwise the
     * !! throws; a count of zero or less leaves the row empty.
     */
    private fun createIndicators() {
        removeAllViews()
        val adapter = viewPager!!.adapter!!
        val count = adapter.count
        if (count <= 0) {
            return
        }

        val currentOrientation = orientation

        val currentPos = viewPager!!.currentItem

        var i = 0
        while (i < count) {
            // Only the pager's current item gets the selected drawable and the zero-duration in
            // animator; every other page gets the unselected drawable and the reversed one.
            if (currentPos == i) {
                addIndicatorView(currentOrientation, backgroundResId, zeroDurationInAnimator)
            } else {
                addIndicatorView(
                    currentOrientation,
                    backgroundReverseResId,
                    zeroDurationOutAnimator
                )
            }
            i++
        }
    }

    private fun dpToPx(dp: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 +
        // 0.5 = 8 px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.also {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CircleIndicator)

            indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1)
            indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1)
            indicatorMargin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1)

            animatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator, R.animator.scale_with_alpha)
            animatorReverseResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0)
            backgroundResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.circle_indicator_radius)
            backgroundReverseResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, backgroundResId)

            // Any value other than VERTICAL, including the missing default -1, gives a horizontal
            // row.
            val orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1)
            setOrientation(if (orientation == VERTICAL) VERTICAL else HORIZONTAL)

            val gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1)
            // A missing gravity reads as -1 and falls back to centring the dots.
            setGravity(if (gravity >= 0) gravity else Gravity.CENTER)

            // The TypedArray must be recycled once read so the framework can reuse it.
            typedArray.recycle()
        }
    }

    /**
     * Attributes must be read before initialize, which fills defaults only for what they left
     * unset.
     */
    private fun init(context: Context, attrs: AttributeSet) {
        readAttributes(context, attrs)
        initialize(context)
    }

    /**
     * This class never registers the observer itself; it only reacts once registered with the
     * pager's adapter.
     */
    fun getDataSetObserver(): DataSetObserver {
        return dataSetObserver
    }

    /**
     * With no pager, requireNonNull throws a NullPointerException carrying this message; removing
     * before adding keeps repeated calls from registering the same listener twice.
     */
    fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener) {
        if (viewPager == null) {
            Objects.requireNonNull<ViewPager>(viewPager, "can not find Viewpager , setViewPager first")
        }
        viewPager!!.removeOnPageChangeListener(onPageChangeListener)
        viewPager!!.addOnPageChangeListener(onPageChangeListener)
    }

    /**
     * Without an adapter only the pager reference is kept; no dots are built and no listener is
     * added.
     */
    fun setViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        val adapter = viewPager.adapter
        if (adapter != null) {
            currentPosition = -1
            createIndicators()
            val vp = this.viewPager
            if (null != vp) {
                vp.removeOnPageChangeListener(pageChangeListener)
                vp.addOnPageChangeListener(pageChangeListener)
                // Invoked at once with the current item, right after currentPosition was reset to
                // -1.
                pageChangeListener.onPageSelected(vp.currentItem)
            }
        }
    }

    // The page listener's access to the indicator's state.
    companion object {
        fun getViewPager(indicator: CircleIndicator) = indicator.viewPager
        fun getAnimatorOut(indicator: CircleIndicator) = indicator.scaleOutAnimator
        fun getAnimatorIn(indicator: CircleIndicator) = indicator.scaleInAnimator
        fun getLastPosition(indicator: CircleIndicator) = indicator.currentPosition
        fun setLastPosition(indicator: CircleIndicator, position: Int) { indicator.currentPosition = position }
        fun getUnselectedBackgroundResId(indicator: CircleIndicator) = indicator.backgroundReverseResId
        fun getSelectedBackgroundResId(indicator: CircleIndicator) = indicator.backgroundResId
    }

    private class ReverseInterpolator : Interpolator {
        override fun getInterpolation(value: Float): Float {
            return Math.abs(1.0f - value)
        }
    }

    // Rebuilds the indicators when the adapter's page count changes.
    private class IndicatorDataSetObserver(private val indicator: CircleIndicator) : DataSetObserver() {
        /**
         * Example: 5 dots and the adapter now reports 5, nothing happens; it reports 3, the row is
         * rebuilt with 3 dots.
         */
        override fun onChanged() {
            super.onChanged()
            indicator.viewPager?.apply {
                // The !! throws if the pager lost its adapter while this observer is still
                // registered.
                val count = adapter!!.count
                val newCount = indicator.childCount
                if (count == newCount) {
                    // No change
                    return
                }
                // The current item is kept only if the last position still fits: last position 4
                // with the count dropping to 3 gives -1.
                val newCurrentItem = if (indicator.currentPosition < count) currentItem else -1
                indicator.currentPosition = newCurrentItem
                indicator.createIndicators()
            }
        }
    }

}
