package `in`.pellevia.pellevia_flutter.utils.curl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import dc.CurlPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CurlViewTest {
    private val curl = CurlView(RuntimeEnvironment.getApplication())
    private val asked = ArrayList<String>()
    private var label: String? = null

    // The pages the view asks for when it draws, as "index:width".
    private fun drawn(): List<String> {
        asked.clear()
        curl.draw(Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
        return asked.toList()
    }

    private fun drag(fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            curl.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 50f, 0))
        }
    }

    @Test
    fun showsAndTurnsPagesInOneAndTwoPageMode() {
        var size: Pair<Int, Int>? = null
        curl.setSizeChangedObserver(object : CurlView.SizeChangeListener {
            override fun onSizeChanged(width: Int, height: Int) {
                size = width to height
            }
        })
        curl.setPageProvider(object : CurlView.PageInfoListener {
            override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
                asked.add("$index:$width")
                page.setColor(Color.RED, CurlPage.SIDE_FRONT)
            }

            override fun getPageCount() = 4

            override fun updatePageLabel(i: String?) {
                label = i
            }
        })
        curl.layout(0, 0, 200, 100)
        assertEquals(200 to 100, size)

        curl.setViewMode(1)
        curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
        curl.setCurrentIndex(2)
        assertEquals(listOf("2:160"), drawn())

        curl.setViewMode(2)
        curl.setMargins(0f, 0f, 0f, 0f)
        assertEquals(listOf("2:100", "1:100"), drawn())

        drag(150f, 20f)
        assertEquals(3, curl.currentIndex)
        assertEquals("0", label)
        assertEquals(listOf("3:100", "2:100"), drawn())
        drag(150f, 20f)
        assertEquals(3, curl.currentIndex)

        curl.currentIndex = 1
        drag(20f, 150f)
        assertEquals(0, curl.currentIndex)
        assertEquals("1", label)
        assertEquals(listOf("0:100"), drawn())
    }
}
