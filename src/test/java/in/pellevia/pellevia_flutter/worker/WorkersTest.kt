/*
 * Runs the album download workers against a local PelleviaServer and checks the status codes they
 * report. setUp writes album JSON and page images into a temporary folder that the server serves,
 * and points ApiConfig at it through a system property. It also seeds the database with albums and
 * undownloaded file rows, and starts a fresh WorkManager on real single-thread executors. Each
 * test enqueues a worker through run, polls until it finishes, reads one integer from its output,
 * and then checks the database or stored files. goOffline clears the active network to produce the
 * offline code.
 */
package `in`.pellevia.pellevia_flutter.worker

import testdata.order
import testdata.page
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.database.DbHelper
import config.ApiConfig
import dartside.DartSide
import helpers.FileStorage
import `in`.pellevia.pellevia_flutter.asyncTask.GetUnDownloadedImageUrlWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PelleviaServer
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: PelleviaServer

    /**
     * Builds a jvt_files row for page p<code> of the given album, with downloaded set to 0 so that
     * pending counts it.
     */
    private fun file(code: Int, album: String) =
        """{"code":$code,"album_code":"$album","name":"p$code","extension":".jpg","mode":0,"size":1000,"downloaded":0}"""

    @Before
    fun setUp() {
        val data = folder.newFolder("data")
        File(data, "albums").mkdirs()
        File(data, "files").mkdirs()
        // Album 101 has two orders of 2 MiB and 1 MiB, 3 MiB in all, which the first test reads
        // back as an album size of 3.
        File(data, "albums/101.json").writeText("""{"code":"101","event_code":"E1","size":"1200x800","type":1,
            "music":"","orders":[${order(1, size = 2 * 1048576)}, ${order(2, size = 1048576)}]}""")
        // An album far larger than any storage.
        File(data, "albums/102.json").writeText("""{"code":"102","event_code":"E1","size":"1200x800","type":1,
            "music":"","orders":[${order(3, size = 1L shl 52)}]}""")
        // Only p1 and p2 are served, so no file exists for album 103's p9 row.
        for (code in 1..2) {
            File(data, "files/p$code.jpg").writeBytes(page(Color.GRAY))
        }
        server = PelleviaServer(data).start()
        // Points ApiConfig at the local server. tearDown clears the property so it does not reach
        // other tests.
        System.setProperty(ApiConfig.BASE_URL_SETTING, server.baseUrl)
        DbHelper.setInstance(null)
        // Album 101 exists both here and on the server. Album 103 exists only locally, with one
        // file row, p9.
        DartSide(context).createDatabase(context.assets.open("schema.sql").bufferedReader().readText(), """{
            "albums": [{"code": "101", "event_code": "E1", "size": "1200x800", "type": 1, "orders": "[]"},
                       {"code": "103", "event_code": "E1", "size": "1200x800", "type": 1, "orders": "[]"}],
            "jvt_files": [${file(1, "101")}, ${file(2, "101")}, ${file(9, "103")}]}""")
        // WorkManager keeps its instance across tests: each test starts one of its own.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Clearing both the static instance and the delegate lets initialize run again, since
        // WorkManager.initialize throws when an instance already exists.
        WorkManagerImpl.setDelegate(null)
        // Real single-thread executors run the workers off the main thread, so run has to poll for
        // completion.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setTaskExecutor(Executors.newSingleThreadExecutor()).build())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ApiConfig.BASE_URL_SETTING)
    }

    /** Runs the worker through WorkManager and gives its output once the work has finished. */
    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any>): Data {
        val request = OneTimeWorkRequest.Builder(worker).setInputData(Data.Builder().putAll(mapOf(*input)).build()).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // Up to 1000 polls 10 ms apart, about ten seconds in all. Idling the main looper on each
        // poll lets anything WorkManager posts there proceed.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(request.id).get()
            // Any finished state returns its output, so a failed or cancelled worker's codes are
            // read as well.
            if (info.state.isFinished) return info.outputData
            Thread.sleep(10)
        }
        // fail always throws, but the compiler cannot see that. The throw gives the function a
        // Nothing-typed end, so every path yields Data.
        fail("the work did not finish")
        throw IllegalStateException()
    }

    /**
     * Counts the album's file rows still marked as not downloaded.
     */
    private fun pending(album: String) = DbHelper(context).queryUndownloadedFiles(album).count

    @Suppress("DEPRECATION")
    private fun goOffline() {
        // A null active network makes the device appear offline to any code that asks the
        // connectivity service.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    @Test
    fun updateAlbumImagesWritesTheAlbumAndReportsItsCodes() {
        // The -1 default tells a missing key apart from any reported code. Here 1 follows a
        // successful update.
        assertEquals(1, run(UpdateAlbumImagesWorker::class.java, "id" to "101").getInt("update_album", -1))
        val database = DbHelper(context)
        // After the update the database holds the server's two orders, and an album size of 3
        // matches the 3 MiB total.
        assertEquals(2, database.getAlbumOrderCount("101"))
        assertEquals(3, database.getAlbumSize("101"))
        // The update leaves both file rows pending, because it writes the album without
        // downloading the pages.
        assertEquals(2, pending("101"))

        // Album 102's 4 PiB of orders gives 4, and the unknown album 999 gives 2. With no network,
        // album 101 gives 3.
        assertEquals(4, run(UpdateAlbumImagesWorker::class.java, "id" to "102").getInt("update_album", -1))
        assertEquals(2, run(UpdateAlbumImagesWorker::class.java, "id" to "999").getInt("update_album", -1))
        goOffline()
        assertEquals(3, run(UpdateAlbumImagesWorker::class.java, "id" to "101").getInt("update_album", -1))
    }

    @Test
    fun imageUrlWorkerLoadsTheAlbumsMissingImagesAndReportsItsCodes() {
        val worker = GetUnDownloadedImageUrlworker::class.java
        // Page status 2 downloads album 101's pending files, after which no pending rows remain
        // and both images are in storage.
        assertEquals(1, run(worker, "page_status" to 2, "id" to "101").getInt("update_image", -1))
        assertEquals(0, pending("101"))
        assertTrue(FileStorage.getFile(context, "p1.jpg").exists() && FileStorage.getFile(context, "p2.jpg").exists())
        // A second run, with nothing left to fetch, reports 5.
        assertEquals(5, run(worker, "page_status" to 2, "id" to "101").getInt("update_image", -1))

        // With storage false the worker answers 4. Album 103, whose p9 the server does not serve,
        // gives 2 online and 3 offline.
        assertEquals(4, run(worker, "page_status" to 2, "id" to "103", "storage" to false).getInt("update_image", -1))
        assertEquals(2, run(worker, "page_status" to 2, "id" to "103").getInt("update_image", -1))
        goOffline()
        assertEquals(3, run(worker, "page_status" to 2, "id" to "103").getInt("update_image", -1))
    }

    @Test
    fun asyncImageWorkerLoadsTheAlbumsMissingImagesAndReportsItsCodes() {
        val worker = GetUnDownloadedImageUrlWorker::class.java
        // GetUnDownloadedImageUrlWorker is expected to give the same codes and storage results as
        // the worker above for the same inputs.
        assertEquals(1, run(worker, "page_status" to 2, "id" to "101").getInt("update_image", -1))
        assertEquals(0, pending("101"))
        assertTrue(FileStorage.getFile(context, "p2.jpg").exists())
        assertEquals(5, run(worker, "page_status" to 2, "id" to "101").getInt("update_image", -1))
        // Page status 0 only looks at the stored covers, and 3 fetches nothing: both end with 5.
        assertEquals(5, run(worker, "id" to "103").getInt("update_image", -1))
        assertEquals(5, run(worker, "page_status" to 3, "id" to "103").getInt("update_image", -1))

        // The storage, server and network cases give 4, 2 and 3, as in the previous test.
        assertEquals(4, run(worker, "page_status" to 2, "id" to "103", "storage" to false).getInt("update_image", -1))
        assertEquals(2, run(worker, "page_status" to 2, "id" to "103").getInt("update_image", -1))
        goOffline()
        assertEquals(3, run(worker, "page_status" to 2, "id" to "103").getInt("update_image", -1))
    }
}
