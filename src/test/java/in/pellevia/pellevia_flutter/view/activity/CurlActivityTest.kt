/*
 * Tests CurlActivity, the page-turning album viewer, end to end. setUp seeds album 101 with three
 * two-colour double pages and its track, and stores their files. open then launches the viewer the
 * way the app does, through MainActivity's Dart call, and settles the main looper. Tests read the
 * drawn colours of each spread's halves and the views' state. They also check database rows, the
 * media player, dialogs and toasts. Tests that fetch from the network run a local server over a
 * temporary folder, with the base URL property pointing at it only while they run. waitFor polls
 * for work done on other threads.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import testdata.order
import testdata.page
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import app.database.DbHelper
import dartside.DartSide
import helpers.FileStorage
import helpers.ImageStorage
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog
import config.ApiConfig
import org.robolectric.shadows.util.DataSource
import android.widget.ImageView
import android.widget.TextView
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import server.PelleviaServer
import java.io.File
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CurlActivityTest {
    /**
     * A fresh folder for each test; withServer makes its server folder here.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Tracks of an hour, longer than a test runs the looper: at a track's end the shadow player's restart
        // (the completion listener's seekTo and start) can keep the looper busy for ever.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // As on a device, a player call in the wrong state throws.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        DbHelper.setInstance(null)
        // Album 101 has three double pages (type 2) and the track m1. Several tests rewrite these
        // rows with execute before opening.
        DartSide(context).createDatabase(context.assets.open("schema.sql").bufferedReader().readText(), """{
            "events": [{"code": "E1", "name": "Wedding", "type": 1, "login_required": 0}],
            "albums": [{"code": "101", "event_code": "E1", "size": "1200x800", "type": 1, "music": "m1",
                        "orders": [${order(1, type = 2)}, ${order(2, type = 2)}, ${order(3, type = 2)}]}]}""")
        // Each page file has a left and a right colour, so the two halves of a spread can be told
        // apart by pixel.
        FileStorage.saveFile(context, "p1.jpg", page(Color.RED, Color.BLUE))
        FileStorage.saveFile(context, "p2.jpg", page(Color.GREEN, Color.YELLOW))
        FileStorage.saveFile(context, "p3.jpg", page(Color.CYAN, Color.MAGENTA))
        // The track is stored from the default asset, so the track-download test can compare bytes
        // with it.
        FileStorage.saveFile(context, "m1.mp3", context.assets.open("default_music.mp3").readBytes())
    }

    /**
     * Opens the album as the app does: the Dart side asks MainActivity, which starts the viewer.
     * [created] runs between the viewer's onCreate and its start.
     */
    private fun open(screenshots: Boolean = true, publicPath: String = "http://localhost/", created: (CurlActivity) -> Unit = {}): ActivityController<CurlActivity> {
        // The viewer's intent comes from MainActivity's handling of the Dart call, so these
        // arguments reach it as the app passes them.
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DartSide(host).call(host.flutterEngine!!.dartExecutor.binaryMessenger, "showCurlAlbum", mapOf(
            "albumCode" to "101", "studioId" to "S1", "public_path" to publicPath, "screen_display" to 2,
            "album_view_background_color" to "ffffff,dddddd", "icon_color" to "000000", "icon_background_color" to "ffffff",
            "studio_logo_background_color" to "ffffff", "progress_bar_color" to "ff0000", "can_take_screenshot" to screenshots))
        // Only create runs here, leaving room for created before start.
        val controller = Robolectric.buildActivity(CurlActivity::class.java, shadowOf(host).nextStartedActivity).create()
        created(controller.get())
        controller.start().postCreate(null).resume().visible()
        settle()
        return controller
    }

    /** Lets the main looper run until the downloads (on other threads) have brought what is awaited. */
    private fun waitFor(done: () -> Boolean) {
        // At most 400 rounds. Each sleeps 30 × 5 ms inside settle and 50 ms here, about 80 seconds
        // in all before the last check fails the test.
        repeat(400) {
            if (done()) return
            settle()
            Thread.sleep(50)
        }
        // One more check after the last round, with this message on failure.
        assertTrue("waited in vain", done())
    }

    /** A server stand-in over a data folder made by [fill], which the app's setting points at while [run] runs. */
    private fun withServer(fill: (File) -> Unit, run: (PelleviaServer) -> Unit) {
        // The folder name is fixed, and TemporaryFolder will not make the same folder twice, so
        // withServer can run only once per test.
        val data = folder.newFolder("server")
        // Page and track files are served from files/; fill adds albums/ or events/ where a test
        // needs them.
        File(data, "files").mkdirs()
        fill(data)
        val server = PelleviaServer(data).start()
        // The app reads its base URL from this system property while it is set.
        System.setProperty(ApiConfig.BASE_URL_SETTING, server.baseUrl)
        try {
            run(server)
        } finally {
            // Cleared and stopped even when run fails, so the next test does not reach this
            // server.
            System.clearProperty(ApiConfig.BASE_URL_SETTING)
            server.stop()
        }
    }

    /**
     * Flags 0 is OPEN_READWRITE. Each helper opens the file anew and closes it after one
     * statement.
     */
    private fun database() = SQLiteDatabase.openDatabase(context.getDatabasePath("pelleviaMobile.db").path, null, 0)

    private fun execute(sql: String, vararg args: Any) = database().use { it.execSQL(sql, args) }

    /**
     * The first column of the first row as text, or null when there is no row; count(*) comes back
     * as, say, "0".
     */
    private fun query(sql: String): String? = database().use { db ->
        db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * Each round moves the main looper's clock 50 ms and runs what is due, then sleeps 5 ms so
     * other threads can post. 30 rounds advance 1.5 s.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }

    /**
     * Samples the centres of the left and right halves of an 800x400 drawing, so a spread reads as
     * a pair of colours.
     */
    private fun shown(activity: CurlActivity): Pair<Int, Int> {
        val curl = activity.findViewById<CurlView>(R.id.curl_view)
        curl.measure(800, 400)
        curl.layout(0, 0, 800, 400)
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        curl.draw(Canvas(bitmap))
        return bitmap.getPixel(200, 200) to bitmap.getPixel(600, 200)
    }

    @Test
    fun theRightAndLeftButtonsTurnThePages() {
        val activity = open().get()
        // The opening spread is white on the left and blue, p1's right colour, on the right.
        assertEquals(Color.WHITE to Color.BLUE, shown(activity))
        for ((colours, name) in listOf((Color.GREEN to Color.YELLOW) to "p2", (Color.CYAN to Color.MAGENTA) to "p3")) {
            // Each next shows the following page whole: p2 as green and yellow, then p3 as cyan
            // and magenta.
            activity.findViewById<View>(R.id.curl_imageView_slider_next).performClick()
            settle()
            assertEquals(colours, shown(activity))
            // updatePage stores the names of the spread shown, for the zoom dialog.
            assertEquals(listOf("$name-a.jpg", "$name-b.jpg"), listOf("image_name_first", "image_name_second").map { ImageStorage.getString(activity, it, "") })
        }
        repeat(2) {
            activity.findViewById<View>(R.id.curl_imageView_slider_previous).performClick()
            settle()
        }
        // Two previous clicks return to the opening spread.
        assertEquals(Color.WHITE to Color.BLUE, shown(activity))
        // Each button is disabled while its drag runs and enabled again after it.
        assertTrue(listOf(R.id.curl_imageView_slider_next, R.id.curl_imageView_slider_previous).all { activity.findViewById<View>(it).isClickable })
    }

    @Test
    fun theSliderButtonShowsAndHidesTheSlider() {
        val activity = open().get()
        val slider = activity.findViewById<RecyclerView>(app.attrs.ViewIds.imageview_slider_recyclerView)
        assertEquals(View.VISIBLE, slider.visibility)
        activity.findViewById<View>(R.id.curl_imageView_slider).performClick()
        settle()
        // The slider is hidden as INVISIBLE, which keeps its place in the layout.
        assertEquals(View.INVISIBLE, slider.visibility)
    }

    @Test
    fun theZoomButtonOpensTheZoomDialog() {
        val activity = open().get()
        activity.findViewById<View>(R.id.curl_imageView_slider_target).performClick()
        // Dispatching the curl view's pre-draw pass runs what the click left for it before the
        // dialog is looked up.
        activity.findViewById<View>(R.id.curl_view).viewTreeObserver.dispatchOnPreDraw()
        settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("image")!!
        val curl = activity.findViewById<View>(R.id.curl_view)
        // The dialog is given the curl view's measured size.
        assertEquals(curl.measuredWidth to curl.measuredHeight, dialog.requireArguments().let { it.getInt("width") to it.getInt("height") })
    }

    @Test
    fun screenshotsAreBlockedUnlessAllowed() {
        // With screenshots not allowed, the window carries FLAG_SECURE.
        assertTrue(open(screenshots = false).get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun aMissingPageIsDownloadedFromTheServerWithTheProgressShown() {
        // The one page missing is the single second page, which fills the right half of spread 1.
        execute("UPDATE albums SET orders = ?", "[${order(1, type = 2)}, ${order(2)}, ${order(3, type = 2)}]")
        // p2.jpg is then only on the server, as one green page.
        FileStorage.getFile(context, "p2.jpg").delete()
        withServer({ data -> File(data, "files/p2.jpg").writeBytes(page(Color.GREEN)) }) { server ->
            val activity = open(publicPath = server.filesUrl).get()
            // While the download runs, progress shows as a whole percentage.
            assertTrue(activity.findViewById<TextView>(R.id.progress_text).text.matches(Regex("\\d+%")))
            // Waits until each page's status is true and the progress layout is gone.
            waitFor { CurlActivity.imageDownloadStatusMap.values.all { it } && activity.findViewById<View>(app.attrs.ViewIds.progress_layout).visibility == View.GONE }
            assertEquals("100%", activity.findViewById<TextView>(R.id.progress_text).text)
            // The viewer sets the album up again half a second after the last page came.
            settle()
            // All three pages end up true in the shared status map.
            assertEquals(mapOf("p1.jpg" to true, "p2.jpg" to true, "p3.jpg" to true), CurlActivity.imageDownloadStatusMap.toMap())
            activity.findViewById<View>(R.id.curl_imageView_slider_next).performClick()
            settle()
            // The next spread's right half is the downloaded green page.
            assertEquals(Color.GREEN, shown(activity).second)
        }
    }

    @Test
    fun aPageMissingFromTheBitmapCacheIsReadFromItsFileEvenWithAHyphenInItsName() {
        execute("UPDATE albums SET orders = ?", "[${order(1, name = "p-1", type = 2)}, ${order(2, type = 2)}]")
        FileStorage.saveFile(context, "p-1.jpg", page(Color.RED, Color.BLUE))
        val activity = open().get()
        (CurlActivity::class.java.getDeclaredField("imageCache").apply { isAccessible = true }.get(activity) as cache.BitmapCache).clearCache()
        // With the bitmap cache emptied, the page file is the only source. p-1's halves take -a
        // and -b like any page, so the right half's file must be found as p-1.jpg.
        assertEquals(Color.WHITE to Color.BLUE, shown(activity))
    }

    @Test
    fun aRecycledSliderRowShowsBothSlotsAgain() {
        // Spread 2 holds only the single page p2 on its right; spread 3 holds both halves of p3.
        execute("UPDATE albums SET orders = ?", "[${order(1, type = 2)}, ${order(2)}, ${order(3, type = 2)}]")
        val slider = open().get().findViewById<RecyclerView>(app.attrs.ViewIds.imageview_slider_recyclerView)
        val adapter = slider.adapter!!
        // One holder is bound twice, as a recycled row would be.
        val holder = adapter.createViewHolder(slider, 0)
        adapter.bindViewHolder(holder, 1)
        // The spread with only p2 hides its first slot.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.layout1).visibility)
        adapter.bindViewHolder(holder, 2)
        // Rebinding to a full spread shows both slots again and hides the spacing view, so each
        // bind must undo what an earlier one hid.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.layout1, R.id.layout2, R.id.spacingView).map { holder.itemView.findViewById<View>(it).visibility })
    }

    @Test
    fun aDragTurnsThePageAndPickingASpreadInTheSliderShowsIt() {
        val activity = open().get()
        val curl = activity.findViewById<CurlView>(R.id.curl_view)
        // A drag from x = 700 to x = 100 across the 800-wide view turns forward one spread.
        curl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700f, 200f, 0))
        curl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400f, 200f, 0))
        curl.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100f, 200f, 0))
        settle()
        assertEquals(Color.GREEN to Color.YELLOW, shown(activity))

        val slider = activity.findViewById<RecyclerView>(app.attrs.ViewIds.imageview_slider_recyclerView)
        // Laying out the slider makes it create its rows, so child 2 is the third spread's row.
        slider.measure(800, 100)
        slider.layout(0, 0, 800, 100)
        assertEquals(3, slider.adapter!!.itemCount)
        // Picking the third spread shows p3.
        slider.getChildAt(2).findViewById<View>(R.id.res1).performClick()
        settle()
        assertEquals(Color.CYAN to Color.MAGENTA, shown(activity))
    }

    @Test
    fun portraitAndSquareAlbumsShowOnePageAtATime() {
        for (size in listOf("800x1200", "800x800")) {
            // The album size sets the layout: 800x1200 is portrait and 800x800 square, against the
            // seeded 1200x800.
            execute("UPDATE albums SET size = ?", size)
            val curl = open().get().findViewById<CurlView>(R.id.curl_view)
            curl.measure(400, 800)
            curl.layout(0, 0, 400, 800)
            val shown = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
            curl.draw(Canvas(shown))
            // In a 400x800 view, the centre shows blue, p1's right colour, in both shapes.
            assertEquals(size, Color.BLUE, shown.getPixel(200, 400))
        }
    }

    @Test
    fun encryptedPagesAreShownWithThePassphrase() {
        System.setProperty(FileStorage.PASSPHRASE_SETTING, "0123456789abcdef")
        try {
            // The page is stored encrypted with the same passphrase the property gives.
            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", BouncyCastleProvider())
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("0123456789abcdef".toByteArray(), "AES"))
            FileStorage.saveFile(context, "p1.jpg", cipher.doFinal(page(Color.RED, Color.BLUE)))
            assertEquals(Color.WHITE to Color.BLUE, shown(open().get()))
        } finally {
            System.clearProperty(FileStorage.PASSPHRASE_SETTING)
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun anOfflineStartTellsTheUserAndShowsWhatIsStored() {
        // No active network, as the app sees it.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // p3.jpg is missing and cannot be fetched while offline.
        FileStorage.getFile(context, "p3.jpg").delete()
        val activity = open().get()
        assertEquals(context.getString(R.string.try_to_connect), ShadowToast.getTextOfLatestToast())
        // The stored pages are still shown.
        assertEquals(Color.WHITE to Color.BLUE, shown(activity))
    }

    @Test
    fun aResultOfRequestOneReopensTheAlbum() {
        val activity = open().get()
        // onActivityResult is protected, so it is called by reflection, with request code 1 and no
        // data.
        CurlActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, 1, Activity.RESULT_OK, null)
        val reopened = shadowOf(activity).nextStartedActivity
        // The new start carries the album, its track and its event.
        assertEquals(listOf("101", "m1", "E1"), listOf("albumCode", "musicFileName", "eventCode").map { reopened.getStringExtra(it) })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePageIsKeptOverAPauseAndTheBitmapCacheFollowsTheActivity() {
        val controller = open()
        val activity = controller.get()
        repeat(2) {
            activity.findViewById<View>(R.id.curl_imageView_slider_next).performClick()
            settle()
        }
        assertEquals(Color.CYAN to Color.MAGENTA, shown(activity))
        controller.pause()
        settle()
        // Pausing flushes the cache: the pages shown are written to its folder.
        val cache = File(context.cacheDir, ".images/ai")
        // Paused on p3, the cache folder holds p3's right half under its half name.
        assertTrue(File(cache, "p3-b.jpg").exists())
        // Moving the curl view to the start while paused checks that resume restores the page kept
        // at the pause, not the view's index.
        activity.findViewById<CurlView>(R.id.curl_view).currentIndex = 0
        controller.resume()
        settle()
        assertEquals(Color.CYAN to Color.MAGENTA, shown(activity))

        // Leaving with back clears the cache.
        activity.onBackPressed()
        settle()
        // listFiles is not null, so the folder stays; only its files go.
        assertEquals(0, cache.listFiles()!!.size)
    }

    @Test
    fun aShorterAlbumOpensOnItsLastSpreadAfterALongerOnesPause() {
        FileStorage.saveFile(context, "p4.jpg", page(Color.BLACK, Color.GRAY))
        FileStorage.saveFile(context, "p5.jpg", page(Color.BLACK, Color.GRAY))
        // Five double pages give five spreads.
        execute("UPDATE albums SET orders = ?", "[${(1..5).joinToString { order(it, type = 2) }}]")
        val longer = open()
        // Four next clicks reach the fifth spread, index 4.
        repeat(4) {
            longer.get().findViewById<View>(R.id.curl_imageView_slider_next).performClick()
            settle()
        }
        // Paused, not finished, so its position is kept for the next open.
        longer.pause()
        execute("UPDATE albums SET orders = ?", "[${(1..3).joinToString { order(it, type = 2) }}]")
        val activity = open().get()
        // The shorter album has spreads 0 to 2, so the kept index 4 is expected to open on spread
        // 2, p3.
        assertEquals(Color.CYAN to Color.MAGENTA, shown(activity))
        activity.findViewById<View>(R.id.curl_imageView_slider_previous).performClick()
        settle()
        assertEquals(Color.GREEN to Color.YELLOW, shown(activity))
    }

    private fun player(activity: CurlActivity) =
        CurlActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as MediaPlayer

    /** The texts of the guide bubbles shown over the activity. */
    private fun bubbles(activity: CurlActivity): List<String> {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // Button labels are left out, so only the bubbles' texts count.
            if (view is TextView && view !is android.widget.Button) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        // Only the decor view's children after its first are searched.
        val decor = activity.window.decorView as ViewGroup
        (1 until decor.childCount).forEach { collect(decor.getChildAt(it)) }
        return texts
    }

    @Test
    fun theAlbumsMusicPlaysAndTheMuteChoiceIsRemembered() {
        val controller = open()
        val activity = controller.get()
        assertTrue(player(activity).isPlaying)
        // The screen's pause pauses the music, and its resume plays it on from where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        controller.pause()
        val position = player(activity).currentPosition
        assertFalse(player(activity).isPlaying)
        controller.resume()
        assertTrue(player(activity).isPlaying)
        // Resume plays on from the paused position.
        assertEquals(position, player(activity).currentPosition)
        assertTrue(position > 0)
        activity.findViewById<View>(R.id.curl_imageView_music).performClick()
        // The music button mutes.
        assertFalse(player(activity).isPlaying)
        activity.finish()

        // Opened muted, it stays silent over the screen's pause and resume, and plays when unmuted.
        val again = open().pause().resume().get()
        // The next open remembers the mute: even after a pause and a resume, the player stays
        // silent.
        assertFalse(player(again).isPlaying)
        again.findViewById<View>(R.id.curl_imageView_music).performClick()
        assertTrue(player(again).isPlaying)
    }

    @Test
    fun shareSendsTheEventOrTheApp() {
        val activity = open().get()
        activity.findViewById<View>(R.id.curl_view_share).performClick()
        // The share button starts a chooser; the shared intent is its EXTRA_INTENT.
        val event = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(context.getString(R.string.share_event_text, "Wedding", "E1"), event.getStringExtra(Intent.EXTRA_TEXT))

        // An event of type 2 shares the app instead, with the package name in the text.
        execute("UPDATE events SET type = ?", 2)
        val appShare = open().get()
        appShare.findViewById<View>(R.id.curl_view_share).performClick()
        val app = shadowOf(appShare).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(context.getString(R.string.share_app_text, context.packageName), app.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theMenuButtonClosesAndOpensTheMenuInEachLayout() {
        // Each album shape has its own dimension for the share icon's X offset.
        for ((size, shareX) in listOf("1200x800" to R.dimen.standard_270, "800x1200" to R.dimen.portrait_share_icon_x_axis, "800x800" to R.dimen.square_share_icon_x_axis)) {
            execute("UPDATE albums SET size = ?", size)
            val activity = open().get()
            val share = activity.findViewById<View>(R.id.share_button_layout)
            // Open from the start, the icons moved out to their places.
            assertEquals(size, context.resources.getDimension(shareX), share.translationX)
            // The page button closes the menu: the share layout is hidden and moved back to 0.
            activity.findViewById<View>(R.id.curl_imageView_page_id).performClick()
            settle()
            assertEquals(size, View.GONE to 0f, share.visibility to share.translationX)
            activity.findViewById<View>(R.id.curl_imageView_page_id).performClick()
            settle()
            // A second click opens the menu again at the same offset.
            assertEquals(size, View.VISIBLE to context.resources.getDimension(shareX), share.visibility to share.translationX)
            // Finished before the next shape's open.
            activity.finish()
        }
    }

    @Test
    fun aTapAtEachControlsCentreReachesItsHandlerInEachLayout() {
        ImageStorage.putInt(context, "guideView_completed_album_bottom", 2)
        for ((size, screen) in listOf("1200x800" to "w640dp-h360dp", "800x1200" to "w360dp-h640dp", "800x800" to "w360dp-h640dp")) {
            execute("UPDATE albums SET size = ?", size)
            // The screen is landscape for 1200x800 and portrait for the other shapes.
            RuntimeEnvironment.setQualifiers(screen)
            val activity = open().get()
            val curl = activity.findViewById<CurlView>(R.id.curl_view)
            val share = activity.findViewById<View>(R.id.share_button_layout)
            // Each control, shown where the open menu put it, is tapped at its centre; its handler changes what is probed.
            fun tap(id: Int, probe: () -> Any?) {
                val view = activity.findViewById<View>(id)
                // The bounds in the window, as turned and moved (the menu button is turned).
                val at = Rect()
                // The control must be shown with a visible rectangle; its description names it in
                // the failure message.
                assertTrue("$size ${view.contentDescription}", view.isShown && view.getGlobalVisibleRect(at))
                val before = probe()
                listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                    // The events go through the decor view, so they reach whichever view is on top
                    // at that point, not the control directly.
                    activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at.exactCenterX(), at.exactCenterY(), 0))
                }
                settle()
                assertTrue("$size ${view.contentDescription}", before != probe())
            }
            // The menu button is tapped twice: the first tap changes the share offset and the
            // second changes it back, leaving the menu open for the other taps.
            tap(R.id.fab) { share.translationX }
            tap(R.id.fab) { share.translationX }
            tap(R.id.curl_imageView_slider) { activity.findViewById<View>(R.id.recycler_view_image).visibility }
            // The probe itself runs the pre-draw pass and settles, so the zoom dialog appears in
            // the value taken after the tap.
            tap(R.id.curl_imageView_slider_target) { curl.viewTreeObserver.dispatchOnPreDraw(); settle(); activity.supportFragmentManager.findFragmentByTag("image") }
            tap(R.id.curl_imageView_slider_next) { curl.currentIndex }
            tap(R.id.curl_imageView_slider_previous) { curl.currentIndex }
            tap(R.id.curl_imageView_music) { player(activity).isPlaying }
            tap(R.id.curl_view_share) { shadowOf(activity).peekNextStartedActivity() }
            // Closing only marks the activity finishing, so the info button can still be tapped
            // after it.
            tap(R.id.curl_imageView_close) { activity.isFinishing }
            tap(R.id.curl_view_info) { bubbles(activity).size }
        }
    }

    @Test
    fun helpShowsTheGuidesAndTheFirstRunGuideShowsOnce() {
        val activity = open().get()
        // The first-run guide (moving left and right) shows once.
        assertEquals(context.getString(R.string.move_left_album_view_page_title), bubbles(activity).first())
        // Finished, so the next open is a new viewer.
        activity.finish()

        val again = open().get()
        // The second open shows no guide.
        assertEquals(emptyList<String>(), bubbles(again))
        again.findViewById<View>(R.id.curl_view_info).performClick()
        // The info button shows the guide again.
        assertEquals(context.getString(R.string.move_left_album_view_page_title), bubbles(again).first())
    }

    @Test
    fun theStudioLogoIsShownFromStorageElseDownloadedFirst() {
        // Adds the logo file, mode 1 and not downloaded, to the files table.
        execute("INSERT INTO jvt_files (code, name, extension, mode, downloaded) VALUES (?, ?, ?, ?, ?)", 50, "logo", ".png", 1, 0)
        // Tags file 50 as the studio logo.
        execute("INSERT INTO jvt_file_connectors (code, jvt_file_code, tag) VALUES (?, ?, ?)", "c50", 50, "studio_logo")
        withServer({ data -> File(data, "files/logo.png").writeBytes(page(Color.RED)) }) { server ->
            val downloaded = open(publicPath = server.filesUrl).get()
            // Waits for the logo to be shown after its download.
            waitFor { downloaded.findViewById<ImageView>(R.id.thumb_view_bitmap).drawable != null }
            assertTrue(FileStorage.getFile(context, "logo.png").exists())
        }
        // Stored now, it is shown without the server.
        assertNotNull(open().get().findViewById<ImageView>(R.id.thumb_view_bitmap).drawable)
    }

    @Test
    fun aMissingTrackIsDownloadedAndPlayed() {
        // The stored track is moved into the server's files, so the viewer must fetch it.
        withServer({ data -> FileStorage.getFile(context, "m1.mp3").renameTo(File(data, "files/m1.mp3")) }) { server ->
            // The download is let finish before the screen starts: the shadow player, unlike a device's,
            // would take onResume's seek on a player with no track yet for an error.
            val activity = open(publicPath = server.filesUrl) { created -> waitFor { shadowOf(player(created)).dataSource != null } }.get()
            // The fetched track matches the default asset it was first stored from.
            assertTrue(context.assets.open("default_music.mp3").readBytes().contentEquals(FileStorage.getFile(context, "m1.mp3").readBytes()))
            assertTrue(player(activity).isPlaying)
        }
    }

    @Test
    fun anUnreadableTrackFallsBackToTheDefaultTrack() {
        // A folder in the track's place cannot be read as a file.
        FileStorage.getFile(context, "m1.mp3").apply { delete(); mkdir() }
        val activity = open().get()
        val default = CurlActivity::class.java.getDeclaredField("musicDescriptor").apply { isAccessible = true }.get(activity) as AssetFileDescriptor
        // The player's source is the default asset's descriptor range.
        assertEquals(DataSource.toDataSource(default.fileDescriptor, default.startOffset, default.length), shadowOf(player(activity)).dataSource)
        assertTrue(player(activity).isPlaying)
    }


    @Test
    fun anOpenedAlbumTakesTheServersAlbumDataAndItemChanges() {
        // A track row with id 5; the item change of type 3 with id 5 is expected to remove it.
        execute("INSERT INTO album_musics (music_id, album_code, name) VALUES (?, ?, ?)", 5, "101", "m1")
        withServer({ data ->
            File(data, "albums").mkdirs()
            File(data, "events").mkdirs()
            File(data, "albums/101.json").writeText("""{"code": "101", "event_code": "E1", "size": "1200x800", "type": 1, "music": "m1",
                "orders": [${(1..4).joinToString { order(it, type = 2) }}]}""")
            File(data, "files/p4.jpg").writeBytes(page(Color.BLACK, Color.GRAY))
            // Album 200's page 30 is named extra; the item change of type 2 with id 30 is expected
            // to fetch its file.
            File(data, "albums/200.json").writeText("""{"code": "200", "orders": [${order(30, name = "extra")}]}""")
            File(data, "files/extra.jpg").writeBytes(page(Color.RED))
            // The item changes: album 102's pages, a file to fetch, a track to forget.
            File(data, "events/E1.json").writeText("""{"items": [{"type": 1, "id": 102, "data": {"orders": [${order(20)}]}},
                {"type": 2, "id": 30}, {"type": 3, "id": 5}]}""")
        }) { server ->
            val activity = open(publicPath = server.filesUrl).get()
            // Waits for the four-page list, the fetched file and the removed track row.
            waitFor { activity.getImageNamesByAlbum().size == 4 && FileStorage.getFile(context, "extra.jpg").length() > 0 && query("SELECT count(*) FROM album_musics") == "0" }
            assertEquals(4, org.json.JSONArray(query("SELECT orders FROM albums WHERE code = '101'")).length())
            // The stored pages stay shown and count as downloaded; the page the update added is fetched.
            assertEquals(Color.WHITE to Color.BLUE, shown(activity))
            assertEquals("1", query("SELECT downloaded FROM jvt_files WHERE code = 1"))
            waitFor { CurlActivity.imageDownloadStatusMap["p4.jpg"] == true }
            // The added page is a double page: once downloaded, its spread shows its two halves.
            settle()
            // Three next clicks reach the fourth spread, p4's.
            repeat(3) { activity.findViewById<View>(R.id.curl_imageView_slider_next).performClick(); settle() }
            assertEquals(Color.BLACK to Color.GRAY, shown(activity))
            // The page that album 102's item change brought is stored with downloaded 2.
            assertEquals("2", query("SELECT downloaded FROM jvt_files WHERE code = 20"))
            assertTrue(page(Color.RED).contentEquals(FileStorage.getFile(context, "extra.jpg").readBytes()))
        }
    }

    @Test
    fun theUpdatesReplyLeavesTheMenuAsTheOpeningLeftIt() {
        FileStorage.saveFile(context, "p4.jpg", page(Color.BLACK, Color.GRAY))
        withServer({ data ->
            File(data, "albums").mkdirs()
            File(data, "albums/101.json").writeText("""{"code": "101", "orders": [${(1..4).joinToString { order(it, type = 2) }}]}""")
        }) { server ->
            val activity = open(publicPath = server.filesUrl).get()
            // Nothing is pending before the reply nor after it: the opening opened the menu, and it stays open.
            waitFor { activity.getImageNamesByAlbum().size == 4 }
            settle()
            val share = activity.findViewById<View>(R.id.share_button_layout)
            // The menu is open, with the share icon at its landscape offset as the opening set it.
            assertEquals(View.VISIBLE to context.resources.getDimension(R.dimen.standard_270), share.visibility to share.translationX)
        }
    }

    @Test
    fun aFailedUpdateOffersRetryAndCancel() {
        // The server does not know the album: its update answers 400.
        withServer({}) {
            val activity = open().get()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(context.getString(R.string.unable_to_download_album_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
            // Retry reads the album again.
            execute("UPDATE albums SET orders = ?", "[${(1..4).joinToString { order(it, type = 2) }}]")
            // The server still answers 400, so after retry the four pages come from the local rows
            // just changed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            assertEquals(4, activity.getImageNamesByAlbum().size)
            // Retrying keeps the viewer open.
            assertFalse(activity.isFinishing)

            FileStorage.saveFile(context, "p4.jpg", page(Color.RED))
            val again = open().get()
            // Waits for a new dialog, not the one already answered.
            waitFor { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            settle()
            // Cancel finishes the viewer.
            assertTrue(again.isFinishing)
        }
    }

    @Test
    fun anUpdateLargerThanTheFreeStorageIsNotWritten() {
        withServer({ data ->
            File(data, "albums").mkdirs()
            // Page 4 is 2^50 bytes, 1,125,899,906,842,624, far more than the free storage.
            File(data, "albums/101.json").writeText("""{"code": "101", "orders": [${order(1, type = 2)}, ${order(4, size = 1L shl 50)}]}""")
        }) {
            open()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The stored album keeps its three pages.
            assertEquals(3, org.json.JSONArray(query("SELECT orders FROM albums WHERE code = '101'")).length())
            // No files row is written for page 4.
            assertEquals(null, query("SELECT code FROM jvt_files WHERE code = 4"))
        }
    }

    /** Opens the album offline, with page 3 only on the server, and runs [run] once the offline dialog shows. */
    @Suppress("DEPRECATION")
    private fun openOffline(run: (AlertDialog, ConnectivityManager) -> Unit) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so it can be put back after the offline dialog shows.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // p3.jpg is then only on the server.
        withServer({ data -> FileStorage.getFile(context, "p3.jpg").renameTo(File(data, "files/p3.jpg")) }) { server ->
            open(publicPath = server.filesUrl)
            // The offline dialog is expected as soon as open returns.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(context.getString(R.string.you_are_offline), shadowOf(dialog).title)
            // The network is back before run acts.
            shadowOf(connectivity).setActiveNetworkInfo(network)
            run(dialog, connectivity)
            // Both offline tests end when p3 is stored and marked downloaded.
            waitFor { FileStorage.getFile(context, "p3.jpg").exists() && CurlActivity.imageDownloadStatusMap["p3.jpg"] == true }
        }
    }

    @Test
    fun offlineTheDialogsRetryLoadsThePagesOnceOnline() = openOffline { dialog, _ ->
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun thePagesComeWhenTheConnectionIsBack() = openOffline { _, connectivity ->
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // Each registered network callback has just been told a network is available; settling
        // lets the viewer react before its toast is read.
        settle()
        assertEquals("Back to online", ShadowToast.getTextOfLatestToast())
    }
}
