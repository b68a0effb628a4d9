/*
 * Tests how SampleActivity turns the image list in its intent into pages and bitmaps. An empty
 * database is created, one page file is stored, and the activity is opened once in each
 * orientation. Private fields are read by reflection to check the path map and the bitmap cache.
 * The curl view's dimension ratio is checked for each orientation.
 */
package `in`.pellevia.pellevia_flutter.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import app.attrs.ViewIds
import app.database.DbHelper
import dartside.DartSide
import helpers.FileStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/**
 * Native graphics give real pixel values, which getPixel checks below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SampleActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads a private field of the activity by reflection.
     */
    private fun field(activity: SampleActivity, name: String): Any =
        SampleActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    @Test
    fun theImagesBecomePagesWithTheirBitmapsAndTheRatioFollowsTheScreen() {
        DbHelper.setInstance(null)
        DartSide(context).createDatabase(context.assets.open("schema.sql").bufferedReader().readText(), "{}")
        val red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileStorage.saveFile(context, "p1-b.png", ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        // Only p1-b.png is stored; p1-a.png and p2-b.png have no file.
        val intent = Intent(context, SampleActivity::class.java)
            .putExtra("key", """{"images":[{"page":1,"path":"p1-b.png"},{"page":2,"path":"p2-b.png"},{"page":1,"path":"p1-a.png"}]}""")
            .putExtra("albumId", "101")

        // The same intent opens a new activity once per orientation.
        for ((orientation, ratio) in listOf("port" to "12:36", "land" to "36:12")) {
            RuntimeEnvironment.setQualifiers("+$orientation")
            val activity = Robolectric.buildActivity(SampleActivity::class.java, intent).setup().get()
            // Paths ending -a take a page's first slot and -b its second, whatever their order in
            // the list: page 1 was given b first. Page 2 has no -a path, so its first slot is
            // empty.
            assertEquals(mapOf(1 to listOf("p1-a.png", "p1-b.png"), 2 to listOf("", "p2-b.png")), field(activity, "pagePaths"))
            // A stored file is decoded; a missing one gives a 10x10 placeholder.
            @Suppress("UNCHECKED_CAST")
            val bitmaps = field(activity, "bitmapCache") as Map<String, Bitmap>
            // Page 2's empty slot gets no cache entry.
            assertEquals(listOf("p1-a.png", "p1-b.png", "p2-b.png"), bitmaps.keys.toList())
            // p1-b.png decodes to the stored red bitmap.
            assertEquals(Color.RED, bitmaps["p1-b.png"]!!.getPixel(0, 0))
            assertEquals(listOf(10, 10), bitmaps["p2-b.png"]!!.let { listOf(it.width, it.height) })
            val curl = activity.findCachedView(ViewIds.sampleCurlView)!!
            assertEquals(ratio, (curl.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        }
    }
}
