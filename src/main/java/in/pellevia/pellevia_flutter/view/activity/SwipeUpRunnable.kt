/*
 * Mirrors the leftward drag, simulating a rightward drag on the curl view. Each run dispatches an
 * ACTION_MOVE at the current x, adds 10 to x and reposts itself after 2 ms while x is below
 * targetPosition. Otherwise it sends ACTION_UP at the final x and makes the swipe-right button
 * clickable. The one-element x array is shared across runs, and all events carry the same
 * eventTime.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.view.MotionEvent
import app.attrs.ViewIds

class SwipeUpRunnable internal constructor(
    private val downTime: Long, private val eventTime: Long, private val xPosition: IntArray, private val yPosition: Int,
    private val activity: CurlActivity, private val targetPosition: Int, private val handler: Handler
) : Runnable {
    override fun run() {

        var event = MotionEvent.obtain(
            downTime,
            eventTime,
            MotionEvent.ACTION_MOVE, xPosition[0].toFloat(), yPosition.toFloat(), 0
        )
        activity.getCurl().dispatchTouchEvent(event)
        event.recycle()
        // Starting at 100 with a target of 130, moves go to 100, 110 and 120; x then becomes 130,
        // which is not below the target, so ACTION_UP is sent at 130.
        xPosition[0] += 10
        if (xPosition[0] < targetPosition) {
            handler.postDelayed(this, 2)
        } else {
            event = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP, xPosition[0].toFloat(), yPosition.toFloat(), 0
            )
            activity.getCurl().dispatchTouchEvent(event)
            event.recycle()
            // The swipe-right button is made clickable only after the gesture ends with ACTION_UP.
            activity.findCachedView(ViewIds.swipeRightButton)!!.setClickable(true)
        }
    }

}
