/*
 * A ViewPager that lets children implementing Scrollable decide whether a drag scrolls them rather
 * than turning the page, and that answers false when touch interception throws
 * IllegalArgumentException.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import helpers.Scrollable

class ExtendedViewPager : ViewPager {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Scrollable children decide for themselves whether they can still scroll.
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return if (v is Scrollable) {
            // The delta is negated before it reaches canScrollBy.
            v.canScrollBy(-dx)
        } else {
            super.canScroll(v, checkV, dx, x, y)
        }
    }

    /**
     * On that exception the pager declines to intercept, so the event goes on to its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }
}
