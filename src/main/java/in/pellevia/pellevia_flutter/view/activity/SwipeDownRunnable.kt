/*
 * Simulates a leftward drag on the curl view. Each run dispatches an ACTION_MOVE at the current x,
 * moves x 10 pixels left and reposts itself after 2 ms until x is no longer past targetPosition.
 * It then sends ACTION_UP and makes the swipe-left button clickable. x lives in a one-element
 * array shared with the caller, so progress carries across runs, and every event reuses the same
 * eventTime.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.view.MotionEvent
import app.attrs.ViewIds
import helpers.AppLogger

class SwipeDownRunnable internal constructor(
    private val downTime: Long, private val eventTime: Long, private val xPosition: IntArray, private val yPosition: Int,
    private val activity: CurlActivity, private val targetPosition: Int, private val handler: Handler
) : Runnable {

    override fun run() {
        var event =
            MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, xPosition[0].toFloat(), yPosition.toFloat(), 0)
        activity.getCurl().dispatchTouchEvent(event)
        event.recycle()
        // Starting at 500 with a target of 470, moves go to 500, 490 and 480; x then becomes 470,
        // which fails the test, so ACTION_UP is sent at 470.
        xPosition[0] -= 10
        if (xPosition[0] > targetPosition) {
            handler.postDelayed(this, 2)
            AppLogger.log("inside if", "inside")
        } else {
            AppLogger.log("inside else", "else")
            event =
                MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, xPosition[0].toFloat(), yPosition.toFloat(), 0)
            activity.getCurl().dispatchTouchEvent(event)
            event.recycle()
            // The button becomes clickable again only after the final ACTION_UP.
            activity.findCachedView(ViewIds.swipeLeftButton)!!.setClickable(true)
        }
        AppLogger.log("delay mills", "delay")
    }
}
