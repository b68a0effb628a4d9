/*
 * Drives MainActivity's channel methods the way the Dart side would. Each test builds the activity
 * and seeds a new database from the bundled schema with one event and two albums. It then sends a
 * method name and argument map through the Flutter engine's binary messenger and checks the
 * reply's result or error. Both albums have size strings that fail to parse, so the error path can
 * be checked without a viewer starting.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Build
import android.provider.Settings
import app.database.DbHelper
import dartside.DartSide
import helpers.FileStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The channel methods of MainActivity, called as the Dart side calls them through the host. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Rebuilt before each test, so no activity or started-intent state carries over from one test
     * to the next.
     */
    private lateinit var host: MainActivity

    @Before
    fun setUp() {
        // Clears the process-wide database helper so the database created below is new for each
        // test and not one left by an earlier test.
        DbHelper.setInstance(null)
        host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both albums belong to E1 and have empty order lists. Only their size strings differ, and
        // the first test relies on that difference.
        DartSide(host).createDatabase(host.assets.open("schema.sql").bufferedReader().readText(), """{
            "events": [{"code": "E1", "name": "Wedding", "type": 1, "login_required": 0}],
            "albums": [{"code": "A1", "event_code": "E1", "size": "1200", "type": 1, "orders": "[]"},
                       {"code": "A2", "event_code": "E1", "size": "12x8cm", "type": 1, "orders": "[]"}]}""")
    }

    /**
     * Sends one method call over the engine's messenger. The engine exists only after setup(),
     * which is why the non-null assertion is used. The reply exposes answered, result and error.
     */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
        DartSide(host).call(host.flutterEngine!!.dartExecutor.binaryMessenger, method, arguments)

    /**
     * Only the album code varies between calls. The other arguments are the display settings
     * passed along with every showCurlAlbum call.
     */
    private fun showCurlAlbum(albumCode: String) = call("showCurlAlbum", mapOf(
        "albumCode" to albumCode, "studioId" to "S1", "public_path" to "http://localhost/", "screen_display" to 2,
        "album_view_background_color" to "ffffff,dddddd", "icon_color" to "000000", "icon_background_color" to "ffffff",
        "studio_logo_background_color" to "ffffff", "progress_bar_color" to "ff0000", "can_take_screenshot" to true))

    @Test
    fun anUnknownAlbumOrABadSizeFailsBeforeTheViewerStarts() {
        // Each is answered as an error: "1200" has no 'x'; "8cm" is not a number.
        assertEquals("error: null", showCurlAlbum("unknown").error)
        // Splitting "1200" at 'x' gives one part, so reading the height at index 1 fails with this
        // message.
        assertEquals("error: Index: 1, Size: 1", showCurlAlbum("A1").error)
        assertEquals("error: For input string: \"8cm\"", showCurlAlbum("A2").error)
        // No intent was recorded, so each failure stops before CurlActivity is launched.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun getFileReadsWhatSaveFileWrote() {
        // saveFile answers true, and the bytes land where FileStorage.getFile looks for them.
        assertEquals(true, call("saveFile", mapOf("fileName" to "notes.txt", "fileData" to "hello".toByteArray())).result)
        assertTrue(FileStorage.getFile(host, "notes.txt").exists())
        assertArrayEquals("hello".toByteArray(), call("getFile", mapOf("fileName" to "notes.txt")).result as ByteArray)
    }

    @Test
    fun isDeveloperModeEnabledFollowsTheDevelopmentSetting() {
        // Both values are set in turn, so the answer must follow the setting rather than being a
        // constant.
        for (value in listOf(0, 1)) {
            Settings.Global.putInt(host.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, value)
            assertEquals(value == 1, call("isDeveloperModeEnabled").result)
        }
    }

    @Test
    fun isRunningOnEmulatorReadsTheBuildValues() {
        // The first argument is the failure message, so a failing run shows the fingerprint the
        // default build reported.
        assertEquals(Build.FINGERPRINT, false, call("isRunningOnEmulator").result)
        // With this fingerprint set on the shadow build, the same call answers true.
        ShadowBuild.setFingerprint("generic/sdk/generic:10/QP1A/1:user/release-keys")
        assertEquals(true, call("isRunningOnEmulator").result)
    }

    @Test
    fun sampleOpensTheDatabase() {
        // An answered reply with a null result means the call succeeded with no value. The helper
        // instance is set afterwards.
        val reply = call("sample")
        assertTrue(reply.answered)
        assertNull(reply.result)
        assertNotNull(DbHelper.getInstance())
    }
}
