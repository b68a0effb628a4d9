/*
 * Tests that ExtendedViewPager leaves a drag to a zoomed PhotoView. It calls the pager's private
 * canScroll by reflection, once on an unzoomed photo and once after a two-finger pinch. The pinch
 * is sent as raw MotionEvents around the photo's centre.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import `in`.pellevia.pellevia_flutter.utils.photoView.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtendedViewPagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val photo = PhotoView(context)

    // Two fingers on a horizontal line through the centre, each `spread` from it.
    private fun pinch(action: Int, spread: Float) {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // it = 0 gives x = 200 - spread and it = 1 gives 200 + spread; with spread 90 the fingers
        // are at 110 and 290.
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 200f + (2 * it - 1) * spread; y = 200f } }
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun aZoomedPhotoKeepsTheDragFromThePager() {
        val pager = ExtendedViewPager(context, Robolectric.buildAttributeSet().build())
        // canScroll is private and is reached by reflection. Its arguments are the view, whether
        // to check children, dx, x and y.
        val canScroll = ExtendedViewPager::class.java.getDeclaredMethod(
            "canScroll", View::class.java, Boolean::class.java, Int::class.java, Int::class.java, Int::class.java
        ).apply { isAccessible = true }
        photo.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        photo.layout(0, 0, 400, 400)
        // An unzoomed photo cannot scroll, so the pager may take the drag.
        assertEquals(false, canScroll.invoke(pager, photo, false, -10, 200, 200))

        // The first finger goes down at x = 110, where the pinch's first pointer starts.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110f, 200f, 0))
        // Pointer index 1 goes down. The fingers' gap then grows from 180 to 240 to 360, a twofold
        // pinch.
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90f)
        pinch(MotionEvent.ACTION_MOVE, 120f)
        pinch(MotionEvent.ACTION_MOVE, 180f)
        assertEquals(true, canScroll.invoke(pager, photo, false, -10, 200, 200))
        // Zoomed about its centre, the photo can pan either way, so drags in both directions stay
        // with it.
        assertEquals(true, canScroll.invoke(pager, photo, false, 10, 200, 200))
    }
}
