/*
 * Keeps the dots of a CircleIndicator in step with a ViewPager. On each page selection it stops
 * any running dot animators, gives the previously selected dot the unselected background and the
 * out-animation, then gives the new dot the selected background and the in-animation. The last
 * selected position is stored back on the indicator so the next selection knows which dot to
 * reset. Scroll and scroll-state callbacks do nothing.
 */
package `in`.pellevia.pellevia_flutter.utils

import androidx.viewpager.widget.ViewPager

class CircleIndicatorPageListener internal constructor(private val indicator: CircleIndicator) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {
        // With no adapter or no pages, nothing changes, including the stored last position.
        if (CircleIndicator.getViewPager(indicator)!!.adapter == null ||
            CircleIndicator.getViewPager(indicator)!!.adapter!!.count <= 0
        ) {
            return
        }

        // end() followed by cancel() settles a running animator at its final values before it is
        // given a new target below.
        if (CircleIndicator.getAnimatorOut(indicator)!!.isRunning) {
            CircleIndicator.getAnimatorOut(indicator)!!.end()
            CircleIndicator.getAnimatorOut(indicator)!!.cancel()
        }
        if (CircleIndicator.getAnimatorIn(indicator)!!.isRunning) {
            CircleIndicator.getAnimatorIn(indicator)!!.end()
            CircleIndicator.getAnimatorIn(indicator)!!.cancel()
        }
        // A negative last position skips the reset step, so only the new dot is animated.
        if (CircleIndicator.getLastPosition(indicator) >= 0) {
            val currentIndicator = indicator.getChildAt(CircleIndicator.getLastPosition(indicator))
            if (currentIndicator != null) {
                currentIndicator.setBackgroundResource(CircleIndicator.getUnselectedBackgroundResId(indicator))
                CircleIndicator.getAnimatorOut(indicator)!!.setTarget(currentIndicator)
                CircleIndicator.getAnimatorOut(indicator)!!.start()
            }
        }

        // getChildAt returns null for a position with no matching dot; that dot is skipped, but
        // the position is still recorded.
        val selectedIndicator = indicator.getChildAt(position)
        if (selectedIndicator != null) {
            selectedIndicator.setBackgroundResource(CircleIndicator.getSelectedBackgroundResId(indicator))
            CircleIndicator.getAnimatorIn(indicator)!!.setTarget(selectedIndicator)
            CircleIndicator.getAnimatorIn(indicator)!!.start()
        }
        CircleIndicator.setLastPosition(indicator, position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
