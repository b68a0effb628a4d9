/*
 * Follows showCurlAlbum end to end. It seeds a database with one landscape album of two orders and
 * music, and writes page images and a music file into app storage. It then calls the method over
 * the engine's messenger and builds CurlActivity from the intent the host recorded. Finally it
 * renders the curl view into a bitmap. The intent extras carry the album, event, size and
 * orientation, and two pixel checks confirm that the first spread is drawn.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import testdata.order
import testdata.page
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import app.database.DbHelper
import dartside.DartSide
import helpers.FileStorage
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Native graphics mode draws real pixels, which the colour checks at the end read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowCurlAlbumTest {
    @Test
    fun showCurlAlbumOpensTheAlbumViewerOnItsFirstSpread() {
        // Gives every media file a 1000 ms duration with no preparation delay, so the album's
        // music can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The database helper is a process-wide instance: this test's database is a new one.
        DbHelper.setInstance(null)
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(host)
        val schema = host.assets.open("schema.sql").bufferedReader().readText()
        // The album's music code m1 matches the m1.mp3 file saved below.
        dart.createDatabase(schema, """{
            "events": [{"code": "E1", "name": "Wedding", "type": 1, "login_required": 0}],
            "albums": [{"code": "A1", "event_code": "E1", "size": "1200x800", "type": 1, "music": "m1",
                        "orders": [${order(1, type = 2)}, ${order(2, type = 2)}]}]}""")
        FileStorage.saveFile(host, "p1.jpg", page(Color.RED, Color.BLUE))
        FileStorage.saveFile(host, "p2.jpg", page(Color.GREEN, Color.YELLOW))
        // The music file's bytes are the bundled default track.
        FileStorage.saveFile(host, "m1.mp3", host.assets.open("default_music.mp3").readBytes())

        val reply = dart.call(host.flutterEngine!!.dartExecutor.binaryMessenger, "showCurlAlbum", mapOf(
            "albumCode" to "A1", "studioId" to "S1", "public_path" to "http://localhost/", "screen_display" to 2,
            "album_view_background_color" to "ffffff,dddddd", "icon_color" to "000000", "icon_background_color" to "ffffff",
            "studio_logo_background_color" to "ffffff", "progress_bar_color" to "ff0000", "can_take_screenshot" to true))

        // The Dart side's awaited call completes.
        assertTrue(reply.answered && reply.error == null)
        // Robolectric records the started intent instead of launching it, and that intent is then
        // used to build the viewer below.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(CurlActivity::class.java.name, started.component!!.className)
        assertEquals("A1", started.getStringExtra("albumCode"))
        assertEquals("E1", started.getStringExtra("eventCode"))
        assertEquals("1200x800", started.getStringExtra("albumSize"))
        // An album 1200 wide by 800 high yields Landscape.
        assertEquals("Landscape", started.getStringExtra("orientation"))

        // visible() attaches the window so the view can be measured and drawn.
        val viewer = Robolectric.buildActivity(CurlActivity::class.java, started).setup().visible().get()
        // Idles the main looper 50 times over roughly a second, which lets background page and
        // music loading post their results before drawing.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val curl = viewer.findViewById<CurlView>(R.id.curl_view)
        // Raw sizes act as measure specs with no mode bits, so once laid out the view is 800 by
        // 400. The centres of its halves are then at x 200 and 600.
        curl.measure(800, 400)
        curl.layout(0, 0, 800, 400)
        val shown = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        curl.draw(Canvas(shown))
        // The first spread: nothing before the first page on the left, the first page's right half.
        assertEquals(Color.WHITE, shown.getPixel(200, 200))
        assertEquals(Color.BLUE, shown.getPixel(600, 200))
    }
}
