/*
 * Tests that CircleIndicator marks the pager's current page. It builds a three-page ViewPager with
 * plain views, makes the indicator with a black unselected drawable, and binds the two. The test
 * then reads which dot carries a GradientDrawable before and after the current item changes.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import `in`.pellevia.app.focuzzonedigitalmedia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CircleIndicatorTest {
    @Test
    fun theSelectedDotFollowsThePage() {
        val context = RuntimeEnvironment.getApplication()
        val pager = ViewPager(context)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, item: Any) = view === item
            // Each page is a plain view added to the container and returned as its own key, which
            // isViewFromObject matches by identity.
            override fun instantiateItem(container: ViewGroup, position: Int) = View(context).also { container.addView(it) }
        }
        // Gives the unselected dots a plain colour, so only the selected dot has a
        // GradientDrawable.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ci_drawable_unselected, "@android:color/black").build()
        val indicator = CircleIndicator(context, attrs)
        indicator.setViewPager(pager)
        // The selected dot has the oval drawable, the others the unselected colour.
        val selected = { (0 until indicator.childCount).filter { indicator.getChildAt(it).background is GradientDrawable } }
        assertEquals(listOf(0), selected())

        // The pager is never measured or laid out; the dot is expected to move on setting the
        // current item alone.
        pager.currentItem = 2
        assertEquals(listOf(2), selected())
    }
}
