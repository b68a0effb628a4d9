/*
 * Tests ZoomImageDialogFragment inside a small host activity that also serves as its ImageLoader.
 * The host records each bitmap name asked for. The test stores one page file and the names of a
 * spread's two halves, then shows the dialog and runs the looper. It checks the pager's two pages,
 * which halves were asked for and drawn, and the window width.
 */
package dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.gallery.ImageLoader
import helpers.FileStorage
import helpers.ImageStorage
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.photoView.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZoomImageDialogFragmentTest {
    /** The album viewer's part here: the bitmaps of the pages shown. */
    class Host : AppCompatActivity(), ImageLoader {
        /**
         * Names the dialog asked the loader for, in order.
         */
        val asked = mutableListOf<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // Set before super.onCreate so the activity is created with the AppCompat theme.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun getBitmap(name: String): Bitmap? {
            asked += name
            return Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)
        }
    }

    @Test
    fun showsTheSpreadsStoredPageAndLeavesAMissingOneBlank() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Only left.jpg is stored; the half names below add -a and -b to a page name, so
        // right-b.jpg has no file.
        FileStorage.saveFile(host, "left.jpg", byteArrayOf(1))
        ImageStorage.saveString(host, "image_name_first", "left-a.jpg")
        ImageStorage.saveString(host, "image_name_second", "right-b.jpg")

        ZoomImageDialogFragment().apply {
            arguments = Bundle().apply { putInt("width", 600); putInt("height", 400); putInt("typeOfScreen", 1) }
        }.show(host.supportFragmentManager, "image")
        // Runs the fragment transaction that show posted, so the fragment can then be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = host.supportFragmentManager.findFragmentByTag("image") as ZoomImageDialogFragment
        val pager = dialog.requireView().findViewById<ViewPager>(R.id.zoom_pager)
        // Measuring and laying out the pager makes it create its page views, which are read from
        // its children below.
        pager.measure(600, 400)
        pager.layout(0, 0, 600, 400)
        assertEquals(2, pager.adapter!!.count)
        // The loader is asked only for the half whose page file exists.
        assertEquals(listOf("left-a.jpg"), host.asked)
        val pages = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<PhotoView>(R.id.imgDisplay) }
        assertNotNull(pages[0].drawable)
        assertNull(pages[1].drawable)
        // The dialog window takes the width given in its arguments.
        assertEquals(600, dialog.dialog!!.window!!.attributes.width)
    }
}
