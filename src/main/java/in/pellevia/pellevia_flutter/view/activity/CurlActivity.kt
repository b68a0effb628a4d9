/*
 * Shows an album of page images as a page-curl book, fetching, decrypting and caching each page's
 * left and right halves before the curl view draws them. onCreate reads the launch extras, picks
 * one of three layouts, builds the BitmapCache (opened by CacheActionTask) and calls startContent.
 * startContent goes to checkImages, which builds the spread table albumImagesMap through
 * loadAlbumImages, decodes the first pages in decodePages, starts ImageDecodeTask for the rest and
 * queues missing downloads through checkPendingUrls. Each finished download arrives in
 * onImageDownloaded, which caches its halves and advances the progress bar; at 100 percent the
 * slider and curl view are set up. PageProvider turns albumImagesMap and the cache into front and
 * back textures, while the menu, tour, music and lifecycle methods manage controls, playback and
 * cache flushing around it, with imageTypeMap and imageDownloadStatusMap shared by every instance
 * through the companion object.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.database.CursorIndexOutOfBoundsException
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.attrs.ViewIds
import app.database.DbHelper
import app.database.PageModeConstants
import cache.BitmapCache
import model.Image
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlPage
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import callbacks.ActivityCallback
import album.AlbumPaperList
import api.ApiClient
import app.gallery.ImageLoader
import api.ApiResponseListener
import api.JsonApiClient
import listeners.ImageLoadListener
import helpers.AppLogger
import helpers.FileStorage
import helpers.ImageStorage
import theme.ColorHelper
import java.io.File
import java.lang.ref.SoftReference
import android.animation.Animator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.album.AlbumUpdater
import app.database.CacheKeys
import app.gallery.ImageSliderAdapter
import app.memory.MemoryUtils
import showcase.ArrowPosition
import showcase.ShowcaseSequence
import showcase.ShowcaseBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import config.ApiConstants
import model.AlbumEntity
import download.DownloadResult
import prefs.PrefKeys
import state.MusicState
import sync.ItemsResponse
import util.ConnectivityObserver
import utils.Network
import utils.Share
import app.download.ImageLoadCallback
import app.download.ImageQueue
import app.download.ImageRequest
import download.FileRequest
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Arrays

/**
 * Implements the callback interfaces its collaborators call into. The override methods getBitmap,
 * getImageBitmap, onImageSelected, onImageDownloaded, onSuccess, onFailure and onError below are
 * those entry points. They are reached from the objects this activity registers itself with, such
 * as the slider adapter's listener, the image download requests and the API clients' request
 * calls.
 */
class CurlActivity : AppCompatActivity(),
    ImageLoader,
    ActivityCallback, ImageLoadListener, ApiResponseListener {


    /**
     * Set to this activity during onCreate and used with !! throughout, so any path that reads it
     * before that assignment throws; getContext hands it to PageProvider.
     */
    private var context: Context? = null
    /**
     * One Image per album paper in database order, rebuilt by loadAlbumImages; decodePages and
     * ImageDecodeTask walk it by position, and position 0 is the cover.
     */
    private var imageItems: ArrayList<Image> = ArrayList()

    /**
     * Set by onBackPressed so that the onPause that follows stores 0 as current_index, making the
     * next opening start at the first spread instead of the page the reader left on.
     */
    private var isBackPressed: Boolean = false

    private var albumPaperCount: Int = 0

    private var bitmapCache = LinkedHashMap<String, Bitmap>()
    private var softBitmapCache = LinkedHashMap<String, SoftReference<Bitmap>>()
    /**
     * Holds every page half under keys of the form name-a.ext and name-b.ext, plus the studio logo
     * under its own key. onCreate sizes it, and CacheActionTask opens, flushes, clears and closes
     * it at the lifecycle points.
     */
    private var imageCache: BitmapCache? = null
    private var eventId: String? = null
    /**
     * Base name of the album music; the file on disk is this name plus .mp3, and an empty value
     * makes playMusic skip music entirely.
     */
    private var musicFileName: String? = null
    /**
     * Kind of event the album belongs to, 2 when the extra is missing; onShareClick shares the app
     * for 2 and 6 and shares the event for any other value.
     */
    private var eventType: Int? = 0
    /**
     * Page ratio as width x height text, such as 12x8, split on x in onCreate to set the curl
     * view's ratio, and forwarded unchanged when the activity relaunches itself.
     */
    lateinit var albumSize: String
    /**
     * True only when onPause paused music that was playing; onResume reads it to decide whether to
     * resume from musicPosition.
     */
    private var isMusicPausedByUser: Boolean = false
    /**
     * Playback position in milliseconds, saved by onPause and sought back to in onResume.
     */
    private var musicPosition = 0
    /**
     * Cache folder for this activity, handed to AlbumUpdater when an album update reply arrives.
     */
    private var cacheDirectory: File? = null
    private var currentIndex2: Int? = null
    private var displayMode: Int? = null
    private var progressCount: Int? = null
    /**
     * Layout selector from the orientation extra: 1 landscape, 2 portrait, 3 (the default) square.
     * It picks the content layout, the menu animations, the tour pages, the placeholder drawables
     * in storeImageKey and the slider's scroll direction.
     */
    private var layoutMode: Int = 0
    /**
     * False when the extra is absent, in which case FLAG_SECURE is set in onCreate and set again
     * on every onResume.
     */
    private var canTakeScreenshot: Boolean = true
    private var placeholderBitmap: Bitmap? = null
    /**
     * White page bitmap exposed through getCurrentBitmap. The pre-draw pass in onCreate makes it
     * half the curl view's width by its full height, and onStart replaces it with a 320 by 426
     * blank.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * The running full decode; onPause and onBackPressed cancel it, and each decodePages run
     * starts a new one.
     */
    private var loadTask: ImageDecodeTask? = null

    private var currentPage: Int = 0
    private var imageCount = 0
    /**
     * Label that the curl view pushes through updatePageLabel; updatePage compares it with "0" and
     * "1" to decide which spread's names to save.
     */
    private var pageLabel: String = "0"
    private var pageAdapter: JsonApiClient? = null
    private var currentViewMode = 0
    private var selectedPage = 0
    private var guideViewState = 0
    private var albumType: Int? = 1
    private var currentIndex: Int = 0
    /**
     * Orientation text passed on when relaunching; it stays null when the extra was missing, and
     * any value other than Landscape or Portrait is stored as Square.
     */
    private var orientation: String? = null
    private var albumId: String? = null
    private var albumName: String? = null
    private var isCached: Boolean? = null
    private var isDownloaded: Boolean? = null
    private var isSingleSided: Boolean = false

    /**
     * Created once by playMusic with looping on, and released in onBackPressed and onDestroy;
     * playLocalMusic dereferences it with !!, so playMusic must have run first.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Descriptor of the bundled fallback track, opened by playDefaultMusic.
     */
    private var musicDescriptor: AssetFileDescriptor? = null

    /**
     * onCreate loads the stored music-muted preference into this flag; while it is true, the
     * players are prepared but not started and the prepared callbacks skip starting.
     */
    private var isLoading = false
    /**
     * The spread table read by both the slider and PageProvider. Keys are "1", "2" and so on in
     * paper order, and each value is [left key, right key, page type as text], with an empty
     * string marking a half that has no image. For example a single-page third paper p with .jpg
     * gives key "3" mapped to [p-a.jpg, "", type].
     */
    private var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()
    private var bitmapList: ArrayList<Bitmap> = ArrayList()
    private var imageNames: ArrayList<String> = ArrayList()
    /**
     * Taken as a screen-dim lock by checkImages while downloads run online, and as a partial lock
     * by onResume for music; onImageDownloaded releases it when progress reaches 100.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private var updatedAt: Int? = null
    /**
     * False from onPause or onBackPressed until the next onResume; decodePages does nothing and
     * onImageDownloaded skips its final setup while it is false.
     */
    private var isActive: Boolean = true
    private var enabledFlag: Boolean = true;
    private var isAnimating: Boolean = true
    private var initialPage: Int = 1
    private var endPage: Int? = null


    private var pageAdapter2: ApiClient? = null
    /**
     * Database access for the album, created in onCreate and dereferenced with !! by most of the
     * loading methods.
     */
    private var albumRepository: DbHelper? = null
    private var isLoadingInProgress = false
    /**
     * Task ids compared inside CacheActionTask: 1 opens the cache, 0 clears it, 2 flushes it and 3
     * closes it. The companion getters read these so the inner task can reach them.
     */
    private val pauseTaskId = 2

    private val destroyTaskId = 3
    private val createTaskId = 1

    private var backgroundTaskId = 0


    /**
     * The private helpers here take the activity as a parameter, which lets click listeners and
     * delayed posts reach its private members from a static context.
     */
    companion object {

        /**
         * The page type (image_type) of each page file, by file name. These maps live in the
         * companion object, so all CurlActivity instances in the process share them.
         */
        val imageTypeMap = hashMapOf<String, Int>()
        /**
         * Whether each page file is downloaded, by file name. Shared by every CurlActivity instance
         * for the life of the process, since it lives in the companion object; its entry order
         * determines which half of a spread a decoded image is assigned to.
         */
        val imageDownloadStatusMap: HashMap<String, Boolean> = linkedMapOf()


        private var _imageNames = HashMap<String, Int>()

        var imageIndexMap = HashMap<String, Int>()

        /**
         * Shows the page slider; it runs when ImageDecodeTask finishes and again 100 ms after
         * downloads reach 100 percent.
         */
        private fun onSliderReady(activity: CurlActivity) {
            val sliderView = activity.findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView)
            activity.showSlider(sliderView)
        }

        /**
         * Reinstalls the curl view's page provider and position; onImageDownloaded posts it 500 ms
         * after completion, so it follows the slider's 100 ms post.
         */
        private fun onCurlReady(activity: CurlActivity) {
            activity.setupCurlView()
        }

        /**
         * layoutMode 1 gets the RIGHT-anchored tour; every other mode passes 2, which buildMenu
         * treats like any value other than 1.
         */
        private fun onHelpClick(
            activity: CurlActivity,
            view: View?
        ) {
            AppLogger.log("ShowHelpInCur", activity.layoutMode.toString())
            if (activity.layoutMode == 1) {
                activity.buildMenu(1).show()
            } else {
                activity.buildMenu(2).show()
            }
        }

        /**
         * eventType 6 and 2 share the app itself. Any other type looks up the event name by
         * eventId, and a null name throws at the !! before anything is shared.
         */
        private fun onShareClick(
            activity: CurlActivity,
            view: View?
        ) {
            if (activity.eventType == 6 || activity.eventType == 2) {
                Share.shareApp(activity, activity)
            } else {
                val eventName = activity.albumRepository?.getEventName(activity.eventId!!)
                Share.shareEvent(activity, activity, activity.eventId!!, eventName!!)
            }
        }

        private fun onAudioCompleted(
            player: MediaPlayer?
        ) {
        }

        /**
         * Starts playback once prepared, unless the muted flag held in isLoading is on or no
         * player exists.
         */
        private fun onAudioPreparedAgain(
            activity: CurlActivity,
            mediaPlayer: MediaPlayer?
        ) {
            if (!activity.isLoading && activity.mediaPlayer != null) {
                activity.mediaPlayer!!.start()
            }
        }

        /**
         * Same start rule as onAudioPreparedAgain: only when not muted and a player exists.
         */
        private fun onAudioPrepared(
            activity: CurlActivity,
            mediaPlayer: MediaPlayer?
        ) {
            if (!activity.isLoading && activity.mediaPlayer != null) {
                activity.mediaPlayer!!.start()
            }
        }

        private fun onAudioReleased(
            player: MediaPlayer?
        ) {

        }

        /**
         * Thin forwarders from the companion to the activity's private click handlers, used by the
         * listeners set in onCreate.
         */
        private fun onPageButtonClick(activity: CurlActivity, view: View) = activity.onPageButtonClick(view)
        private fun onCloseClick(activity: CurlActivity, view: View) = activity.onCloseClick(view)
        private fun onToggleSliderClick(activity: CurlActivity, view: View) = activity.onToggleSliderClick(view)
        private fun onZoomClick(activity: CurlActivity, view: View) = activity.onZoomClick(view)
        private fun onSimulateRightClick(activity: CurlActivity, view: View) = activity.onSimulateRightClick(view)
        private fun onSimulateLeftClick(activity: CurlActivity, view: View) = activity.onSimulateLeftClick(view)
        private fun onMusicButtonClick(activity: CurlActivity, view: View) = activity.onMusicButtonClick(view)

        // The ids of the BitmapCache tasks that CacheActionTask runs
        private fun getCreateTaskId(activity: CurlActivity) = activity.createTaskId
        private fun getBackgroundTaskId(activity: CurlActivity) = activity.backgroundTaskId
        private fun getPauseTaskId(activity: CurlActivity) = activity.pauseTaskId
        private fun getDestroyTaskId(activity: CurlActivity) = activity.destroyTaskId


        /**
         * Downloads the album music from publicPath/musicName into the storage folder as
         * musicName.mp3 on a background thread, then plays it on the main thread. pageIndex is the
         * id sent with a type 4 file request when the server answers 403; audioUrl is only logged.
         */
        class MusicDownloadTask(
            private val activity: CurlActivity,
            private val pageIndex: Int,
            private val musicName: String,
            private val audioUrl: String
        ) : AsyncTask<String, Int, Boolean>() {
            /**
             * Returns true at once when the mp3 already exists, false on a 403 or on any
             * exception, and true after a complete copy.
             */
            override fun doInBackground(vararg params: String?): Boolean? {
                val storageDir: File = FileStorage.getStorageDir(activity)
                if (!storageDir.exists()) {
                    storageDir.mkdir()
                }
                val musicDir = File(storageDir, "/")
                if (!musicDir.exists()) {
                    musicDir.mkdir()
                }
                val url = "${MainActivity.publicPath}/$musicName"
                val logString = "$musicName :: $url "
                AppLogger.log("CurlActivity : ", "DownloadAlbumMusic()  $logString")
                val musicFile = File(musicDir, "$musicName.mp3")
                return try {
                    // Lifts the StrictMode checks for the thread running this task, so the
                    // blocking network calls below are not flagged.
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder().permitAll().build()
                    )
                    if (musicFile.exists()) {
                        true
                    } else {

                        val aurl = URL(url)
                        val str = "$audioUrl "
                        AppLogger.log("CurlActivity : ", "DownloadAlbumMusic() inside if() $str")
                        // This first connection only reads the status code; the download itself
                        // opens a second connection below.
                        val conn = aurl.openConnection() as HttpURLConnection
                        if (conn.getResponseCode() == 403) {
                            if (conn.getResponseCode() == 403) {
                                // On a 403 the server is asked, through sendFileRequest, for the
                                // file with type 4, and failure is reported, so nothing plays now.
                                activity.sendFileRequest(pageIndex, "4")
                            }
                            false
                        } else {
                            val conn1 = aurl.openConnection() as HttpURLConnection
                            conn1.requestMethod = "GET"
                            conn1.doInput = true
                            conn1.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + conn1.inputStream.toString())
                            val inputStream = conn1.inputStream
                            // use closes the input and output streams even when the copy throws;
                            // copyTo moves the bytes in 1024-byte chunks.
                            inputStream.use { input ->
                                FileOutputStream(musicFile).use { fos ->
                                    input.copyTo(fos, 1024)
                                }
                            }
                            true
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // Any failure returns false, so onPostExecute plays nothing.
                    val str = "${e.message}  $musicFile"
                    AppLogger.log("Exception 1: ", str)
                    false
                }
            }

            // called after doInBackground method
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                try {
                    if (result != null) {
                        if (result) {
                            val musicFile = FileStorage.getFile(activity, "$musicName.mp3")
                            activity.playLocalMusic(musicFile.absolutePath)
                        }
                    }
                } catch (e: java.lang.Exception) {
                }
            }

        }

        /**
         * Downloads the studio logo from publicPath/logoName into the storage folder as logoName
         * plus extension. It then caches the decoded file under the studio logo key and shows it
         * in the logo view over the studio background color.
         */
        class LogoDownloadTask(
            private val activity: CurlActivity,
            private val logoName: String,
            private val extension: String
        ) : AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val storageDir: File = FileStorage.getStorageDir(activity)
                if (!storageDir.exists()) {
                    storageDir.mkdir()
                }
                val logoDir = File(storageDir, "/")
                if (!logoDir.exists()) {
                    logoDir.mkdir()
                }
                val url = "${MainActivity.publicPath}/$logoName"
                val logString = "$logoName :: $url "
                AppLogger.log("CurlActivity : ", "DownloadAlbumMusic()  $logString")
                val logoFile = File(logoDir, logoName + extension)
                return try {
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder().permitAll().build()
                    )
                    // An existing logo file counts as success without any network call, so
                    // onPostExecute still redisplays it.
                    if (logoFile.exists()) {
                        true
                    } else {

                        val aurl = URL(url)
                        AppLogger.log("CurlActivity : ", "DownloadAlbumMusic() inside if()  ");
                        val conn = aurl.openConnection() as HttpURLConnection
                        // A 403 only reports failure; unlike the music task it sends no file
                        // request.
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
                                FileOutputStream(logoFile).use { fos ->
                                    input.copyTo(fos, 1024)
                                }
                            }
                            true
                        }


                    }


                } catch (e: java.lang.Exception) {
                    val str = "${e.message}  $logoFile"
                    AppLogger.log("Exception 1: ", str)
                    false
                }
            }

            /**
             * On the main thread. Any exception, including a malformed studio color string, is
             * swallowed, and the logo view keeps whatever it showed.
             */
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                try {
                    if (result != null) {
                        if (result) {
                            (activity.findCachedView(ViewIds.logoImage) as ImageView)
                                .setBackgroundColor(Color.parseColor("#" + MainActivity.studioLogoBackgroundColor));

                            // The bitmap goes into the cache and is read back from the disk cache
                            // for display rather than used directly.
                            activity.getImageCache()
                                ?.put(CacheKeys.studioLogoKey(), BitmapFactory.decodeFile(FileStorage.getFile(activity, "$logoName$extension").absolutePath))
                            try {
                                (activity.findCachedView(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    activity.getImageCache()!!.getBitmapFromDiskCache(CacheKeys.studioLogoKey())
                                )
                            } catch (e: IllegalStateException) {
                                // When reading the logo back fails, a 320 by 426 black bitmap
                                // fills the logo view instead; both catch branches draw the same
                                // thing.
                                val blankLogo =
                                    Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(blankLogo)
                                val paint = Paint()
                                paint.setColor(Color.BLACK)
                                canvas.drawRect(0f, 0f, 320f, 426f, paint)
                                (activity.findCachedView(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    blankLogo
                                )
                            } catch (e: Exception) {
                                val blankLogo =
                                    Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(blankLogo)
                                val paint = Paint()
                                paint.setColor(Color.BLACK)
                                canvas.drawRect(0f, 0f, 320f, 426f, paint)
                                (activity.findCachedView(ViewIds.logoImage) as ImageView).setImageBitmap(
                                    blankLogo
                                )
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {

                }


            }

        }


    }

    /**
     * Decodes the first pages from the cache folder on the calling thread so the curl view has
     * textures at once, installs the curl view, then starts ImageDecodeTask to decode every page
     * from storage. A double page decrypts to two bitmaps, left then right, stored under -a and
     * -b. Each key is marked pending in the cache before its bitmap is put.
     */
    private fun decodePages() {
        try {
            if (isActive) {
                imageNames.clear()
                AppLogger.log("CurlActivity:", "inside getModelList: [${imageItems.size}]")
                var count = 1
                imageItems.forEachIndexed { index, _ ->
                    AppLogger.log(
                        "CurlActivity:",
                        "inside getModelList: ${imageItems[index]} [" + count + "]"
                    )
                    count++
                    val image = imageItems[index]
                    // Albums of one or two papers decode every paper here: a double page fills
                    // both halves, a single page only the -b half.
                    if (imageItems.size <= 2) {
                        val file: File? =
                            if (FileStorage.cacheFile(this, image.name + image.extension).exists()) {
                                FileStorage.cacheFile(this, image.name + image.extension)
                            } else {
                                null
                            }
                        if (file != null) {
                            val decryptedBitmap =
                                EncryptAndDecryptFiles.decryptImages(file, context!!, image.type)
                            if (image.type == PageModeConstants.doublePageType()) {
                                imageCache?.markPending("${image.name}-a${image.extension}")
                                imageCache?.markPending("${image.name}-b${image.extension}")
                                imageCache?.put(
                                    "${image.name}-a${image.extension}",
                                    decryptedBitmap[0],
                                )
                                imageCache?.put(
                                    "${image.name}-b${image.extension}",
                                    decryptedBitmap[1],
                                )
                            } else {
                                imageCache?.markPending("${image.name}-b${image.extension}")
                                imageCache?.put(
                                    "${image.name}-b${image.extension}",
                                    decryptedBitmap[0],
                                )
                            }
                        }
                    } else {
                        // For larger albums only the cover (index 0) and a single-page index 1 are
                        // decoded now; the rest wait for ImageDecodeTask.
                        if (index == 0) {
                            val file: File? =
                                if (FileStorage.cacheFile(this, image.name + image.extension).exists()) {
                                    FileStorage.cacheFile(this, image.name + image.extension)
                                } else {
                                    null
                                }
                            if (file != null) {
                                val decryptedBitmap =
                                    EncryptAndDecryptFiles.decryptImages(file, context!!, image.type)
                                AppLogger.log("CurlActivity", "getModelList() :: STEP 1 IF")

                                if (image.type == PageModeConstants.doublePageType()) {
                                    imageCache?.markPending("${image.name}-a${image.extension}")
                                    imageCache?.markPending("${image.name}-b${image.extension}")
                                    imageCache?.put(
                                        "${image.name}-a${image.extension}",
                                        decryptedBitmap[0],
                                    )
                                    imageCache?.put(
                                        "${image.name}-b${image.extension}",
                                        decryptedBitmap[1],
                                    )
                                } else {
                                    // A single-page cover fills both halves with the same bitmap,
                                    // matching loadAlbumImages, which lists both -a and -b for key
                                    // 1.
                                    imageCache?.markPending("${image.name}-a${image.extension}")
                                    imageCache?.markPending("${image.name}-b${image.extension}")
                                    imageCache?.put(
                                        "${image.name}-a${image.extension}",
                                        decryptedBitmap[0],
                                    )
                                    imageCache?.put(
                                        "${image.name}-b${image.extension}",
                                        decryptedBitmap[0],
                                    )
                                }
                                AppLogger.log("CurlActivity", "getModelList() :: STEP 2 IF")
                            } else {
                                AppLogger.log("CurlActivity", "getModelList() :: STEP 3 IF ELSE")

                            }
                        } else if (index == 1) {

                            // A single page in second position fills only -b, matching key 2 in
                            // albumImagesMap, whose left half is empty; a double page here is left
                            // to ImageDecodeTask.
                            if (image.type == PageModeConstants.singlePageType()) {
                                val file: File? =
                                    if (FileStorage.cacheFile(this, image.name + image.extension).exists()) {
                                        FileStorage.cacheFile(this, image.name + image.extension)
                                    } else {
                                        null
                                    }
                                if (file != null) {
                                    val decryptedBitmap =
                                        EncryptAndDecryptFiles.decryptImages(file, context!!, image.type)
                                    AppLogger.log("CurlActivity", "getModelList() :: STEP 1 IF")
                                    imageCache?.markPending("${image.name}-b${image.extension}")
                                    imageCache?.put(
                                        "${image.name}-b${image.extension}",
                                        decryptedBitmap[0],
                                    )
                                }
                                AppLogger.log("CurlActivity", "getModelList() :: STEP 2 IF")

                            } else {
                                AppLogger.log("CurlActivity", "getModelList() :: STEP 3 IF ELSE")

                            }
                        }
                    }
                }
                AppLogger.log("Step", "4")

                // The curl view is installed only after the first pages are cached, so its first
                // updatePage calls find them.
                setupCurlView()

                loadTask = ImageDecodeTask()
                loadTask?.execute("")
                AppLogger.log("Step", "7")
            }
        } catch (ex: OutOfMemoryError) {
            // Running out of memory ends the setup here, and neither the curl view nor
            // ImageDecodeTask is started.
            AppLogger.log("CurlActivity : ", "error : ${ex.message}")
        } catch (ex: NullPointerException) {
            AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : ${ex.message}")
            decodePages()
        }
    }

    /**
     * Derives the source file from a half-page cache key. The base name runs up to the last "-"
     * and the extension runs from the last "." to the end. For example, "my-cover-a.jpg" gives
     * "my-cover" and ".jpg", so the file read is "my-cover.jpg". The key must contain both a "-"
     * and a "."; otherwise lastIndexOf returns -1 and substring throws.
     */
    private fun getCacheImageBitmap(cacheFileName: String, type: String): Bitmap {
        val newFileName =
            cacheFileName.substring(0, cacheFileName.lastIndexOf("-"))  // Get the part before the last "-"
        val extension = cacheFileName.substring(cacheFileName.lastIndexOf("."), cacheFileName.length)
        val fileName = newFileName + extension

        AppLogger.log("CurlActivity", "getCacheImageBitmap() :: $cacheFileName :: $fileName")
        val file: File
        // Prefers the copy in the cache folder and falls back to the storage folder, where
        // downloads land.
        if (FileStorage.cacheFile(this@CurlActivity, fileName).exists()) {
            file = FileStorage.cacheFile(this@CurlActivity, fileName)
        } else {
            file = FileStorage.getFile(this@CurlActivity, fileName)
        }

        // Decrypt the file
        val bitmaps = EncryptAndDecryptFiles.decryptImages(file, this@CurlActivity, type.toInt())

        bitmapCache[cacheFileName] = createBlankBitmap()
        imageCache?.markPending(cacheFileName)

        // A double page's file holds both halves, so both are cached at once, and a later lookup
        // of the sibling half is a cache hit.
        if (type == PageModeConstants.doublePageType().toString()) {
            imageCache?.put("${newFileName}-a${extension}", bitmaps[0])
            imageCache?.put("${newFileName}-b${extension}", bitmaps[1])
        } else {
            imageCache?.put(cacheFileName, bitmaps[0])

        }
        // The result is read back from the cache, and an IllegalStateException gives a white
        // blank. A null read throws NullPointerException; since this method runs inside
        // getBitmapFromIndex's catch blocks, that exception reaches that method's caller.
        return try {
            val bitmap1 = imageCache!!.getBitmapFromDiskCache(cacheFileName)
            bitmap1!!
        } catch (ex: IllegalStateException) {
            createBlankBitmap()
        }
    }

    private var albumCode: String? = null

    /**
     * Colors the screen from the studio theme strings kept on MainActivity, which hold hex digits
     * without the # prefix; Color.parseColor throws IllegalArgumentException for a malformed one.
     * The menu buttons, loading text, progress bar and curl buttons get their colors here, and
     * share and info are then made visible.
     */
    private fun applyThemeColors() {

        val mainLayout: ConstraintLayout = findViewById(R.id.main_layout)
        mainLayout.setBackgroundDrawable(createBackgroundGradient())

        // Every id must resolve in the inflated layout, since the loop dereferences each button in
        // the list.
        val buttons = listOf<FloatingActionButton>(
            findViewById(ViewIds.fab),
            findViewById(ViewIds.fab1),
            findViewById(ViewIds.fab2),
            findViewById(ViewIds.fab3),
            findViewById(ViewIds.fab4),
            findViewById(ViewIds.fab5),
            findViewById(ViewIds.fab6),
            findViewById(ViewIds.fab7),
            findViewById(ViewIds.back_arrow_fab)
        )
        for (button in buttons) {
            button.backgroundTintList = ColorStateList.valueOf(
                ColorHelper.parseColor(
                    this@CurlActivity,
                    "#" + MainActivity.iconBackgroundColor
                )
            )
            button.setColorFilter(
                ColorHelper.parseColor(
                    this@CurlActivity,
                    "#" + MainActivity.iconColor
                )
            )

        }

        val loadingText = findViewById<TextView>(ViewIds.loading_text)
        loadingText.setTextColor(Color.parseColor("#" + MainActivity.progressBarColor))

        val progressBar = findViewById<ProgressBar>(ViewIds.progress_bar)
        // SRC_IN tints the bar's drawable with the progress color while keeping its shape.
        progressBar.progressDrawable.setColorFilter(
            Color.parseColor("#" + MainActivity.progressBarColor),
            PorterDuff.Mode.SRC_IN
        )

        val progressText = findViewById<TextView>(ViewIds.progress_text)
        progressText.setTextColor(Color.parseColor("#" + MainActivity.progressBarColor))

        // AppColors reads the MainActivity colors when it is constructed, so it reflects the theme
        // at this moment.
        val appColors = AppColors()
        findViewById<FloatingActionButton>(R.id.curl_imageView_page_id).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_view_share).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_view_info).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_close).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_target).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_music).setColorFilter(Color.parseColor(appColors.foregroundColor))
        findViewById<FloatingActionButton>(R.id.curl_view_share).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_view_info).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_page_id).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_close).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_target).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))
        findViewById<FloatingActionButton>(R.id.curl_imageView_music).backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColors.backgroundColor))

        findViewById<FloatingActionButton>(R.id.curl_view_share).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.curl_view_info).visibility = View.VISIBLE
    }

    /**
     * Rebuilds imageItems and albumImagesMap from the album's ordered papers, caches a placeholder
     * for every half it names, and sets imageCount from the database. For papers [single c, single
     * d, double e, single f] with .jpg: key 1 is [c-a.jpg, c-b.jpg, type], key 2 is ["", d-b.jpg,
     * type], key 3 is [e-a.jpg, e-b.jpg, type] and key 4 is [f-a.jpg, "", type].
     */
    @SuppressLint("Range")
    private fun loadAlbumImages() {
        // The studio logo is refreshed first, on every load, including loads triggered by an album
        // update.
        setStudioCoverImage()
        val albumPapers: AlbumPaperList? = albumRepository?.getAlbumOrders(albumCode!!)
        // A null list leaves the previous imageItems, map and counts in place.
        if (albumPapers == null) {
            return
        }
        // Both are cleared so that a reload after an update replaces the entries rather than
        // appending to them.
        imageItems.clear()
        albumImagesMap.clear()
        var stringKey = 0

        var imageArrayList = ArrayList<String>()

        try {
            if (albumPapers.isNotEmpty()) {

                for (paper in albumPapers) {
                    val pageType = paper.imageType
                    // Each paper must have a first file connector with a name and an extension;
                    // the !! below throws otherwise, and only CursorIndexOutOfBoundsException is
                    // caught.
                    val name = paper.jvtFileConnectors?.firstOrNull()?.jvtFile?.name
                    val extension = paper.jvtFileConnectors?.firstOrNull()?.jvtFile?.extension
                    imageItems.add(Image(pageType, name!!, extension!!))
                    // stringKey is incremented before use, so keys start at 1 and follow paper
                    // order.
                    stringKey++


                    when (pageType) {

                        // The page type is compared against the page-type constants here. A
                        // double page always fills both halves of its spread.
                        PageModeConstants.doublePageType() -> {
                            imageArrayList = ArrayList()
                            imageArrayList.add("${name}-a${extension}")
                            imageArrayList.add("${name}-b${extension}")
                            storeImageKey("a", "${name}-a${extension}")
                            storeImageKey("b", "${name}-b${extension}")
                            // The third element is the page type as text, later passed as the type
                            // argument of getBitmapFromIndex.
                            imageArrayList.add(pageType.toString())
                            albumImagesMap[stringKey.toString()] = imageArrayList

                        }
                        else -> {
                            imageArrayList = ArrayList()

                            when (stringKey) {

                                1 -> {
                                    imageArrayList.add("${name}-a${extension}")
                                    imageArrayList.add("${name}-b${extension}")
                                    storeImageKey("a", "${name}-a${extension}")
                                    storeImageKey("b", "${name}-b${extension}")
                                }

                                2 -> {
                                    imageArrayList.add("")
                                    imageArrayList.add("${name}-b${extension}")
                                    storeImageKey("b", "${name}-b${extension}")
                                }

                                else -> {

                                    imageArrayList.add("${name}-a${extension}")
                                    imageArrayList.add("")
                                    storeImageKey("a", "${name}-a${extension}")

                                }
                            }

                            imageArrayList.add(pageType.toString())
                            albumImagesMap[stringKey.toString()] = imageArrayList
                        }
                    }
                    AppLogger.log(
                        "CurlActivity: ",
                        "albumImagesMap8 : ${Gson().toJson(albumImagesMap)}"
                    )

                }
            }
        } catch (ignore: CursorIndexOutOfBoundsException) {
        }

        AppLogger.log("CurlActivity: ", "albumImagesMap : ${Gson().toJson(albumImagesMap)}")
        // imageCount comes from the database's order count, not from imageItems, and PageProvider
        // uses it as the page count.
        albumPaperCount = imageItems.size
        imageCount = albumRepository!!.getAlbumOrderCount(albumCode!!)
        AppLogger.log("totalAlbumPaperSizecurl:", imageCount.toString())
    }

    /**
     * Reveals the reader once nothing is left to download: hides the progress layout, shows the
     * logo and controls, and starts music. Called from checkPendingUrls and from onImageDownloaded
     * at 100 percent.
     */
    private fun setInvisibleProgressBar() {
        AppLogger.log("CurlActivity ::", "setInvisibleProgressBar :: $musicFileName")
        findViewById<ConstraintLayout>(ViewIds.progress_layout).visibility = View.GONE
        findViewById<ImageView>(ViewIds.logoImage).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.controls_layout).visibility = View.VISIBLE
        playMusic()
    }

    /**
     * Landscape form of setInvisibleProgressBar that also shows the five landscape side layouts.
     */
    private fun setInvisibleProgressBarIfLandscape() {
        findViewById<ConstraintLayout>(ViewIds.progress_layout).visibility = View.GONE
        findViewById<ImageView>(ViewIds.logoImage).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.controls_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_2).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_1).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_3).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_4).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_5).visibility = View.VISIBLE
        AppLogger.log("CurlActivity", "setInvisibleProgressBarIfLandscape IF")
        playMusic()

        // The guide menu shows at most once. The flag is set to 1 whether or not the menu was
        // shown, so a first run with layoutMode other than 1 never shows it afterwards.
        guideViewState = ImageStorage.getInt(this, "guideView_completed_album_bottom")
        if (guideViewState == 0) {
            if (layoutMode == 1) {
                createRightMenu().show()
            }

            ImageStorage.putInt(
                this,
                "guideView_completed_album_bottom",
                1
            )
        }
    }

    // Builds the bubble-tour items and the menus for the different layouts,
    // animates the menu icons into view, sets up the image slider and the
    // gradient background, and holds the view-mode listener.
    private var fabMenuVisible = false
    private var bitmapsMap: LinkedHashMap<String, Bitmap> = LinkedHashMap()
    private var bitmapsSoftMap: LinkedHashMap<String, SoftReference<Bitmap>> = LinkedHashMap()
    var notificationLaunch :Boolean ?= null

    /**
     * Tour step for the share button, fab7.
     */
    private fun createShareItem(): ShowcaseBuilder {

        return ShowcaseBuilder(this)
            .title(getString(R.string.share_event_title))
            .description(getString(R.string.share_event_description))
            .backgroundColor(ColorHelper.parseColor(this, "#"+MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_share_black_24dp)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#"+MainActivity.iconColor))
            .targetView(findViewById(R.id.fab7))
            .listener(BubbleTourListenerI())
    }

    /**
     * Used by toggleFabMenu for the one-time tour on the menu's first opening. Its layoutMode 1
     * list leaves out the move tutorials, which createRightMenu shows once the album first
     * finishes loading in landscape.
     */
    private fun createMenuForLayout(): ShowcaseSequence {
        AppLogger.log("Success", "Ok1")
        // layoutMode 1 gets the short menu with a plain zoom item and the unanchored slider. Every
        // other mode gets the LEFT-anchored menu with both move tutorials.
        return if (layoutMode == 1)
            ShowcaseSequence()
                .withPages(
                    listOf(
                        buildBackDialog(), createImageSliderItem(),
                        buildZoomTutorialPlain(),
                        buildMusicTutorial(),
                        createShareItem()
                    )
                )
        else
            ShowcaseSequence()
                .withPages(
                    listOf(
                        createLeftSliderItem(ArrowPosition.LEFT),
                        buildZoomTutorial(ArrowPosition.LEFT),
                        buildMoveLeftTutorial(ArrowPosition.LEFT),
                        buildMoveRightTutorial(ArrowPosition.LEFT),
                        buildBackDialog(),
                        buildMusicTutorial(),
                        createShareItem()
                    )
                )
    }

    /**
     * Opens the menu in the portrait and square layouts: reveals eight button layouts, rotates the
     * anchor and slides the layouts out to their dimension offsets. rotationBy adds to the current
     * angle, so the end listener snaps the anchor to exactly 180 degrees.
     */
    private fun showFabMenuPortrait() {
        findViewById<ImageView>(R.id.music_cast_button_text).visibility = View.GONE
        findViewById<ImageView>(R.id.zoom_in_button_text).visibility = View.GONE
        findViewById<LinearLayout>(R.id.slider_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.zoom_in_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.left_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.right_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.play_music_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.info_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_button_layout).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(180f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {  }
            override fun onAnimationEnd(animator: Animator) {
                val fab1 = findViewById<FloatingActionButton>(R.id.fab)
                if (fab1.rotation != 180f)
                    fab1.rotation = 180f
            }
            override fun onAnimationCancel(animator: Animator) {  }
            override fun onAnimationRepeat(animator: Animator) {  }
        })
        // layoutMode 2 uses the portrait offsets, and every other value uses the square ones.
        // Slider, zoom, right and left icons move vertically, while music, share, info and back move
        // horizontally.
        findViewById<LinearLayout>(R.id.slider_button_layout).animate().translationY(if(layoutMode == 2)resources.getDimension(R.dimen.portrait_image_icon_y_axis) else resources.getDimension(R.dimen.square_image_icon_y_axis))
        findViewById<LinearLayout>(R.id.zoom_in_button_layout).animate().translationY(if(layoutMode == 2)resources.getDimension(R.dimen.portrait_zoom_icon_y_axis) else resources.getDimension(R.dimen.square_zoom_icon_y_axis))
        findViewById<LinearLayout>(R.id.right_button_layout).animate().translationY(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_right_icon_y_axis) else resources.getDimension(R.dimen.square_right_icon_y_axis))
        findViewById<LinearLayout>(R.id.left_button_layout).animate().translationY(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_left_icon_y_axis) else resources.getDimension(R.dimen.square_left_icon_y_axis))
        findViewById<LinearLayout>(R.id.play_music_button_layout).animate().translationX(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_music_icon_x_axis) else resources.getDimension(R.dimen.square_music_icon_x_axis))
        findViewById<LinearLayout>(R.id.share_button_layout).animate().translationX(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_share_icon_x_axis) else resources.getDimension(R.dimen.square_share_icon_x_axis))
        // A closing's end listener stays on the info icon's animator and would hide the icons again
        // when this opening ends, so it is cleared first.
        findViewById<LinearLayout>(R.id.info_button_layout).animate().setListener(null)
        findViewById<LinearLayout>(R.id.info_button_layout).animate().translationX(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_help_icon_x_axis) else resources.getDimension(R.dimen.square_help_icon_x_axis))
        findViewById<LinearLayout>(R.id.back_button_layout).animate().translationX(if(layoutMode == 2) resources.getDimension(R.dimen.portrait_back_arrow_icon_x_axis) else resources.getDimension(R.dimen.square_back_arrow_icon_x_axis))
    }

    /**
     * The RIGHT-anchored move tutorials alone, shown once by setInvisibleProgressBarIfLandscape.
     */
    private fun createRightMenu(): ShowcaseSequence {
        return ShowcaseSequence()
            .withPages(
                listOf(
                    buildMoveLeftTutorial(ArrowPosition.RIGHT),
                    buildMoveRightTutorial(ArrowPosition.RIGHT)
                )
            )
    }

    /**
     * Landscape opening: six layouts slide along X to growing offsets, back nearest and info
     * farthest; the left and right move buttons are not revealed here.
     */
    private fun showFabMenuLandscape() {
        AppLogger.log("showFABMenuIfLandscape", "showFAb")
        findViewById<ImageView>(R.id.music_cast_button_text).visibility = View.GONE
        findViewById<ImageView>(R.id.zoom_in_button_text).visibility = View.GONE
        fabMenuVisible = true
        findViewById<LinearLayout>(R.id.slider_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.zoom_in_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.play_music_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.info_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_button_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_button_layout).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(180f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {  }
            override fun onAnimationEnd(animator: Animator) {
                val fab1 = findViewById<FloatingActionButton>(R.id.fab)
                if (fab1.rotation != 180f)
                    fab1.rotation = 180f
            }
            override fun onAnimationCancel(animator: Animator) {  }
            override fun onAnimationRepeat(animator: Animator) {  }
        })
        findViewById<LinearLayout>(R.id.back_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_60))
        findViewById<LinearLayout>(R.id.slider_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_120))
        findViewById<LinearLayout>(R.id.zoom_in_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_170))
        findViewById<LinearLayout>(R.id.play_music_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_220))
        findViewById<LinearLayout>(R.id.share_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_270))
        // A closing's end listener stays on the info icon's animator and would hide the icons again
        // when this opening ends, so it is cleared first.
        findViewById<LinearLayout>(R.id.info_button_layout).animate().setListener(null)
        findViewById<LinearLayout>(R.id.info_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_320))
    }

    /**
      * With layoutMode 1 the move tutorials anchor to the RIGHT side and the slider item uses
      * createImageSliderItem, which sets no anchor side. Any other value, null included at the call
      * site's choosing, gets the LEFT-anchored set. The list order is the order handed to withPages.
      */
    private fun buildMenu(layoutMode: Int): ShowcaseSequence {
        AppLogger.log("Success", "Ok1")
        return if(layoutMode ==1) {
          ShowcaseSequence()
                .withPages(
                    listOf(
                        buildMoveLeftTutorial(ArrowPosition.RIGHT),
                        buildMoveRightTutorial(ArrowPosition.RIGHT),
                        buildBackDialog(),
                        createImageSliderItem(),
                        buildZoomTutorialPlain(),
                        buildMusicTutorial(),
                        createShareItem()
                    )
                )
        }else{
                ShowcaseSequence()
                .withPages(
                    listOf(
                      createLeftSliderItem(ArrowPosition.LEFT),
                      buildZoomTutorial(ArrowPosition.LEFT),
                        buildMoveLeftTutorial(ArrowPosition.LEFT),
                        buildMoveRightTutorial(ArrowPosition.LEFT),
                        buildBackDialog(),
                        buildMusicTutorial(),
                        createShareItem()
                    )
                )
        }
    }

    /**
     * Slider tour step with its arrow on the given side, targeting fab1.
     */
    private fun createLeftSliderItem(side: ArrowPosition): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.show_image_view_slider_title))
            .description(getString(R.string.show_image_view_slider_description))
            .arrowPosition(side)
            .backgroundColor(
                ColorHelper.parseColor(
                    this,
                    "#${MainActivity.iconBackgroundColor}"
                )
            )
            .image(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(
                ColorHelper.parseColor(
                    this,
                    "#${MainActivity.iconColor}"
                )
            )
            .targetView(findViewById(R.id.fab1))
            .listener(BubbleTourListenerL())
    }

    /**
     * Slider tour step with no arrow side set, used by the layoutMode 1 tours.
     */
    private fun createImageSliderItem(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.show_image_view_slider_title))
            .description(getString(R.string.show_image_view_slider_description))
            .backgroundColor(
                ColorHelper.parseColor(
                    this,
                    "#${MainActivity.iconBackgroundColor}"
                )
            )
            .image(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(
                ColorHelper.parseColor(
                    this,
                    "#${MainActivity.iconColor}"
                )
            )
            .targetView(findViewById(R.id.fab1))
            .listener(BubbleTourListenerM())
    }


    /**
     * Builds a new adapter over albumImagesMap on each call, so the slider reflects the map as it
     * stands now; this activity is registered as the adapter's listener.
     */
    private fun showRecyclerView() {
        AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute() showRecyclerView()")

        //Initialize Adapter
        val adapter = ImageSliderAdapter(this, albumImagesMap)
        // The slider scrolls horizontally only for layoutMode 1, and vertically for every other
        // mode.
        if(layoutMode == 1)
            findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        else
            findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        adapter.setListener(this)
        //Set Adapter
        findViewById<RecyclerView>(R.id.recycler_view_image).adapter = adapter
    }

    /**
     * Builds the two-color background from albumViewBackgroundColor, two hex values joined by a
     * comma; the first is drawn at the bottom and the second at the top. A value with no comma
     * throws IndexOutOfBoundsException at the second color.
     */
    private fun createBackgroundGradient() : GradientDrawable {
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioId = ${MainActivity.studioId}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: publicPath = ${MainActivity.publicPath}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: screenDisplay = ${MainActivity.screenDisplay}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: albumViewBackgroundColor = ${MainActivity.albumViewBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconColor = ${MainActivity.iconColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconBackgroundColor = ${MainActivity.iconBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioLogoBackgroundColor = ${MainActivity.studioLogoBackgroundColor}")

        val gradientColors: List<String> = MainActivity.albumViewBackgroundColor.split(",")

        return GradientDrawable().apply {
            colors = intArrayOf(
                Color.parseColor("#${gradientColors[0]}"),
                Color.parseColor("#${gradientColors[1]}")
            )
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            orientation = GradientDrawable.Orientation.BOTTOM_TOP
        }
    }

    private var curlListener: ApiClient? = null
    private val sessionStateListener: Int = 0
    private var booleanState: Boolean? = null
    private var display_albumState: Int? = 1
    /**
     * Whether the slider is showing, set by showSlider and hideSlider; onToggleSliderClick uses it
     * to choose between them.
     */
    private var isUp = true
    private var isLoading2InProgress = true

    private var musicState = 0 // 0=canPlay 2=mute

    /**
     * The curl view reports each size change here. A view wider than tall shows two pages with no
     * margins; a square or taller view shows a single page with margins of 0.1 on every side.
     */
    private inner class ViewModeListener : CurlView.SizeChangedObserver {
        override fun onSizeChanged(width: Int, height: Int) {
            if (width > height) {
                curl.setViewMode(2) // two pages side by side
                curl.setMargins(
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f
                ) // remove margins
            } else {
                curl.setViewMode(1) // single page
                curl.setMargins(
                    0.1f,
                    0.1f,
                    0.1f,
                    0.1f
                )
            }
        }
    }


    //show error screen on 'unable to download album' meanwhile album download
    private fun showDownloadErrorDialog() {
        if (isLoadingInProgress) {

            AlertDialog.Builder(
                this, R.style.AlertDialogTheme
            )
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_updated_album_message))
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.retry)
                ) { dialog: DialogInterface, which: Int ->
                    retryAlbumDownload()
                }
                .setNegativeButton(
                    resources.getString(R.string.cancel)
                ) { dialog: DialogInterface, which: Int ->
                    // Do nothing but close the dialog
                    dialog.dismiss()
                }
                .show()
        } else {

            AlertDialog.Builder(
                this, R.style.AlertDialogTheme
            )
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_album_message))
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.retry)
                ) { dialog: DialogInterface, which: Int ->
                    retryAlbumDownload()
                }
                .setNegativeButton(
                    resources.getString(R.string.cancel)
                ) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    closeActivity()
                }
                .show()
        }
    }

    /**
     * Tour step for the music button, fab5.
     */
    private fun buildMusicTutorial(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.listen_music_title))
            .description(getString(R.string.listen_music_description))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_music_note_black_24dp)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(musicFab)
            .listener(BubbleTourListenerP())
    }

    /**
     * Retries loading each time the observer reports the network as available again; the observer
     * is given this activity as its owner.
     */
    private fun observeConnectivity() {
        ConnectivityObserver(applicationContext).observe(
            this
        ) { status ->
            if (status.isAvailable()) {
                AppLogger.showMessage(
                    this,
                    "Back to online"
                )
                retryAlbumDownload()
            }
        }
    }

    /**
     * Drives a page turn by feeding the curl view a synthetic drag that starts at its left edge;
     * fab4 is made unclickable while it runs.
     */
    private fun simulateTouchLeft() {
        // Start a drag at the left edge of the curl view, at its bottom
        fab4.setClickable(false)
        // The drag runs along the bottom edge (touchY) and stops at the right edge (endX).
        val point = intArrayOf(curl.getLeft())
        val touchY = curl.getBottom()
        val endX = curl.getRight()

        // Handler() binds to the calling thread's looper, the main thread here, so every step runs
        // there.
        val customhandler = Handler()
        // Every event reuses these two timestamps, so all of them carry the same down and event
        // time.
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        AppLogger.log("FAB4 current index", "$point $touchY $endX")

        val event = arrayOf<MotionEvent>(
            MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                point[0].toFloat(),
                touchY.toFloat(),
                0
            )
        )
        // The down event reaches the curl view first, so the moves that follow are read as one
        // drag.
        curl.dispatchTouchEvent(event[0])
        val updateUpEvent: Runnable = object : Runnable {
            override fun run() {
                // Move the drag one step towards the opposite side
                point[0] += 1
                val move = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    point[0].toFloat(),
                    touchY.toFloat(),
                    0
                )
                curl.dispatchTouchEvent(move)
                move.recycle()

                // Repeat this every millisecond until the drag reaches the opposite side
                if (point[0] < endX) customhandler.postDelayed(this, 1)
                else {
                    val up = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_UP,
                        point[0].toFloat(),
                        touchY.toFloat(),
                        0
                    )
                    curl.dispatchTouchEvent(up)
                    up.recycle()
                    fab4.setClickable(true)
                }
            }
        }

        // Start stepping the drag
        customhandler.postDelayed(SwipeUpRunnable(downTime, eventTime, point, touchY, this, endX, customhandler), 1)
    }

    /**
     * Drives the page turn in the other direction with a synthetic drag; fab3 is made unclickable
     * while it runs.
     */
    private fun simulateTouchRight() {
        // Start a drag at the right edge of the curl view, at its top
        fab3.setClickable(false)
        // Mirror of simulateTouchLeft: the drag starts at the right edge at the view's top (touchY)
        // and moves left to the left edge (endX), where it stops.
        val point = intArrayOf(curl.getRight())
        val touchY = curl.getTop()
        val endX = curl.getLeft()

        val customhandler = Handler()
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        val event = arrayOf<MotionEvent>(
            MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                point[0].toFloat(),
                touchY.toFloat(),
                0
            )
        )
        AppLogger.log("FAB3 current index", "$point $touchY $endX")
        curl.dispatchTouchEvent(event[0])
        val updateUpEvent: Runnable = object : Runnable {
            override fun run() {
                // Move the drag one step towards the opposite side
                point[0] -= 1
                val move = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    point[0].toFloat(),
                    touchY.toFloat(),
                    0
                )
                curl.dispatchTouchEvent(move)
                move.recycle()

                // Repeat this every millisecond until the drag reaches the opposite side
                if (point[0] > endX) customhandler.postDelayed(this, 1)
                else {
                    val up = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_UP,
                        point[0].toFloat(),
                        touchY.toFloat(),
                        0
                    )
                    curl.dispatchTouchEvent(up)
                    up.recycle()
                    fab3.setClickable(true)
                }
            }
        }

        // Start stepping the drag
        customhandler.postDelayed(SwipeDownRunnable(downTime, eventTime, point, touchY, this, endX, customhandler), 1)
    }

    //hide recyclerview
    private fun hideSlider(layout: RecyclerView) {
        layout.setVisibility(View.INVISIBLE)
        isUp = false

    }

    /**
     * Tour step for the left-move button, fab4, with its arrow on the given side.
     */
    private fun buildMoveLeftTutorial(arrowPosition: ArrowPosition): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.move_left_album_view_page_title))
            .description(getString(R.string.move_left_album_view_page_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_arrow)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab4)
            .listener(BubbleTourListenerS())
    }

    //show recyclerview
    private fun showSlider(layout: RecyclerView) {
        AppLogger.log(
            "slideUp",
            "slideUp  if"
        )
        isUp = true
        showRecyclerView()
        layout.visibility = View.VISIBLE

    }

    /**
     * Tour step for the right-move button, fab3, with its arrow on the given side.
     */
    private fun buildMoveRightTutorial(arrowPosition: ArrowPosition): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.move_right_album_view_page_title))
            .description(getString(R.string.move_right_album_view_page_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_launcher_right_arrow)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab3)
            .listener(BubbleTourListenerT())
    }

    /**
     * Zoom tour step for fab2 with its arrow on the given side.
     */
    private fun buildZoomTutorial(arrowPosition: ArrowPosition): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.zoom_image_view_title))
            .description(getString(R.string.zoom_image_view_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab2)
            .listener(BubbleTourListenerU())
    }

    private fun showOfflineDialog() {
        // Only shown while the album's pages are not all downloaded; both !! assume
        // albumRepository and albumCode were set before the user can go offline.
        if (!albumRepository!!.isAllDownloaded(albumCode!!)) {
            val dlg = AlertDialog.Builder(
                this, R.style.AlertDialogTheme
            ).create()
            dlg.setTitle(resources.getString(R.string.you_are_offline))
            dlg.setMessage(resources.getString(R.string.check_connection))
            dlg.setCanceledOnTouchOutside(false)
            dlg.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "Retry",
                DialogInterface.OnClickListener { dialog, which ->
                    if (Network.isConnected(this)) {
                        dlg.dismiss()
                        startContent()
                    }
                })
            dlg.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                DialogInterface.OnClickListener { dialog, which -> dlg.dismiss() })
            dlg.show()

        }
    }

    /**
     * Zoom tour step with no arrow side, used by the layoutMode 1 tours.
     */
    private fun buildZoomTutorialPlain(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .title(getString(R.string.zoom_image_view_title))
            .description(getString(R.string.zoom_image_view_description))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab2)
            .listener(BubbleTourListenerV())
    }

    private fun onCurlClick(view: View) {
        AppLogger.log("Curl", "Curl")
    }

    private fun onPageButtonClick(view: View) {
        toggleFabMenu()
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    /**
     * Flips the slider, using isUp as its current visibility.
     */
    private fun onToggleSliderClick(view: View) {
        AppLogger.log(
            "isUpzzz",
            isUp.toString()
        )
        if (isUp) {
            AppLogger.log(
                "isUp",
                "onPause  if"
            )
            hideSlider(imageview_slider_recyclerView)
        } else {
            AppLogger.log(
                "isDown",
                "onPause  else"
            )

            showSlider(imageview_slider_recyclerView)

        }
    }

    /**
     * Zoom works through the curl view's next pre-draw pass, where CurlViewPreDrawListener is
     * called with this activity.
     */
    private fun onZoomClick(view: View) {
        val vto = curl.viewTreeObserver
        vto.addOnPreDrawListener(
            CurlViewPreDrawListener(this)
        )
    }

    private fun onSimulateRightClick(view: View) {
        simulateTouchRight()
    }

    private fun onSimulateLeftClick(view: View) {
        simulateTouchLeft()
    }

    private fun onMusicButtonClick(view: View) {
        try {
            AppLogger.log(
                "setOnClickListener",
                musicState.toString()
            )
            // musicState is 0 or 1 (playing: 1 once the player reports it is prepared) or 2
            // (muted); any other value matches no branch but still repaints the button.
            when (musicState) {
                0, 1 -> {
                    musicFab.setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    AppLogger.log(
                        "CurlActivitySetOnClickListener",
                        "MusicStopped"
                    )
                    if (mediaPlayer != null) {
                        mediaPlayer!!.pause()
                    }
                    musicState = 2
                    // The muted choice is saved, so the next onCreate starts with the stop icon
                    // and musicState 2, and the players do not start.
                    ImageStorage.putBoolean(
                        context!!,
                        PrefKeys.musicMutedKey(),
                        true
                    )
                }

                2 -> {
                    musicFab.setImageResource(R.drawable.ic_music_note_black_24dp)
                    AppLogger.log(
                        "CurlActivitySetOnClickListener",
                        "MusicOn"
                    )
                    if (mediaPlayer != null) {
                        mediaPlayer!!.start()
                    }
                    musicState = 0
                    ImageStorage.putBoolean(
                        context!!,
                        PrefKeys.musicMutedKey(),
                        false
                    )
                }
            }
            // The tint and the icon color are reapplied after every toggle.
            musicFab.setBackgroundTintList(
                ColorStateList.valueOf(
                    ColorHelper.parseColor(
                        this,
                        "#" + MainActivity.iconBackgroundColor
                    )
                )
            )
            musicFab.setColorFilter(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
        } catch (e: Exception) {
        }
    }


    // Side "a" takes the left placeholder, any other side the right one.
    private fun storeImageKey(side: String?, key: String) {
        val left = side == "a"
        val cache = imageCache ?: return
        val res = resources
        val bitmap = when (layoutMode) {
            1 -> BitmapFactory.decodeResource(
                res,
                if (left) R.drawable.image_load_landscape_left else R.drawable.image_load_landscape_right
            )
            2 -> BitmapFactory.decodeResource(
                res,
                if (left) R.drawable.image_load_portrait_left else R.drawable.image_load_portrait_right
            )
            else -> BitmapFactory.decodeResource(
                res,
                if (left) R.drawable.image_load_square_left else R.drawable.image_load_square_right
            )
        }
        cache.put(key, bitmap)
    }
    /**
     * Entry point for loading, called from onCreate and from the offline dialog's Retry. A fully
     * downloaded album may first request updates and then loads through loadOrFinish; otherwise
     * checkImages runs at once, and when offline the activity also waits for connectivity to
     * retry.
     */
    private fun startContent() {
        AppLogger.log("CurlActivity: ", "onStartContent() step 1")
        // Throws if the repository is unset, if the album code is null, or if the check returns
        // null. When every image is downloaded, the spinner is shown and loadOrFinish decides
        // whether there is anything to show.
        if (albumRepository?.isAllDownloaded(albumCode!!)!!) {
            AppLogger.log("CurlActivity: ", "onStartContent() step 2")
            findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
            if (Network.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 21")
                // Online, an album opened from the host is brought up to date: the server's album data
                // comes back as reply 1 and the event's item changes as reply 3.
                if (isNeedToRefresh!!) {
                    apiClient?.request("albums/update", hashMapOf(ApiConstants.albumIdKey() to albumCode), AlbumEntity::class.java, this, 1, "", false)
                    jsonApiClient?.request("pellevia-events/update", JsonObject().apply { addProperty("event_code", eventId) }, ItemsResponse::class.java, this, 3, false)
                }
            }
            loadOrFinish(10)
            AppLogger.log("CurlActivity: ", "onStartContent() step 3")
        } else {
            AppLogger.log("CurlActivity: ", "onStartContent() step 4")
            if (Network.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 5")
                checkImages()
                AppLogger.log("CurlActivity: ", "onStartContent() step 6")
            } else {
                AppLogger.log("CurlActivity: ", "onStartContent() step 7")
                // Offline, whatever is already on disk is still shown, and the connectivity
                // observer retries when the network returns.
                checkImages()
                observeConnectivity()
                AppLogger.showMessage(this, getString(R.string.try_to_connect))
                AppLogger.log("CurlActivity: ", "onStartContent() step 8")
            }
            AppLogger.log("CurlActivity: ", "onStartContent() step 9")
        }
        AppLogger.log("CurlActivity: ", "onStartContent() step 10")
    }

    private fun toggleFabMenu() {
        // The menu opens when hidden and closes when visible, so each call flips fabMenuVisible.
        // Opening in layoutMode 1 uses the landscape layout.
        if (!this.fabMenuVisible) {
            AppLogger.log("is album opened", "opened")
            this.fabMenuVisible = true
            if (this.layoutMode == 1) {
                showFabMenuLandscape()
            } else {
                showFabMenuPortrait()
            }
            // The one-time tour runs when the guide flag is 1, the value
            // setInvisibleProgressBarIfLandscape writes; the flag then moves to 2, so the tour
            // does not run again.
            if (ImageStorage.getInt(this, "guideView_completed_album_bottom") == 1) {
                createMenuForLayout().show()
                ImageStorage.putInt(
                    this,
                    "guideView_completed_album_bottom",
                    2
                )
            }
            findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.ic_close_menu_24dp
                )
            )
            // The early return keeps the closing branch from running in the same call.
            return
        }
        AppLogger.log("is album opened", "closed")
        // Closing the menu also hides the slider.
        hideSlider(findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView))
        this.fabMenuVisible = false
        if (this.layoutMode == 1) {
            animateMenuCloseLandscape()
        } else {
            animateMenuClosePortrait()
        }
        findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).setImageDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.ic_menu
            )
        )
    }

    /**
     * Sets the curl view's constraint ratio from the album size. On a landscape screen it is
     * width:height; otherwise the two are swapped, so a 12x8 album gets 8:12 on a portrait screen.
     */
    private fun applyCurlRatio(width: Int, height: Int) {
        val dm: DisplayMetrics = resources.displayMetrics
        if (dm.widthPixels > dm.heightPixels) {
            val params: ConstraintLayout.LayoutParams =
                findViewById<CurlView>(ViewIds.curlView).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$width:$height"
        } else {
            val params: ConstraintLayout.LayoutParams =
                findViewById<CurlView>(ViewIds.curlView).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$height:$width"
        }
    }

    private fun loadOrFinish(i: Int) {
        // With no images the activity is finished before the toast is built; the toast still
        // uses this activity as its context. The argument i is not read.
        if (albumRepository!!.hasImages(
                albumCode!!
            )
        ) {
            checkImages()
        } else {
            finish()
            Toast.makeText(
                /* context = */ this,
                /* text = */
                resources.getString(R.string.no_images_available_in_album),
                /* duration = */ Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Core load step. With downloads still pending it takes a screen-dim wake lock when online and
     * hides the slider; with nothing pending it shows the slider. It then rebuilds the spread
     * table, decodes pages when AppLogger.canLoadImages accepts the album size (or shows the error
     * dialog), and hands over to checkPendingUrls. Called from startContent, loadOrFinish, retries
     * and album updates.
     */
    @SuppressLint("InvalidWakeLockTag")
    private fun checkImages() {
        AppLogger.log("checkImages", albumRepository?.getAlbumSize(albumCode!!)!!.toString())
        if (!albumRepository?.isNothingPending(
                albumCode!!
            )!!
        ) {
            AppLogger.log(
                "CurlActivityLandscape: ",
                "inside isOriginalsDownloadInSingleAlbum if 1"
            )
            if (Network.isConnected(this)) {
                wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "MyTag"
                )
                if (wakeLock != null) {
                    wakeLock?.acquire()
                }
            }
            hideSlider(findViewById(ViewIds.imageview_slider_recyclerView))
        } else {
            showSlider(findViewById(ViewIds.imageview_slider_recyclerView))
        }
        AppLogger.log("CurlActivity: ", "checkImages inside if else  --${albumRepository?.getAlbumSize(albumCode!!)}")
        loadAlbumImages()
        // The album size from the database is the figure checked before any decoding starts.
        if (AppLogger.canLoadImages(this, albumRepository?.getAlbumSize(albumCode!!)!!.toLong())) {
            decodePages()
        } else {
            showDownloadErrorDialog()
        }
        // This runs even after the error dialog, so pending downloads are still queued.
        checkPendingUrls()
        AppLogger.log("Step", "3ii")
        AppLogger.log("Step", "8")
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * Closing in the portrait and square layouts: slides every menu layout back to 0 and turns the
     * anchor back by 180 degrees. When the last slide ends, it hides the layouts unless isLoaded
     * is true, then snaps the anchor to -180.
     */
    private fun animateMenuClosePortrait() {
        findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
        findViewById<ImageView>(ViewIds.guide_handler).setVisibility(View.GONE)
        hideSlider(findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView))
        findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).animate().rotationBy(-180f)
        findViewById<LinearLayout>(ViewIds.closeview).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShare1).animate()
            .translationY(0f)
        findViewById<LinearLayout>(ViewIds.fab_layout_help).animate()
            .translationY(0f)
        findViewById<LinearLayout>(ViewIds.download_all_recording_fab).animate()
            .translationY(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutZoom1).animate()
            .translationY(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShare).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutSound1).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShow).animate()
            .translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    if (!isLoaded()) {
                        findViewById<LinearLayout>(ViewIds.fab_layoutShare1).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layout_help).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.download_all_recording_fab).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutZoom1).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutShare).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutSound1).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutShow).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.closeview).setVisibility(View.GONE)
                    }
                    if (findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).getRotation() != -180.0f) {
                        findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).setRotation(-180.0f)
                    }
                }
            })
    }

    /**
     * Closing in landscape: the same as the portrait version, except that every slide is along X
     * and the anchor is snapped to 180.
     */
    private fun animateMenuCloseLandscape() {
        findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
        findViewById<ImageView>(ViewIds.guide_handler).setVisibility(View.GONE)
        findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).animate().rotationBy(-180f)
        findViewById<LinearLayout>(ViewIds.closeview).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShare1).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layout_help).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShare).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutSound1).animate()
            .translationX(0f)
        findViewById<LinearLayout>(ViewIds.fab_layoutShow).animate()
            .translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    if (!isLoaded()) {
                        findViewById<LinearLayout>(ViewIds.fab_layoutShare1).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layout_help).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutShare).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutSound1).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.fab_layoutShow).setVisibility(View.GONE)
                        findViewById<LinearLayout>(ViewIds.closeview).setVisibility(View.GONE)
                    }
                    if (findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).getRotation() != 180.0f) {
                        findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).setRotation(180.0f)
                    }
                }
            })
    }

    @SuppressLint("Range")
    private fun checkPendingUrls() {
        // Names of the album images not yet downloaded.
        val pendingUrls = albumRepository!!.getPendingUrls(
            albumCode!!
        )
        // With nothing pending, the reader is revealed at once and the menu is opened.
        if (pendingUrls.isEmpty()) {
            if (layoutMode == 1) {
                setInvisibleProgressBarIfLandscape()
            } else {
                setInvisibleProgressBar()
            }
            // Only a closed menu is opened: setting the album up again (an update's reply) leaves an open one open.
            if (fabMenuVisible) return
            toggleFabMenu()
            return
        }
        // Downloads remain, so the progress layout shows, and onImageDownloaded updates it after
        // each image.
        findViewById<ConstraintLayout>(ViewIds.progress_layout).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.loading_horizontal).visibility = View.INVISIBLE
        // The queue is filled one second later, on the main looper of this thread. The list
        // captured here is the one read before the delay, so urls added in that second are not in
        // it.
        Handler().postDelayed({
            queuePendingImages(
                this,
                pendingUrls
            )
        }, 1000)
    }

    /**
     * Assigned in onCreate just before startContent, whose chain reaches setupCurlView and uses
     * it, so nothing may touch it earlier.
     */
    private lateinit var curl: CurlView
    private var pageList = ArrayList<Image>()
    /**
     * Written by setStartPage and read by getStartPage.
     */
    private var pendingPage: Int? = null
    private var screenMode = 0
    private var selectedIndex = 0
    private var isMusicStopped = false
    private var pendingCount: Int? = 1
    private var imageNameList = ArrayList<String>()
    var pageNumber: String = "0"
    private var bitmapReferences = LinkedHashMap<String, SoftReference<Bitmap>>()

    /**
     * Prepares background music. The looping player is created once, and an empty musicFileName
     * plays nothing. When the mp3 is missing and the device is online, MusicDownloadTask fetches
     * it and plays it on success; an existing file goes to playLocalMusic. Every exception,
     * including a null name at !!, is swallowed.
     */
    @SuppressLint("Range")
    private fun playMusic() {
        AppLogger.log("CurlActivity: ", "playMusic() step 1 $albumId :: $musicFileName ")
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setLooping(true)
            }
            // API 21 and later take AudioAttributes; older releases take the legacy stream type.
            if (Build.VERSION.SDK_INT >= 21) {
                val audioAttributes: AudioAttributes =
                    AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                mediaPlayer?.setAudioAttributes(audioAttributes)
            } else {
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            AppLogger.log("isMusicStopped", "$isMusicStopped")


            if (musicFileName != "") {
                AppLogger.log("CurlActivity: ", "playMusic() step 0 :: $musicFileName")
                AppLogger.log("CurlActivity: ", "playMusic() step 1")
                if (!FileStorage.getFile(this@CurlActivity, "${musicFileName!!}.mp3").exists()) {
                    AppLogger.log("CurlActivity: ", "playMusic() step 2")
                    if (Network.isConnected(this@CurlActivity)) {
                        MusicDownloadTask(this@CurlActivity, 0, musicFileName!!, "").execute()
                    }
                    AppLogger.log("CurlActivity: ", "playMusic() step 6")
                } else {
                    AppLogger.log("CurlActivity: ", "playMusic() step 8")
                    val musicFilePath =
                        FileStorage.getFile(this@CurlActivity, "${musicFileName!!}.mp3")
                            .absolutePath
                    if (File(musicFilePath).exists()) {
                        playLocalMusic(musicFilePath)
                    }
                }
            }

        } catch (e: Exception) {
        }
    }

    // Queues a download for every image name when online, otherwise shows the offline state
    private fun queuePendingImages(context: Context, urls: List<String>) {
        if (Network.isConnected(this@CurlActivity)) {
            findViewById<TextView>(R.id.progress_text).text = "0%"
            urls.forEach {
                AppLogger.log("CurlActivity: inside do while", it)
                val callback = ImageLoadCallback(this@CurlActivity)
                // Names missing from imageTypeMap are queued with type 3.
                val imageType = imageTypeMap[it] ?: 3
                val request = ImageRequest(it, 2, imageType, this@CurlActivity, callback)
                ImageQueue.getInstance()?.addRequest(request)
            }
        } else {
            // When offline, nothing is queued, and the offline dialog offers a retry through
            // startContent.
            showOfflineDialog()
        }
    }

    private fun onPagesReady() {
    }

    /**
     * Installs the page provider and size observer on the curl view, goes full screen, positions
     * the curl view on the current page and sets its background. Called from decodePages and 500
     * ms after downloads complete.
     */
    private fun setupCurlView() {
        isLoading = true
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        // A new PageProvider is made on each call, and the curl view pulls every page's textures
        // from it.
        curl.setPageProvider(PageProvider())
        curl.setSizeChangedObserver(ViewModeListener())

        // Two pages share one curl index after the cover
        when (currentIndex) {
            // Trace: currentIndex 1 maps to 0 and 2 maps to 1; from 3 on, 4 gives 4 / 2 = 2 and 5
            // gives (5 - 1) / 2 + 1 = 3.
            1 -> curl.setCurrentIndex(0)
            2 -> curl.setCurrentIndex(1)
            else -> {
                if (currentIndex % 2 == 0) {
                    val indexToSet = currentIndex / 2
                    curl.setCurrentIndex(indexToSet)
                } else if (currentIndex % 2 != 0) {
                    val indexToSet = (currentIndex - 1) / 2 + 1
                    curl.setCurrentIndex(indexToSet)
                } else {
                    curl.setCurrentIndex(0)
                }
            }
        }
        if (MainActivity.albumViewBackgroundColor.length > 0 && MainActivity.albumViewBackgroundColor.split(
                ","
            ).isNotEmpty()
        ) {
            // Only the first of the two gradient colors becomes the curl view's background.
            curl.setBackgroundColor(Color.parseColor("#" + MainActivity.albumViewBackgroundColor.split(",")[0]))
        }


    }

    /**
     * The request is sent with request code 2, so its reply lands in branch 2 of onSuccess.
     */
    private fun sendFileRequest(fileId: Int, type: String) {
        AppLogger.log("CurlActivity", fileId.toString())
        val eviewImagesUrlMap = HashMap<String, String>()
        // type selects the request kind: this activity sends 4 after a music 403 and 5 for item
        // changes of type 2.
        eviewImagesUrlMap["type"] = type
        eviewImagesUrlMap["file_id"] = fileId.toString()
        FileRequest(this, eviewImagesUrlMap).send()
    }

    /**
     * Returns the field itself, so callers see the table as loadAlbumImages last left it.
     */
    fun getImageNamesByAlbum(): LinkedHashMap<String, ArrayList<String>> {
        return albumImagesMap
    }

    /**
     * Jumps the curl view to the spread chosen in the slider and saves that spread's two half keys
     * under image_name_first and image_name_second, the keys updatePage writes. Position 0, and
     * any position equal to bitmapList.size - 1, skip the save.
     */
    override fun onImageSelected(position: Int, imageList: ArrayList<String>) {
        curl.setCurrentIndex(position)
        if (position != 0 && position != bitmapList.size - 1) {
            ImageStorage.saveString(context!!, "image_name_first", imageList.get(0))
            ImageStorage.saveString(context!!, "image_name_second", imageList.get(1))
        }
    }

    /**
     * Returns the cached half for imageUrl. A miss (null) or an IllegalStateException decrypts the
     * half from disk through getCacheImageBitmap, and running out of memory gives a white 320 by
     * 426 blank. Anything the fallback throws reaches the caller.
     */
    fun getBitmapFromIndex(imageUrl: String, imageType: String): Bitmap {
        return try {
            imageCache!!.getBitmapFromDiskCache(imageUrl)!!
        } catch (e: NullPointerException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: NullPointerException :: $e")
            getCacheImageBitmap(imageUrl, imageType)
        } catch (e: java.lang.IllegalStateException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: IllegalStateException :: $e")
            getCacheImageBitmap(imageUrl, imageType)
        } catch (e: OutOfMemoryError) {
            createBlankBitmap()
        }
    }

    fun setEndPage(eviewImageName: Int?) {
        endPage = eviewImageName
    }

    fun getEndPage(): Int? {
        return endPage
    }

    /**
     * Stores into pendingPage; the startPage field is written only by the pre-draw listener in
     * onCreate.
     */
    fun setStartPage(thumbView: Int?) {
        pendingPage = thumbView
    }

    fun getStartPage(): Int? {
        return pendingPage
    }

    /**
     * Set by PageProvider.updatePage to the index it is texturing.
     */
    fun setCurrentPage(index: Int) {
        currentPage = index
    }

    fun getImageNames(): ArrayList<String> {
        return imageNameList
    }

    /** The zoom dialog's pages: the bitmaps cached under their names. */
    override fun getBitmap(name: String): Bitmap? = imageCache?.getBitmapFromDiskCache(name)

    fun getImageCache(): BitmapCache? {
        return imageCache
    }

    fun getPageList(): ArrayList<Image> {
        return pageList
    }

    fun setCurrentBitmap(bitmap: Bitmap?) {
        currentBitmap = bitmap
    }

    fun getCurrentBitmap(): Bitmap? {
        return currentBitmap
    }

    private var popupOpened: Boolean = false


    /**
     * Shows the studio logo from the first tagged-file row in the thumbnail view. An existing file
     * is decrypted and cached under the studio logo key; a missing one is fetched by
     * LogoDownloadTask, which shows it in the logo view instead. A null or empty cursor changes
     * nothing.
     */
    @SuppressLint("Range")
    fun setStudioCoverImage() {
        val eviewImagesCursor: Cursor? = albumRepository?.queryTaggedFiles()
        AppLogger.log(
            "CurlActivityLandscape : ",
            "inside setStudioCoverImage ${DatabaseUtils.dumpCursorToString(eviewImagesCursor)}"
        )
        if (eviewImagesCursor != null && eviewImagesCursor.getCount() > 0 && eviewImagesCursor.moveToFirst()) {
            val fileName = eviewImagesCursor.getString(eviewImagesCursor.getColumnIndex("name"))
            val extension =
                eviewImagesCursor.getString(eviewImagesCursor.getColumnIndex("extension"))
            val directory = FileStorage.getFile(this@CurlActivity, "$fileName$extension")
            if (directory.exists()) {
                findViewById<ImageView>(R.id.thumb_view_bitmap)
                    .setBackgroundColor(
                        Color.parseColor("#" + MainActivity.studioLogoBackgroundColor)
                    )

                val studioLogoBitmap = EncryptAndDecryptFiles.decryptFile(directory, this)
                imageCache?.put(
                    CacheKeys.studioLogoKey(),
                    studioLogoBitmap
                )
                // The cached copy is read back for display, and any failure shows a black 320 by
                // 426 bitmap.
                try {
                    val zoomBitmap =
                        imageCache!!.getBitmapFromDiskCache(CacheKeys.studioLogoKey())
                    findViewById<ImageView>(R.id.thumb_view_bitmap)
                        .setImageBitmap(zoomBitmap)
                } catch (e: java.lang.IllegalStateException) {
                    val blankBitmap = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(blankBitmap)
                    val paint = Paint()
                    paint.color = Color.BLACK
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)

                    findViewById<ImageView>(R.id.thumb_view_bitmap).setImageBitmap(blankBitmap)

                } catch (e: Exception) {
                    val blankBitmap = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(blankBitmap)
                    val paint = Paint()
                    paint.color = Color.BLACK
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)
                    findViewById<ImageView>(R.id.thumb_view_bitmap).setImageBitmap(blankBitmap)
                }
            } else {
                LogoDownloadTask(this@CurlActivity, fileName, extension).execute()
            }
        }
    }

    /**
     * White 320 by 426 fallback for failed decodes and out-of-memory pages; each call makes a new
     * bitmap.
     */
    fun createBlankBitmap(): Bitmap {

        val blankBitmap = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(blankBitmap)
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(0F, 0F, 320F, 426F, paint)
        return blankBitmap
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    /**
     * Returns popupOpened; the menu-closing animations hide the buttons only while it is false.
     */
    fun isLoaded(): Boolean {
        return popupOpened
    }

    /**
     * Called for each finished download. A file in storage is cut into page halves and cached
     * under name-a.ext and name-b.ext. Progress is then recomputed from the database, and at 100
     * percent, while the activity is active, the reader is revealed and the slider and curl view
     * are set up.
     */
    override fun onImageDownloaded(imageUrl: String, imageBitmap: Bitmap, status: Int) {
        var newBitmap: Bitmap = imageBitmap

        val downloadedFile = FileStorage.getFile(this@CurlActivity, imageUrl)
        AppLogger.log(
            "CurlActivity ::",
            "setPercent STEP 1"
        )
        val cachedBitmap: Bitmap?
        if (downloadedFile.exists()) {
            AppLogger.log(
                "CurlActivity ::",
                "setPercent STEP 2"
            )
            try {
                // The name is cut at the first dot, so a name containing dots splits early:
                // a.b.jpg gives a and .b.jpg.
                val imageName = imageUrl.substring(0, imageUrl.indexOf("."))
                val ext = imageUrl.substring(imageUrl.indexOf("."), imageUrl.length)
                if (status == PageModeConstants.doublePageType()) {

                    AppLogger.log(
                        "CurlActivity ::",
                        "setPercent STEP 21 $imageName :: $ext"
                    )
                    // Split the spread into its left ("-a") and right ("-b") pages
                    val bitmapB = BitmapFactory.decodeFile(downloadedFile.absolutePath)
                    // For a width of 1001 both halves are 500 wide, the left starting at x 0 and
                    // the right at x 500, so the last column is dropped.
                    val bitmapA =
                        Bitmap.createBitmap(bitmapB, 0, 0, bitmapB.width / 2, bitmapB.height)
                    newBitmap = Bitmap.createBitmap(
                        bitmapB,
                        bitmapB.width / 2,
                        0,
                        bitmapB.width / 2,
                        bitmapB.height
                    )
                    // Old entries, such as the placeholders from storeImageKey, are removed before
                    // the new halves are put.
                    imageCache?.removeBitmap("$imageName-a$ext")
                    imageCache?.removeBitmap("$imageName-b$ext")
                    imageCache?.put(
                        "$imageName-a$ext",
                        bitmapA
                    )
                    imageCache?.put("$imageName-b$ext", newBitmap)

                } else {
                    AppLogger.log(
                        "CurlActivity ::",
                        "setPercent STEP 3"
                    )
                    // A single page goes to -b only when it is the second entry of
                    // imageDownloadStatusMap, otherwise to -a. The map needs at least two entries,
                    // or stringList[1] throws IndexOutOfBoundsException, which is not caught here.
                    val stringList = imageDownloadStatusMap.entries.toList()
                    if (stringList[1].key == imageUrl) {
                        imageCache?.removeBitmap("$imageName-b$ext")
                        // A single page is cached as delivered, without splitting.
                        imageCache?.put("$imageName-b$ext", newBitmap)
                    } else {
                        imageCache?.removeBitmap("$imageName-a$ext")
                        imageCache?.put("$imageName-a$ext", newBitmap)
                    }
                }
                AppLogger.log(
                    "CurlActivity ::",
                    "setPercent STEP 4"
                )
            } catch (e: IllegalStateException) {
                AppLogger.log("CurlActivityLandscape ERROR :", e.message.toString())
            }

            cachedBitmap = null
        } else {
            AppLogger.log(
                "CurlActivity ::",
                "setPercent STEP 5"
            )
            val file = FileStorage.cacheFile(this@CurlActivity, imageUrl)
            if (MemoryUtils.estimateBitmapMemory(file) > MemoryUtils.getFreeHeapMb()) {
                MemoryUtils.decodeScaledBitmap(32, file)
            } else {
                BitmapFactory.decodeFile(file.absolutePath)
            }
            cachedBitmap = BitmapFactory.decodeFile(file.absolutePath)
        }
        AppLogger.log(
            "CurlActivity ::",
            "setPercent STEP 6"
        )
        if (cachedBitmap != null) {
            AppLogger.log("CurlActivity ::", "setPercent STEP 1")
            imageCache?.removeBitmap(imageUrl)
            imageCache?.put(
                imageUrl,
                placeholderBitmap
            )

        }
        AppLogger.log("CurlActivity ::", "setPercent STEP 7")
        // Both counts come from the database, so progress covers the whole album, not only this
        // session's downloads.
        val downloadedCount = albumRepository!!.countDownloaded(albumCode!!)
        pendingCount = albumRepository!!.countPending(albumCode!!)
        progressCount = downloadedCount


        var percent = 1
        // A downloaded count of 0 is shown as 1, so 0 of 20 reports 100 / 20 = 5 percent rather
        // than 0.
        if (progressCount != null && progressCount == 0) {
            progressCount = 1
        }
        try {
            // Progress is the downloaded count times 100 divided by the count of all urls, using
            // integer division. For example, 3 and 12 give 25. A zero divisor throws
            // ArithmeticException and percent stays at 1; a null pendingCount throws a
            // NullPointerException, which this block does not catch.
            percent =
                (progressCount!! * 100) / (downloadedCount + pendingCount!!)
            AppLogger.log("CurlActivity ::", "setPercent STEP 71 $percent")
        } catch (e: ArithmeticException) {
            AppLogger.log("DownloadImagesFragment :", e.message.toString())
        }
        findViewById<TextView>(R.id.progress_label).setTextColor(
            Color.parseColor("#" + MainActivity.progressBarColor)
        )
        findViewById<ImageView>(R.id.thumb_view_bitmap).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar)
            .progress =
            percent

        findViewById<TextView>(R.id.progress_text).text =
            "$percent%"
        // After onPause or onBackPressed the bar still updates, but the final setup is skipped.
        if (!isActive) {
        } else {
            if (percent >= 100) {
                AppLogger.log("CurlActivity ::", "setPercent STEP 8")
                findViewById<ImageView>(R.id.thumb_view_bitmap).visibility = View.VISIBLE


                if (layoutMode == 1) {
                    setInvisibleProgressBarIfLandscape()
                } else {
                    setInvisibleProgressBar()
                }
                // The !! assumes a wake lock exists, created either by checkImages while downloads
                // ran online or by onResume.
                if (wakeLock!!.isHeld) {
                    AppLogger.log("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 2")
                    wakeLock!!.release()
                }
                // The slider follows at 100 ms and the curl view at 500 ms, both on the main
                // looper.
                Handler().postDelayed({
                    onSliderReady(this@CurlActivity)
                }, 100)

                Handler().postDelayed({
                    onCurlReady(this@CurlActivity)
                }, 500)


            } else {
                AppLogger.log("CurlActivity ::", "setPercent STEP 9")
            }
        }
    }


    /**
     * Half of the curl view's measured width, set once by the pre-draw listener in onCreate.
     */
    private var startPage: Int? = null
    /**
     * Clients for the album and event update requests; both are disposed in onDestroy.
     */
    private var apiClient: ApiClient? = null
    /**
     * From the isNeedToRefresh extra, false when absent; startContent requests updates only when
     * it is true and the device is online.
     */
    private var isNeedToRefresh: Boolean? = null
    private var jsonApiClient: JsonApiClient? = null
    private var albumKey: String? = null
    private var albumPath: String? = null
    private var isFirstLoad = true
    private var loadedCount: Int? = 0
    private var images = ArrayList<Image>()
    private var bitmaps = LinkedHashMap<String, Bitmap>()

    /**
     * Reads the launch extras, picks the layout, builds the cache and database helpers, starts
     * loading, then sizes the curl view and wires the buttons. Missing extras fall back to empty
     * strings, albumType 1, updatedAt 1 and eventType 2.
     */
    @SuppressLint("ClickableViewAccessibility", "InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        canTakeScreenshot = if (intent.hasExtra("canTakeScreenshot")) intent.extras!!.getBoolean("canTakeScreenshot") else false
        if (!canTakeScreenshot) {
            // FLAG_SECURE keeps this window out of screenshots and screen recordings unless the
            // caller passed canTakeScreenshot as true.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        eventId = if (intent.hasExtra("eventCode")) intent.extras!!.getString("eventCode") else ""
        albumCode = if (intent.hasExtra("albumCode")) intent.extras!!.getString("albumCode") else ""
        albumType =  if (intent.hasExtra("albumType")) intent.extras!!.getInt("albumType") else 1
        updatedAt =  if (intent.hasExtra("updatedAt")) intent.extras!!.getInt("updatedAt") else 1
        musicFileName =  if (intent.hasExtra("musicFileName")) intent.extras!!.getString("musicFileName") else ""
        // albumSize must have the form WxH; with the empty default, the toInt below throws
        // NumberFormatException.
        albumSize = if (intent.hasExtra("albumSize")) intent?.extras?.getString("albumSize")!! else ""
        eventType = if (intent.hasExtra("eventType")) intent.extras!!.getInt("eventType") else 2
        isNeedToRefresh = if (intent.hasExtra("isNeedToRefresh")) intent.extras!!.getBoolean("isNeedToRefresh") else false

        // Defaults to 3, which selects the square layout. If no "orientation" extra is passed,
        // orientation stays null, and that null is forwarded when the activity relaunches itself.
        layoutMode = 3
        if (intent.hasExtra("orientation")) {
            orientation = if(intent?.extras?.getString("orientation")!! == "Landscape"){
                layoutMode = 1
                "Landscape"
            }else if(intent?.extras?.getString("orientation")!! == "Portrait"){
                layoutMode = 2
                "Portrait"

            }else{
                "Square"
            }
        }

        // Layout choice follows layoutMode: 1 is landscape, 2 is portrait, and anything else is
        // square.
        setContentView(when(layoutMode){
            1 -> { R.layout.activity_curl_landscape }
            2 -> { R.layout.activity_curl_portrait }
            else  -> { R.layout.activity_curl_square }
        })
        context = this
        albumRepository = DbHelper(context!!)
        apiClient = ApiClient(this)
        jsonApiClient = JsonApiClient(this)

        // The cache is sized at twice the album size when the database reports a nonzero size;
        // otherwise the builder's default applies.
        val cacheBuilder = BitmapCache.Builder(this, ".images/ai")

        if (albumRepository?.getAlbumSize(albumCode!!)!! != 0) {
            cacheBuilder.setCacheSize(albumRepository?.getAlbumSize(albumCode!!)!! * 2)
        }
        imageCache = BitmapCache(cacheBuilder)

        // Each CacheActionTask run is keyed by an id: createTaskId (1) here, destroyTaskId (3),
        // pauseTaskId (2) on pause, and backgroundTaskId (0) on back press.
        CacheActionTask().execute(createTaskId)

        // curl must be set before startContent, whose chain reaches setupCurlView.
        curl = findViewById(R.id.curl_view)
        startContent()
        // isLoading takes the stored muted flag, false by default, which also decides the music
        // icon and musicState below.
        isLoading = ImageStorage.getBoolean(context!!, PrefKeys.musicMutedKey(), false)
        cacheDirectory = FileStorage.cacheDirectoryFor(this)
        // For example 12x8 splits into 12 and 8, which applyCurlRatio turns into the curl view's
        // ratio.
        val ratios = albumSize.split("x").toTypedArray()
        AppLogger.log("ratio", ratios.size.toString() + " " + ratios[0] + " ")
        val ratioWidth = ratios[0].toInt()
        val ratioHeight = ratios[1].toInt()
        applyCurlRatio(ratioWidth, ratioHeight)
        AppLogger.log("ratio", "$ratioWidth,$ratioHeight")
        // Loading left the curl view positioned from currentIndex 0; both are now reset to the
        // first spread.
        currentIndex = 1
        curl.setCurrentIndex(0)
        curl.setOnClickListener { event: View -> onCurlClick(event) }
        enabledFlag = true

        AppLogger.log("imageView_slider_recyclerView :", "" + albumRepository!!.isAllDownloaded(albumCode!!))

        findViewById<FloatingActionButton>(R.id.curl_imageView_page_id).setOnClickListener { event: View -> onPageButtonClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_close).setOnClickListener { event: View -> onCloseClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider).setOnClickListener { event: View -> onToggleSliderClick(this@CurlActivity, event) }
        // Runs once, on the first pre-draw. It removes itself, records the measured size and
        // builds a white page bitmap half the view's width by its full height, so a 1080 by 800
        // view gives 540 by 800.
        curl.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                curl.viewTreeObserver.removeOnPreDrawListener(this)
                endPage = curl.measuredHeight
                startPage = curl.measuredWidth.div(2)
                AppLogger.log(
                    "CurlActivity :",
                    "addOnPreDrawListener() CURL: W : " + startPage!! / 2 + " : " + endPage
                )

                currentBitmap = Bitmap.createBitmap(startPage!!, endPage!!, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(currentBitmap!!)
                val blankPaint = Paint()
                blankPaint.color = Color.WHITE
                canvas.drawRect(0f, 0f, startPage!!.toFloat(), endPage!!.toFloat(), blankPaint)
                return true
            }
        })
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_target).setOnClickListener { event: View -> onZoomClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_next).setOnClickListener { event: View -> onSimulateRightClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_previous).setOnClickListener { event: View -> onSimulateLeftClick(this@CurlActivity, event) }
        if (isLoading) {
            findViewById<FloatingActionButton>(R.id.curl_imageView_music).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
            musicState = 2
        } else {
            findViewById<FloatingActionButton>(R.id.curl_imageView_music).setImageResource(R.drawable.ic_music_note_black_24dp)
            musicState = 0
        }
        applyThemeColors()
        findViewById<FloatingActionButton>(R.id.curl_imageView_music).setOnClickListener { event: View -> onMusicButtonClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_view_share).setOnClickListener { event: View -> onShareClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_view_info).setOnClickListener { event: View -> onHelpClick(this@CurlActivity, event) }
        AppLogger.log("CurlActivity : ", "end of the onCreate()")
        AppLogger.log("CurlActivity", if (findViewById<RecyclerView>(R.id.imageView_slider_recyclerView).visibility == View.VISIBLE) "onCreate() :: imageView_slider_recyclerView opened" else "onCreate() :: imageView_slider_recyclerView closed")
    }
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Finishes through super, stops the full decode, releases the player and clears the image
     * cache in the background. Setting isBackPressed makes the onPause that follows save index 0.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        loadTask?.cancel(true)
        AppLogger.log("CurlActivity: ", "onBackPressed()")
        isActive = false
        isBackPressed = true
        try {
            mediaPlayer?.release()
        } catch (e: IllegalStateException) {
        }
        CacheActionTask().execute(backgroundTaskId)
    }

    /**
     * Releases the network clients and the player, then closes the image cache on a background
     * thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        apiClient?.dispose()
        jsonApiClient?.dispose()
        mediaPlayer?.release()
        CacheActionTask().execute(destroyTaskId)
    }

    /**
     * Marks the activity inactive, stops decoding, saves the curl position, pauses playing music
     * while remembering its position, pauses the curl view and flushes the cache.
     */
    public override fun onPause() {
        isActive = false
        loadTask?.cancel(true)
        MusicState.setPaused(true)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 1")
        AppLogger.log("CurlActivity: ", "${MusicState.isPlaying()}")
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 2")
        if (isBackPressed) {
            ImageStorage.putInt(context!!, "current_index", 0)
        } else {
            // The saved index is restored by onResume.
            ImageStorage.putInt(context!!, "current_index", curl.currentIndex)
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 3")
        AppLogger.log("On pause", "on pause $mediaPlayer")

        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 4")
        try {
            mediaPlayer?.apply {
                AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 5")
                // State 0 or 1 (playing) pauses the player, records its position for onResume, and switches to
                // state 2. Muted (2) stays 2, with nothing left for onResume to toggle back.
                when (musicState) {
                    0, 1 -> {
                        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 6")

                        findViewById<FloatingActionButton>(R.id.curl_imageView_music)
                            .setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                        musicState = 2
                        mediaPlayer!!.pause()

                        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 7")
                        musicPosition = mediaPlayer!!.currentPosition
                        isMusicPausedByUser = true

                        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 8")
                    }
                    2 -> {
                        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 9")
                        isMusicPausedByUser = false
                    }
                }
            }
        } catch (e: Exception) {
        }
        curl.onPause()
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 10")
        super.onPause()
        // The cache flush runs after super.onPause, on a background thread.
        CacheActionTask().execute(pauseTaskId)

    }

    fun onPositionChanged(id: Int) {
        // no op
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 with RESULT_OK reopens the album. With no images left it finishes and
        // shows a toast instead.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 1")
            if (!albumRepository!!.hasImages(albumCode!!)) {
                finish()
                Toast.makeText(this, this.resources.getString(R.string.no_images_available_in_album), Toast.LENGTH_LONG).show()
                return
            } else {
                // The relaunch forwards the album's extras; isNeedToRefresh is not among them, so
                // the new instance starts with it false.
                val activityIntent = Intent(context, CurlActivity::class.java)
                activityIntent.putExtra("albumCode", albumCode!!)
                activityIntent.putExtra("musicFileName", musicFileName)
                activityIntent.putExtra("albumSize", albumSize)
                activityIntent.putExtra("albumType", albumType)
                activityIntent.putExtra("updatedAt", updatedAt)
                activityIntent.putExtra("orientation", orientation)
                activityIntent.putExtra("eventsPasscode", currentViewMode)
                activityIntent.putExtra("eventsUrl", albumPath)
                activityIntent.putExtra("eventType", eventType)
                activityIntent.putExtra("eventCode", eventId)
                activityIntent.putExtra("canTakeScreenshot", canTakeScreenshot)
                startActivity(activityIntent)
            }
        } else {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 2")
        }
        // Except for the early return, which has already finished the activity, every path ends
        // here, including results other than request 1 with RESULT_OK.
        finish()
    }

    /**
     * Restores the curl position saved by onPause, sets the music button's visibility, resumes
     * music that onPause paused and reapplies FLAG_SECURE. When music is not muted, it also takes
     * a partial wake lock and registers the player with MusicState.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onResume() {
        isActive = true
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 1")
        curl.currentIndex = ImageStorage.getInt(
            context!!,
            "current_index"
        )
        AppLogger.log("CurlActivity: ", "isFABOpen: $isFABOpen")
        if (isFABOpen) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
            musicFab.visibility = View.INVISIBLE
        } else {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            // With isFABOpen false, the music button shows only when every image is downloaded.
            val isAllDownloaded = albumRepository?.isAllDownloaded(albumCode!!)
            if (isAllDownloaded!!) {
                musicFab.visibility = View.VISIBLE
            } else {
                musicFab.visibility = View.INVISIBLE
            }
        }
        findViewById<ImageView>(ViewIds.guide_handler).visibility = View.GONE
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 4")
        if (mediaPlayer != null) {
            AppLogger.log(
                "CurlActivity: ",
                "AlbumMusic onResume() step 5"
            )
            AppLogger.log("Onresume", "onresume")
            // Only music that onPause paused is touched: state 2 resumes from musicPosition and
            // returns to 0, while state 0 is paused and set to 2.
            if (isMusicPausedByUser) {
                AppLogger.log(
                    "CurlActivity: ",
                    "AlbumMusic onResume() step 6"
                )
                AppLogger.log("musicPlay", "true")
                if (musicState == 2) {
                    AppLogger.log(
                        "CurlActivity: ",
                        "AlbumMusic onResume() step 7"
                    )
                    musicFab.setImageResource(R.drawable.ic_music_note_black_24dp)
                    mediaPlayer!!.seekTo(musicPosition)
                    mediaPlayer!!.start()
                    musicState = 0
                } else if (musicState == 0) {
                    AppLogger.log(
                        "CurlActivity: ",
                        "AlbumMusic onResume() step 8"
                    )
                    musicFab.setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    mediaPlayer?.pause()
                    musicState = 2
                }
                AppLogger.log(
                    "CurlActivity: ",
                    "AlbumMusic onResume() step 9"
                )
            }
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 10")
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 11")
        MusicState.setPlaying(false)
        super.onResume()
        curl.onResume()
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
        if (!canTakeScreenshot) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        if (mediaPlayer != null) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            AppLogger.log("CurlActivity: ", mediaPlayer.toString())
            try {
                // Runs only when MusicState does not report playing and music is not muted; every
                // failure is swallowed.
                if (!MusicState.isPlaying() && musicState != 2) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 4")
                    wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelocktag")
                    AppLogger.log("CurlActivity: ", "after wakeLock")
                    wakeLock!!.acquire()
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() STEP 1")
                    mediaPlayer!!.seekTo(musicPosition)
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() STEP 2")
                    AppLogger.log("AlbumMusic", mediaPlayer.toString())
                    MusicState.setPlaying(mediaPlayer, true)
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() STEP 3")
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * requestCode selects the reply kind. 1 is album JSON, 2 is a finished download, and 3 is a list
     * of item changes.
     */
    override fun onSuccess(requestCode: Int, response: Any) {
        when (requestCode) {
            1 -> {
                Gson().toJson(response)

                // The reply's JSON gives the album size to check against memory. When it is
                // accepted, the update is written to the database and the cache folder.
                if (AppLogger.canLoadImages(this, AlbumUpdater.getAlbumSize(Gson().toJson(response)))) {
                    AlbumUpdater.updateAlbumImages(Gson().toJson(response), albumRepository!!, cacheDirectory!!)
                    // The album is set up again: its pages decoded, the pages the update added fetched.
                    checkImages()
                } else {
                    showDownloadErrorDialog()
                }
            }
            2 -> {
                val downloadResult = response as DownloadResult
                AppLogger.log("DownloadImagesActivity :", "inside onSuccess 1")
                // A finished file download only needs its result closed here.
                downloadResult.complete()!!.close()
            }
            3 -> {
                val itemsResponse = response as ItemsResponse
                val items = itemsResponse.items()
                for (i in items.indices) {
                    val item = items[i]
                    // Item type 1 rewrites the album's images, 2 asks the server for the file with
                    // type 5 and 3 deletes the album music; other types are ignored.
                    when (item.type()) {
                        1 -> {
                            if (albumRepository != null) {
                                albumRepository?.updateAlbumImages(item.id(), item.data(), 2)
                            }
                        }
                        2 -> sendFileRequest(item.id(), "5")
                        3 -> if (albumRepository != null) {
                            albumRepository?.deleteAlbumMusic(item.id())
                        }
                    }
                }
            }
        }
    }

    /**
     * Every failed request, whatever its code, shows the download error dialog, whose Retry
     * re-runs checkImages.
     */
    override fun onFailure(requestCode: Int) {
        showDownloadErrorDialog()
    }

    override fun onError(requestCode: Int, response: Any) {
        showDownloadErrorDialog()
    }

    private var isFABOpen = false

    /**
     * Hands the curl view's current index across a configuration change.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return curl.currentIndex
    }

    /**
     * Each start replaces currentBitmap with a white 320 by 426 blank.
     */
    override fun onStart() {
        super.onStart()
        AppLogger.log("On Start", "On start")
        setCurrentBitmap(createBlankBitmap())
    }

    /**
     * Back-button tour step with a title only, targeting the back arrow button.
     */
    fun buildBackDialog(): ShowcaseBuilder {
        return ShowcaseBuilder(this) .title(getString(R.string.back_press_title))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(
                ColorHelper.parseColor(
                    this,
                    "#" + MainActivity.iconColor
                )
            )
            .targetView(findViewById(ViewIds.back_arrow_fab))
            .listener(BubbleTourListenerF())
    }

    override fun getImageBitmap(imageUrl: String, imageType: String): Bitmap? {
        return getBitmapFromIndex(imageUrl, imageType)
    }

    /**
     * Fallback track from the app's assets, used when the local file cannot be read. It is
     * prepared synchronously and started at once unless muted, and on completion it seeks to 0 and
     * starts again.
     */
    fun playDefaultMusic() {
        musicDescriptor = assets.openFd("default_music.mp3")
        mediaPlayer?.setDataSource(
            musicDescriptor!!.fileDescriptor,
            musicDescriptor!!.startOffset,
            musicDescriptor!!.length
        )
        mediaPlayer?.prepare()
        if (!isLoading) {
            mediaPlayer?.start()
        }
        mediaPlayer?.setOnPreparedListener {
            if (musicState == 0 && !isLoading) {
                musicState = 1
                musicFab.setImageResource(R.drawable.ic_music_note_black_24dp)
            }
        }
        mediaPlayer?.setOnCompletionListener { player ->
            player.seekTo(0)
            player.start()
        }
    }

    /**
     * Plays an mp3 from disk when the player is idle: sets the source, prepares synchronously,
     * starts unless muted and restarts from 0 on completion. An IOException switches to the
     * bundled track, and an IllegalStateException is only logged. A playing player ignores the
     * call.
     */
    fun playLocalMusic(musicFilePath: String) {
        try {
            AppLogger.log("CurlActivity: ", "playFromLocale step 1")
            if (!mediaPlayer!!.isPlaying) {
                val targetMusicFileFileInput = FileInputStream(File(musicFilePath))
                mediaPlayer?.setDataSource(targetMusicFileFileInput.fd)
                mediaPlayer?.prepare()
                if (!isLoading) {
                    mediaPlayer?.start()
                }
                mediaPlayer?.setOnCompletionListener { player ->
                    player.seekTo(0)
                    player.start()
                }
                mediaPlayer?.setOnPreparedListener {
                    if (musicState == 0 && !isLoading) {
                        musicState = 1
                        musicFab.setImageResource(R.drawable.ic_music_note_black_24dp)
                    }
                }
            }
        } catch (e: IllegalStateException) {
            AppLogger.log("CurlActivity: ", "playFromLocale step 5 IllegalStateException")
        } catch (e: IOException) {
            AppLogger.log("CurlActivity: ", "playFromLocale step 5 IOException")
            playDefaultMusic()
        }
    }

    /**
     * Decodes every paper from the storage folder on a background thread and replaces each cached
     * half with the decrypted bitmap, then shows the slider. When cancelled it stops after the
     * current paper; AsyncTask then calls onCancelled instead of onPostExecute, so the slider is
     * not shown.
     */
    inner class ImageDecodeTask : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg params: String): String? {
            try {
                AppLogger.log(
                    "CurlActivity:",
                    "inside ImageDecodeImage: " + imageItems.size
                )
                imageNames.clear()
                var index = 0
                for (listObject in imageItems) {
                    AppLogger.log(
                        "CurlActivity:",
                        "inside ImageDecodeImage: " + imageItems[index].toString()
                    )

                    val image: Image = imageItems[index]
                    var encryptedFile: File? = null
                    if (FileStorage.getFile(
                            this@CurlActivity,
                            image.name + image.extension
                        ).exists()
                    ) {
                        encryptedFile = FileStorage.getFile(
                            this@CurlActivity,
                            image.name + image.extension
                        )
                    }

                    // Papers not yet downloaded to storage are skipped and keep their
                    // placeholders.
                    if (encryptedFile != null) {
                        val bitmaps = EncryptAndDecryptFiles.decryptImages(encryptedFile, context!!, image.type)
                        if (image.type == PageModeConstants.doublePageType()) {
                            // A page file holds both halves of the spread
                            imageCache?.removeBitmap(
                                image.name + "-a" + image.extension
                            )
                            imageCache?.removeBitmap(
                                image.name + "-b" + image.extension
                            )
                            imageCache?.put(
                                image.name + "-a" + image.extension,
                                bitmaps[0]
                            )
                            imageCache?.put(
                                image.name + "-b" + image.extension,
                                bitmaps[1]
                            )
                        } else {
                            // A single page goes to -b only when it is the second entry of
                            // imageDownloadStatusMap, the same rule onImageDownloaded uses; with
                            // fewer than two entries this index throws.
                            if (imageDownloadStatusMap.entries.toList()[1].key == image.name + image.extension) {
                                imageCache?.removeBitmap(
                                    image.name + "-b" + image.extension
                                )
                                imageCache?.put(
                                    image.name + "-b" + image.extension,
                                    bitmaps[0]
                                )
                            } else {
                                imageCache?.removeBitmap(
                                    image.name + "-a" + image.extension
                                )
                                imageCache?.put(
                                    image.name + "-a" + image.extension,
                                    bitmaps[0]
                                )
                            }
                        }
                    }
                    index += 1
                    if (isCancelled) {
                        break
                    }
                }

                AppLogger.log("Step", "4")
                AppLogger.log("Step", "7")
            } catch (oe: OutOfMemoryError) {
                AppLogger.log("CurlActivity : ", "error : " + oe.message)
            } catch (ne: NullPointerException) {
                AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : " + ne.message)
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute()")
            onSliderReady(this@CurlActivity)
        }
    }

    //curl page
    private inner class PageProvider : CurlView.PageInfoListener {
        /**
         * Draws backgroundImage stretched over the whole viewWidth by viewHeight bitmap, on top of
         * a solid shadow-color fill; pageIndex is not read.
         */
        private fun createBlankPage(
            viewWidth: Int,
            viewHeight: Int,
            pageIndex: Int,
            backgroundImage: Bitmap
        ): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap")
            val shadowColor = Color.rgb(151, 124, 83)
            var bitmap =
                Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            val canvas = Canvas(bitmap)
            val d = BitmapDrawable(
                resources,
                backgroundImage
            )
            val r = Rect(0, 0, viewWidth, viewHeight)
            val paint = Paint()
            paint.color = shadowColor
            canvas.drawRect(r, paint)
            r.left += 0
            r.right -= 0
            r.top += 0
            r.bottom -= 0
            d.bounds = r
            d.draw(canvas)
            return bitmap
        }

        /**
         * Same as createBlankPage, except that the image is first mirrored left to right by a -1 X
         * scale; updatePage uses it for every back-side texture.
         */
        private fun createFlippedPage(
            width: Int,
            height: Int,
            index: Int,
            backgroundImage: Bitmap
        ): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap 1")
            var backgroundImage = backgroundImage
            val shadowColor = Color.rgb(151, 124, 83)

            var bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            val c = Canvas(bitmap)
            val matrix = Matrix()

            // Mirror the background horizontally
            matrix.preScale(-1f, 1f)
            backgroundImage = Bitmap.createBitmap(
                backgroundImage, 0, 0, backgroundImage.width,
                backgroundImage.height, matrix, true
            )
            val d = BitmapDrawable(resources,
                backgroundImage)
            val r = Rect(0, 0, width, height)

            val paint = Paint()
            paint.color = shadowColor
            c.drawRect(r, paint)
            r.left += 0
            r.right -= 0
            r.top += 0
            r.bottom -= 0
            d.bounds = r
            d.draw(c)
            return bitmap
        }

        /**
         * Textures one curl index. Index k reads the k-th key of albumImagesMap: its front is
         * spread k's right half and its back is spread k+1's left half, mirrored, or that spread's
         * right half when the left is empty. The last index wraps its back to the first spread's
         * left half. Empty halves are painted gray and out-of-memory halves become white blanks;
         * first, the names of the pair being shown are saved according to the page label.
         */
        override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
            setCurrentPage(index)
            val albumImagesMap: LinkedHashMap<String, ArrayList<String>> = getImageNamesByAlbum()
            val keysArray: Array<String> = albumImagesMap.keys.toTypedArray()
            AppLogger.log("CurlActivity :" , "updatePage Key Array : ${Arrays.toString(keysArray)}")
            val imageUrlList = albumImagesMap[keysArray[index]]
            AppLogger.log("CurlActivity :" , "K Value: $index  -- ${getPageLabel()}")

            try {
                when {
                    // getPageLabel() is compared as a string. Mode "0" saves the names of the
                    // following spread (index + 1), while mode "1" below saves the current or
                    // boundary spread. Any other value skips the saves entirely.
                    getPageLabel() == "0" -> {
                        // The branches are tried in order, so when getImageCount() - 2 is 0 or 1
                        // the first branch wins; with three pages, index 1 is handled as the
                        // start, not the end.
                        when (index) {
                            0,1 -> {
                                // the second key may be missing; fall back to the first one
                                val nextArrayList: java.util.ArrayList<String> = try {
                                    albumImagesMap[keysArray[1]]!!
                                } catch (error: IndexOutOfBoundsException) {
                                    albumImagesMap[keysArray[0]]!!
                                }
                                // When the next spread has only one half, the cover's right half
                                // is saved first and that half second; when both halves are empty
                                // nothing is saved.
                                if(nextArrayList[0].isNotEmpty() && nextArrayList[1].isNotEmpty()){
                                    ImageStorage.saveString(getContext()!!, "image_name_first", nextArrayList[0])
                                    ImageStorage.saveString(getContext()!!, "image_name_second", nextArrayList[1])
                                }else{
                                    when{
                                        nextArrayList[0].isNotEmpty() && nextArrayList[1].isEmpty() -> {
                                            ImageStorage.saveString(getContext()!!,"image_name_first",albumImagesMap[keysArray[0]]!![1])
                                            ImageStorage.saveString(getContext()!!,"image_name_second", nextArrayList[0])
                                        }
                                        nextArrayList[0].isEmpty() && nextArrayList[1].isNotEmpty() -> {
                                            ImageStorage.saveString(getContext()!!,"image_name_first",albumImagesMap[keysArray[0]]!![1])
                                            ImageStorage.saveString(getContext()!!,"image_name_second", nextArrayList[1])
                                        }
                                    }
                                }
                            }
                            // The second-to-last index saves the last spread's names, falling back
                            // to the cover's left half for an empty side.
                            getImageCount() - 2 -> {
                                val lastArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[getImageCount()-1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])

                                when {
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    lastArrayList[0].isEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[1])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    else -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                }
                            }
                            else -> {
                                // Any other index saves the next spread's names; a keysArray[index
                                // + 1] past the end lands in the catch below.
                                val nextArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[index + 1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", nextArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", nextArrayList[1])
                            }
                        }
                    }
                    getPageLabel() == "1" -> {
                        when (index) {
                            0 -> {
                                val firstArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[0]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", firstArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", firstArrayList[1])
                            }
                            getImageCount() - 1 -> {
                                val lastArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[getImageCount()-1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                when {
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    lastArrayList[0].isEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[1])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    else -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                }
                            }
                            else -> {
                                // With label 1, a middle index saves the current spread's names.
                                ImageStorage.saveString(getContext()!!, "image_name_first", imageUrlList!![0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", imageUrlList[1])
                            }
                        }
                    }
                }
            } catch (error: ArrayIndexOutOfBoundsException) {
                // a missing key: store the current page's own images
                ImageStorage.saveString(getContext()!!, "image_name_first", imageUrlList!![0])
                ImageStorage.saveString(getContext()!!, "image_name_second", imageUrlList[1])
            }
            AppLogger.log("CurlActivity :" , "totalAlbumPaperSize : ${getImageCount()} , k : $index")
            // Last index: the front needs both halves present, else it is gray, and the back wraps
            // to the cover's left half.
            if (getImageCount() - 1 == index) {
                try {
                    if (albumImagesMap[keysArray[index]]!![0] != "" && albumImagesMap[keysArray[index]]!![1] != "") {
                        AppLogger.log("CurlActivity : " ,"updatePage : if step 2 K::$index")
                        val frontImage = createBlankPage(
                            width,
                            height,
                            index,
                            getBitmapFromIndex(
                                imageUrlList?.get(1)!!,
                                imageUrlList[2]
                            )
                        );
                        page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                    } else {
                        AppLogger.log("CurlActivity : " ,"updatePage : if step 1 K::$index")
                        page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_FRONT);
                    }
                } catch (error: OutOfMemoryError) {
                    val frontImage = createBlankPage(
                        width,
                        height,
                        index,
                        createBlankBitmap()
                    );
                    page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                }
                try {
                    page.setTexture(
                        createFlippedPage(
                            width,
                            height,
                            index,
                            getBitmapFromIndex(
                                albumImagesMap[keysArray[0]]?.get(0)!!,
                                albumImagesMap[keysArray[0]]!![2]
                            )
                        ), CurlPage.SIDE_BACK
                    )
                } catch (error: OutOfMemoryError) {
                    val backImage = createFlippedPage(
                        width,
                        height,
                        index,
                        createBlankBitmap()
                    )
                    page.setTexture(backImage, CurlPage.SIDE_BACK)
                }
            } else {
                // Index 0: the front shows the cover's right half, or gray when it is empty; the
                // back is gray unless the next spread has both halves.
                if (index == 0) {
                    try {
                        if (albumImagesMap[keysArray[index]]!![1] == "") {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_FRONT);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![1]}")
                            val frontImage = createBlankPage(
                                width,
                                height,
                                index,
                                getBitmapFromIndex(
                                    imageUrlList?.get(1)!!,
                                    imageUrlList[2]
                                )
                            );
                            page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                    }
                    try {
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_BACK);
                        } else if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_BACK);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 3 K::$index")
                            val backImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(backImage, CurlPage.SIDE_BACK)
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(backImage, CurlPage.SIDE_BACK)
                    }
                } else if (index == 1) {
                    try {
                        if (albumImagesMap[keysArray[index]]!![1] == "") {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_FRONT);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![0]}")
                            val frontImage = createBlankPage(
                                width,
                                height,
                                index,
                                getBitmapFromIndex(
                                    imageUrlList?.get(1)!!,
                                    imageUrlList[2]
                                )
                            );
                            page.setTexture(frontImage, CurlPage.SIDE_FRONT)
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                    }
                    try {
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(1)}")
                                val backImage = createFlippedPage(
                                    width, height, index, getBitmapFromIndex(
                                        albumImagesMap[keysArray[index + 1]]?.get(
                                            1
                                        )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                    )
                                )
                                page.setTexture(backImage, CurlPage.SIDE_BACK)
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(0)}")
                            val backImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(backImage, CurlPage.SIDE_BACK)
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(backImage, CurlPage.SIDE_BACK)
                    }
                } else {
                    try {
                        if (albumImagesMap[keysArray[index]]!![0] != "") {
                            if (albumImagesMap[keysArray[index]]!![1] != "") {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![0]}")
                                val frontImage = createBlankPage(
                                    width,
                                    height,
                                    index,
                                    getBitmapFromIndex(
                                        imageUrlList?.get(1)!!,
                                        imageUrlList[2]
                                    )
                                );
                                page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                                page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_FRONT);
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), CurlPage.SIDE_FRONT);
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(frontImage, CurlPage.SIDE_FRONT);
                    }
                    try {
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(1)}")
                                val backImage = createFlippedPage(
                                    width, height, index, getBitmapFromIndex(
                                        albumImagesMap[keysArray[index + 1]]?.get(1)!!, albumImagesMap[keysArray[index + 1]]!![2]
                                    )
                                )
                                page.setTexture(backImage, CurlPage.SIDE_BACK)
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(0)}")
                            val backImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(backImage, CurlPage.SIDE_BACK)
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(backImage, CurlPage.SIDE_BACK)
                    }
                }
            }
        }

        override fun updatePageLabel(i: String?) {
            // A null label is passed on as "0" so the page label is never set from null.
            this@CurlActivity.setPageLabel(i ?: "0")
        }

        /**
         * The curl view's page count is the database count set by loadAlbumImages, not the number
         * of keys.
         */
        override fun getPageCount(): Int {
            return this@CurlActivity.getImageCount()
        }
    }

    // Runs the cache operation selected by the id passed as the first parameter.
    inner class CacheActionTask : AsyncTask<Any?, Void?, Void?>() {
        /**
         * The id is cast to Int, and an id matching none of the four does nothing; the work runs
         * on a background thread.
         */
        override fun doInBackground(vararg params: Any?): Void? {
            val taskId = params[0] as Int
            if (taskId == CurlActivity.getCreateTaskId(this@CurlActivity)) {
                getImageCache()?.openCache()
            } else {
                if (taskId == CurlActivity.getBackgroundTaskId(this@CurlActivity)) {
                    getImageCache()?.clearCache()
                } else if (taskId == CurlActivity.getPauseTaskId(this@CurlActivity)) {
                    getImageCache()?.flushCache()
                } else if (taskId == CurlActivity.getDestroyTaskId(this@CurlActivity)) {
                    getImageCache()?.closeCache()
                }
            }
            return null
        }
    }

    private val pageWidth = 0;
    /**
     * Filled lazily by findCachedView.
     */
    var viewCache: MutableMap<Int, View>? = null

    /**
     * Icon colors with the # prefix, read from MainActivity when an instance is made.
     */
    private class AppColors(val foregroundColor: String = "#" + MainActivity.iconColor, val backgroundColor: String = "#" + MainActivity.iconBackgroundColor)

    // The views that the code names directly
    private val fab2 get() = findViewById<FloatingActionButton>(ViewIds.fab2)
    private val fab3 get() = findViewById<FloatingActionButton>(ViewIds.fab3)
    private val fab4 get() = findViewById<FloatingActionButton>(ViewIds.fab4)
    private val musicFab get() = findViewById<FloatingActionButton>(ViewIds.fab5)
    private val imageview_slider_recyclerView get() = findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView)

    /**
     * Retry from the error dialogs and the connectivity observer re-runs the whole load step.
     */
    private fun retryAlbumDownload() = checkImages()

    fun getCurl(): CurlView = curl

    fun getContext(): Context? = context

    fun getImageCount(): Int = imageCount

    fun getPageLabel(): String = pageLabel

    fun setPageLabel(label: String) {
        pageLabel = label
    }

    /**
     * Remembers views by id and creates the map on first use; a null lookup is not stored, so it
     * is tried again on later calls.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id)?.also { cache[id] = it }
    }
}
