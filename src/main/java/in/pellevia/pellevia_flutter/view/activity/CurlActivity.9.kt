package `in`.pellevia.pellevia_flutter.view.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.StrictMode
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.attrs.ViewIds
import app.database.AppConstants
import app.database.DbHelper
import api.ApiClient
import api.ApiResponseListener
import api.JsonApiClient
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import rb.ActivityCallback
import xb.ImageLoadListener
import yb.AppLogger
import yb.StorageUtils
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class CurlActivity : AppCompatActivity(), ActivityCallback,
    ImageLoadListener, ApiResponseListener {
    private var albumType: Int? = null
    private var albumRepository: DbHelper? = null
    private var albumCode: String? = null
    private var isLoading: Boolean = false
    private var canTakeScreenshot: Boolean? = null
    private var pageAdapter: JsonApiClient? = null
    private var currentIndex: Int = 0

    private var bitmapCache = LinkedHashMap<String, Bitmap>()

    private var lastIndex: Int? = null
    private var curlListener: ApiClient? = null
    companion object {

        fun getMusicMap(): HashMap<String, Boolean> {
            return getBoolFlags()
        }

        fun getLogoMap(): HashMap<String, Int> {
            return getIntFlags()
        }


        /**
         * Downloads one album track into the app storage directory and, on success, starts playing
         * it locally from the main thread.
         */
        class MusicDownloadTask(
            private val activity: CurlActivity,
            private val pageIndex: Int,
            private val musicName: String,
            private val audioUrl: String
        ) : AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val file: File = StorageUtils.getStorageDir(activity)
                if (!file.exists()) {
                    file.mkdir()
                }
                val file1 = File(file, "/")
                if (!file1.exists()) {
                    file1.mkdir()
                }
                val url = "${MainActivity.getDownloadBaseUrl()}/$musicName"
                val logString = "$musicName :: $url "
                AppLogger.log("CurlActivity : ", "DownloadAlbumMusic()  $logString")
                val file2 = File(file1, "$musicName.mp3")
                return try {
                    // Network I/O here already runs off the main thread, yet the thread policy is
                    // relaxed on the worker thread before any connection is opened.
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder().permitAll().build()
                    )
                    // An existing file counts as success, so a previously downloaded track is
                    // replayed without a network call; a partial file left by a failed copy would
                    // also be treated as complete.
                    if (file2.exists()) {
                        true
                    } else {

                        val aurl = URL(url)
                        val str = "$audioUrl "
                        AppLogger.log("CurlActivity : ", "DownloadAlbumMusic() inside if() $str")
                        val conn = aurl.openConnection() as HttpURLConnection
                        // A 403 from the first connection aborts the download without writing the
                        // file; any other status, including other errors, falls through to a
                        // second, separate connection.
                        if (conn.getResponseCode() == 403) {
                            if (conn.getResponseCode() == 403) {
                                loadPageStatic(activity, pageIndex, "4")
                            }
                            false
                        } else {
                            val conn1 = aurl.openConnection() as HttpURLConnection
                            conn1.requestMethod = "GET"
                            conn1.doInput = true
                            conn1.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + conn1.inputStream.toString())
                            val inputStream = conn1.inputStream
                            // Both streams are closed by use even when the copy throws; the
                            // exception then lands in the outer catch and the task reports false.
                            inputStream.use { input ->
                                FileOutputStream(file2).use { fos ->
                                    input.copyTo(fos, 1024)
                                }
                            }
                            true
                        }
                    }
                } catch (e: java.lang.Exception) {
                    val str = "${e.message}  $file2"
                    AppLogger.log("Exception 1: ", str)
                    false
                }
            }

            // called after doInBackground method
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                try {
                    // Playback happens only on a true result; the file path is rebuilt from the
                    // name rather than reused from doInBackground, so both must resolve to the
                    // same directory.
                    if (result != null) {
                        if (result) {
                            val file3 = StorageUtils.getFile(activity, "$musicName.mp3")
                            activity.playLocalMusic(file3.absolutePath)
                        }
                    }
                } catch (e: java.lang.Exception) {
                }
            }

        }

        /**
         * Downloads the album logo into app storage, caches the decoded bitmap under the logo key,
         * and shows it with the configured background colour.
         */
        class LogoDownloadTask(
            private val activity: CurlActivity,
            private val logoName: String,
            private val extension: String
        ) : AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val file: File = StorageUtils.getStorageDir(activity)
                if (!file.exists()) {
                    file.mkdir()
                }
                val file1 = File(file, "/")
                if (!file1.exists()) {
                    file1.mkdir()
                }
                val url = "${MainActivity.getDownloadBaseUrl()}/$logoName"
                val logString = "$logoName :: $url "
                AppLogger.log("CurlActivity : ", "DownloadAlbumMusic()  $logString")
                // The file name is logoName with extension appended directly, so the extension
                // must carry its own leading dot.
                val file2 = File(file1, logoName + extension)
                return try {
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder().permitAll().build()
                    )
                    if (file2.exists()) {
                        true
                    } else {

                        val aurl = URL(url)
                        AppLogger.log("CurlActivity : ", "DownloadAlbumMusic() inside if()  ");
                        val conn = aurl.openConnection() as HttpURLConnection
                        // A 403 yields false with no further action here, unlike the music task,
                        // which reloads the page on the same status.
                        if (conn.getResponseCode() == 403) {
                            if (conn.getResponseCode() == 403) {
                            }
                            false
                        } else {
                            val conn1 = aurl.openConnection() as HttpURLConnection
                            conn1.requestMethod = "GET"
                            conn1.doInput = true
                            conn1.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + conn1.inputStream.toString())
                            val inputStream = conn1.inputStream
                            inputStream.use { input ->
                                FileOutputStream(file2).use { fos ->
                                    input.copyTo(fos, 1024)
                                }
                            }
                            true
                        }


                    }


                } catch (e: java.lang.Exception) {
                    val str = "${e.message}  $file2"
                    AppLogger.log("Exception 1: ", str)
                    false
                }
            }

            /**
             * Any exception while updating the logo view is swallowed, so a failed logo leaves the
             * previous image in place.
             */
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                try {
                    if (result != null) {
                        if (result) {
                            (activity.findCachedViewById(ViewIds.logoImage) as ImageView)
                                .setBackgroundColor(Color.parseColor("#" + MainActivity.getBackgroundColor()));

                            // If decodeFile returns null for an unreadable file, that null is what
                            // gets handed to putBitmap.
                            activity.getImageCache()
                                ?.putBitmap(AppConstants.logoKey, BitmapFactory.decodeFile(StorageUtils.getFile(activity, "$logoName$extension").absolutePath))
                            // Either failure path replaces the logo with a solid black 320 by 426
                            // ARGB_8888 bitmap, about 545 KB (320 × 426 × 4 bytes).
                            try {
                                (activity.findCachedViewById(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    activity.getImageCache()!!.getBitmap(AppConstants.logoKey)
                                )
                            } catch (e: IllegalStateException) {
                                val b1 =
                                    Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(b1)
                                val paint = Paint()
                                paint.setColor(Color.BLACK)
                                canvas.drawRect(0f, 0f, 320f, 426f, paint)
                                (activity.findCachedViewById(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    b1
                                )
                            } catch (e: Exception) {
                                val b1 =
                                    Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(b1)
                                val paint = Paint()
                                paint.setColor(Color.BLACK)
                                canvas.drawRect(0f, 0f, 320f, 426f, paint)
                                (activity.findCachedViewById(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    b1
                                )
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {

                }


            }

        }


    }

    private inner class PageProvider :
        CurlView.PageInfoListener {
        override fun updatePageLabel(i: String?) {
            // A null label is passed on as "0" so the album index is never set from null.
            this@CurlActivity.setAlbumIndex(i ?: "0")
        }

        override fun getPageCount(): Int {
            return this@CurlActivity.getImageCount()
        }
    }

    private inner class ViewModeListener :
        CurlView.SizeChangeListener {
        override fun onSizeChanged(width: Int, height: Int) {
            val curl: CurlView
            var f1: Float
            // Landscape switches to view mode 2 with no margins; portrait uses mode 1 with a 0.1
            // margin on every side.
            if (width > height) {
                this@CurlActivity.getCurl().setViewMode(2)
                curl = this@CurlActivity.getCurl()
                f1 = 0.0f
            } else {
                this@CurlActivity.getCurl().setViewMode(1)
                curl = this@CurlActivity.getCurl()
                f1 = 0.1f
            }
            curl.setMargins(f1, f1, f1, f1)
        }
    }

    // Runs the cache operation selected by the id passed as the first parameter.
    inner class PlaybackActionTask : AsyncTask<Any?, Void?, Void?>() {
        override fun doInBackground(vararg params: Any?): Void? {
            // The first parameter must be an Int; a missing or non-Int argument throws before any
            // cache operation runs.
            val t = params[0] as Int
            // The branches compare against values computed from the activity, so when two of them
            // are equal only the first matching operation runs; an id matching none of them does
            // nothing.
            if (t == CurlActivity.getSliderWidth(this@CurlActivity)) {
                getImageCache()?.openCache()
            } else {
                if (t == CurlActivity.getPageWidth(this@CurlActivity)) {
                    getImageCache()?.clearCache()
                } else if (t == CurlActivity.getPageHeight(this@CurlActivity)) {
                    getImageCache()?.flushCache()
                } else if (t == CurlActivity.getPageMargin(this@CurlActivity)) {
                    getImageCache()?.closeCache()
                }
            }
            return null
        }
    }

    private val createTaskId = 0
    private val destroyTaskId = 0
    private val pageWidth = 0;
    private var backgroundTaskId = 0
    var viewCache: MutableMap<Int, View>? = null
}
