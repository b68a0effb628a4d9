/*
 * Tests the database queries behind album and event screens against one seeded database. setUp
 * writes the schema and a JSON seed through DartSide, then builds a DbHelper over it. The seed has
 * one album with three pages, two events and three file rows. Each test then checks one group of
 * queries: page lists and sizes, event names and login rules, URL download states, and the
 * image-id lists that AlbumImageQuery and TempImageLoader build from the same rows.
 */
package app.database

import testdata.order
import android.content.Context
import app.album.AlbumImageQuery
import app.download.TempImageLoader
import dartside.DartSide
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built in setUp after the database is written, so each test reads freshly seeded rows.
     */
    private lateinit var database: DbHelper

    /**
     * Builds one jvt_files row of album 101 named p<code>.jpg; file(2, 1, 0), for example, is
     * p2.jpg in mode 1, not yet downloaded.
     */
    private fun file(code: Int, mode: Int, downloaded: Int) =
        """{"code":$code,"album_code":"101","name":"p$code","extension":".jpg","mode":$mode,"size":1,"downloaded":$downloaded}"""

    @Before
    fun setUp() {
        // The seed gives album 101 three pages: 3,145,728 bytes (3 MiB), 9,437,184 bytes (9 MiB)
        // on screen display 1, and 500,000 bytes. Events E1 and E2 differ only in login_required.
        DartSide(context).createDatabase(context.assets.open("schema.sql").bufferedReader().readText(), """{
            "events": [{"code": "E1", "name": "Wedding", "type": 1, "login_required": 0},
                       {"code": "E2", "name": "Private", "type": 1, "login_required": 1}],
            "albums": [{"code": "101", "event_code": "E1", "size": "1200x800", "type": 1,
                        "orders": [${order(1, size = 3145728)}, ${order(2, screen = 1, size = 9437184)}, ${order(3, size = 500000)}]}],
            "jvt_files": [${file(1, 0, 0)}, ${file(2, 1, 0)}, ${file(3, 0, 1)}]}""")
        database = DbHelper(context)
        // The status map belongs to CurlActivity rather than to an instance, so it is emptied to
        // keep one test's entries from reaching another.
        CurlActivity.imageDownloadStatusMap.clear()
    }

    @Test
    fun albumOrdersKeepThePagesOfTheScreenDisplayAndTheirSizeInMiB() {
        // The default screen display is 2, so page o2 (display 1) is left out.
        assertEquals(listOf("o1", "o3"), database.getAlbumOrders("101").map { it.code })
        // Only o1 and o3 count: 3,145,728 + 500,000 = 3,645,728 bytes, about 3.48 MiB, which is
        // expected as 3.
        assertEquals(3, database.getAlbumSize("101"))
        assertEquals(0, database.getAlbumOrderCount("999"))
        // An unknown album has no orders, yet its size is expected as 1, not 0.
        assertEquals(1, database.getAlbumSize("999"))
    }

    @Test
    fun eventsGiveTheirNameAndLoginRule() {
        assertEquals("Wedding", database.getEventName("E1"))
        // An unknown event code gives an empty name rather than null.
        assertEquals("", database.getEventName("E9"))
        assertTrue(database.isLoginNotRequired("E1"))
        assertFalse(database.isLoginNotRequired("E2"))
    }

    @Test
    fun pendingAndDownloadedCountsFollowTheUrlStates() {
        // Before any URL state is stored, the album counts as all downloaded and as having no
        // images.
        assertTrue(database.isAllDownloaded("101"))
        assertFalse(database.hasImages("101"))
        // State 1 marks a URL downloaded; the pending list below holds both the 0 and the 2, so
        // each other state tried counts as pending.
        database.setUrlState(1, "p1.jpg")
        database.setUrlState(0, "p2.jpg")
        database.setUrlState(2, "p3.jpg")
        assertEquals(listOf("p2.jpg", "p3.jpg"), database.getPendingUrls("101").sorted())
        assertEquals(1, database.countDownloaded("101"))
        assertEquals(2, database.countPending("101"))
        // With one of three URLs done, neither whole-album check holds.
        assertFalse(database.isAllDownloaded("101") || database.isNothingPending("101"))
        database.setUrlState(1, "p2.jpg")
        database.setUrlState(1, "p3.jpg")
        assertTrue(database.isAllDownloaded("101") && database.isNothingPending("101"))
    }

    @Test
    fun imageIdsListTheAlbumsFilesNotYetDownloaded() {
        // Files 1 and 2 are not downloaded; file 3 is.
        assertEquals("""{"image_ids":[{"id":1,"type":2},{"id":2,"type":2}]}""", AlbumImageQuery.getAlbumImageIds(database, "101").toString())
        // An album with no files gives an empty object, not an empty list.
        assertEquals("{}", AlbumImageQuery.getAlbumImageIds(database, "999").toString())
        // The album viewer's source (2) asks only for the page images (mode 0).
        assertEquals("""{"image_ids":[{"id":1,"type":2}]}""", TempImageLoader.loadImageIds(2, "101", database, context).toString())
        // A source other than 1 and 2, here 3, also gives an empty object.
        assertEquals("{}", TempImageLoader.loadImageIds(3, "101", database, context).toString())
        // The event details' source (1) sends an empty list.
        assertEquals("""{"image_ids":[]}""", TempImageLoader.loadImageIds(1, "E1", database, context).toString())
    }
}
