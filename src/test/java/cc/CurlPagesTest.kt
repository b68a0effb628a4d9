package cc

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import `in`.pellevia.pellevia_flutter.view.activity.BubbleTourListenerF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurlPagesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = activity.window.decorView

    private fun found(text: String, flags: Int = View.FIND_VIEWS_WITH_TEXT): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        return ArrayList<View>().also { root.findViewsWithText(it, text, flags) }
    }

    private fun bubble(title: String, target: View) = ShowcaseBuilder(activity).title(title)
        .description("A guide").arrowPosition(ArrowPosition.LEFT).backgroundColor(0xFF3366CC.toInt())
        .image(ColorDrawable(0)).closeActionImage(ColorDrawable(0)).textColor(-1)
        .targetView(target).listener(BubbleTourListenerF())

    @Test
    fun showsTheBubblesOneAfterAnotherUntilClosed() {
        val targets = LinearLayout(activity)
        val share = Button(activity).also { targets.addView(it, 100, 100) }
        val zoom = Button(activity).also { targets.addView(it, 100, 100) }
        activity.setContentView(targets)
        CurlPages().withPages(listOf(bubble("Share", share), bubble("Zoom", zoom), bubble("Music", zoom))).show()
        assertEquals(1, found("Share").size)

        // The target clicked: the bubble goes and the next one shows.
        val at = IntArray(2).also { share.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + 50f, at[1] + 50f, 0))
        }
        assertEquals(0, found("Share").size)
        assertEquals(1, found("Zoom").size)

        // The close icon clicked: the sequence ends.
        found("close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).single().performClick()
        assertEquals(0, found("Zoom").size + found("Music").size)
    }
}
