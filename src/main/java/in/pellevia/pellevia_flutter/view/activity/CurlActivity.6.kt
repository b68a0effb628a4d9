package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.album.AlbumUpdater
import app.database.DbHelper
import api.ApiClient
import api.ApiResponseListener
import api.JsonApiClient
import cache.BitmapCache
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import models.Image
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import callbacks.ActivityCallback
import download.DownloadResult
import sync.ItemsResponse
import listeners.ImageLoadListener
import helpers.AppLogger
import helpers.FileStorage
import helpers.ImageStorage
import state.MusicState
import state.SettingsStore

class CurlActivity : AppCompatActivity(), ActivityCallback, ImageLoadListener, ApiResponseListener {

    private var albumCode: String? = null
    private var context: Context? = null
    private var imageUrl: String? = null
    lateinit var albumSize: String
    private var currentViewMode = 0
    private var musicFileName: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var musicState = 0
    private var lastIndex: Int? = null
    private var albumRepository: DbHelper? = null
    private var albumType: Int? = null
    var startPage: Int? = null
    private var cacheDirectory: File? = null
    private var eventId: String? = null
    private var eventType = 0
    private var currentIndex = 0
    private var musicPosition = 0
    private var isMusicPausedByUser = false
    private var downloadMode = 0
    private var backgroundTaskId = 0
    var currentBitmap: Bitmap? = null
    var endPage: Int? = null
    private var apiClient: ApiClient? = null
    private var isNeedToRefresh: Boolean? = null
    private var canTakeScreenshot: Boolean? = null
    private var jsonApiClient: JsonApiClient? = null
    private var isBackPressed = false
    private var currentPage = 0
    private val createTaskId = 1
    private val destroyTaskId = 2
    private val pageHeight = 3
    private var isLoading = false
    lateinit var curl: CurlView
    private var wakeLock: PowerManager.WakeLock? = null
    private var albumKey: String? = null
    private var albumPath: String? = null
    private var imageCache: BitmapCache? = null
    private var loadTask: LoadTask? = null
    private var enabledFlag = true
    private var isActive = true
    private var selectedPage = 1
    private var isFirstLoad = true
    private var loadedCount: Int? = 0
    private var images = ArrayList<Image>()
    private var bitmaps = LinkedHashMap<String, Bitmap>()
    private var pageNumber: Int? = 1

    // Switches between two-page and single-page mode depending on the view's aspect
    private inner class ViewSizeListener : CurlView.SizeChangeListener {
        override fun onSizeChanged(width: Int, height: Int) {
            // A wider-than-tall view shows two pages with no margins. Otherwise it shows one page
            // with 10% margins on each side.
            if (width > height) {
                curl.setViewMode(2)
                curl.setMargins(0.0f, 0.0f, 0.0f, 0.0f)
            } else {
                curl.setViewMode(1)
                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility", "InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        canTakeScreenshot = if (intent.hasExtra("canTakeScreenshot")) intent.extras!!.getBoolean("canTakeScreenshot") else false
        if (!canTakeScreenshot!!) {
            // Flag 8192 is FLAG_SECURE. It keeps this window out of screenshots and screen
            // recordings unless the caller passed canTakeScreenshot as true.
            window.setFlags(8192, 8192)
        }
        eventId = if (intent.hasExtra("eventCode")) intent.extras!!.getString("eventCode") else ""
        albumCode = if (intent.hasExtra("albumCode")) intent.extras!!.getString("albumCode") else ""
        albumType =  if (intent.hasExtra("albumType")) intent.extras!!.getInt("albumType") else 1
        lastIndex =  if (intent.hasExtra("updatedAt")) intent.extras!!.getInt("updatedAt") else 1
        musicFileName =  if (intent.hasExtra("musicFileName")) intent.extras!!.getString("musicFileName") else ""
        albumSize = if (intent.hasExtra("albumSize")) intent?.extras?.getString("albumSize")!! else ""
        eventType = if (intent.hasExtra("eventType")) intent.extras!!.getInt("eventType") else 2
        isNeedToRefresh = if (intent.hasExtra("isNeedToRefresh")) intent.extras!!.getBoolean("isNeedToRefresh") else false

        // Defaults to 3, which selects the square layout. If no "orientation" extra is passed,
        // imageUrl stays null, and that null is forwarded when the activity relaunches itself.
        downloadMode = 3
        if (intent.hasExtra("orientation")) {
            imageUrl = if(intent?.extras?.getString("orientation")!! == "Landscape"){
                downloadMode = 1
                "Landscape"
            }else if(intent?.extras?.getString("orientation")!! == "Portrait"){
                downloadMode = 2
                "Portrait"

            }else{
                "Square"
            }
        }

        // Layout choice follows downloadMode: 1 is landscape, 2 is portrait, and anything else is
        // square.
        setContentView(when(downloadMode){
            1 -> { R.layout.activity_curl_landscape }
            2 -> { R.layout.activity_curl_portrait }
            else  -> { R.layout.activity_curl_square }
        })
        context = this
        albumRepository = DbHelper(context!!)
        apiClient = ApiClient(this)
        jsonApiClient = JsonApiClient(this)

        val cacheBuilder = BitmapCache.Builder(this, ".images/ai")

        // The cache gets twice the album size when the repository reports a non-zero size, for
        // example 40 gives 80. Otherwise the builder keeps its own default.
        if (albumRepository?.getAlbumSize(albumCode!!)!! != 0) {
            cacheBuilder.setCacheSize(albumRepository?.getAlbumSize(albumCode!!)!! * 2)
        }
        imageCache = BitmapCache(cacheBuilder)

        // Each PlaybackActionTask run is keyed by an id: createTaskId (1) here, destroyTaskId (2),
        // pageHeight (3) on pause, and backgroundTaskId (0) on back press.
        PlaybackActionTask().execute(createTaskId)
        cancelPending()

        curl = findViewById(R.id.curl_view)
        // This stored flag decides the starting music state: when set, the stop icon is shown with
        // state 2, otherwise the note icon with state 0.
        isLoading = ImageStorage.GuideStore.getFlag(context!!, SettingsStore.key(), false)
        cacheDirectory = FileStorage.cacheDirectoryFor(this)
        // albumSize must be "WxH" with integer parts, for example "12x8" gives 12 and 8. Input
        // without an "x", or with non-numeric parts, throws here.
        val ratios = albumSize.split("x").toTypedArray()
        AppLogger.log("ratio", ratios.size.toString() + " " + ratios[0] + " ")
        val ratioWidth = ratios[0].toInt()
        val ratioHeight = ratios[1].toInt()
        applyRatio(ratioWidth, ratioHeight)
        AppLogger.log("ratio", "$ratioWidth,$ratioHeight")
        currentIndex = 1
        curl.setCurrentIndex(0)
        curl.setOnClickListener { event: View -> onCurlClick(event) }
        enabledFlag = true

        AppLogger.log("imageView_slider_recyclerView :", "" + albumRepository!!.isSelectionComplete(albumCode!!))

        findViewById<FloatingActionButton>(R.id.curl_imageView_page_id).setOnClickListener { event: View -> onPageButtonClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_close).setOnClickListener { event: View -> onCloseClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider).setOnClickListener { event: View -> onToggleSliderClick(this@CurlActivity, event) }
        // The listener removes itself first, so it runs once, at the first layout when measured
        // sizes are known.
        curl.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                curl.viewTreeObserver.removeOnPreDrawListener(this)
                endPage = curl.measuredHeight
                // startPage holds half the view width, which is one page in two-page mode. A
                // 1080x720 view gives a 540x720 blank page.
                startPage = curl.measuredWidth.div(2)
                AppLogger.log(
                    "CurlActivity :",
                    "addOnPreDrawListener() CURL: W : " + startPage!! / 2 + " : " + endPage
                )

                currentBitmap = Bitmap.createBitmap(startPage!!, endPage!!, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(currentBitmap!!)
                val blankPaint = Paint()
                blankPaint.color = Color.WHITE
                // Fills the placeholder page with white so an empty page never shows up
                // transparent.
                canvas.drawRect(0f, 0f, startPage!!.toFloat(), endPage!!.toFloat(), blankPaint)
                // Returning true lets this first frame draw.
                return true
            }
        })
        findViewById<FloatingActionButton>(R.id.curl_imageView_slider_target).setOnClickListener { event: View -> onCurlViewClick(this@CurlActivity, event) }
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
        findViewById<FloatingActionButton>(R.id.curl_imageView_music)!!.setOnClickListener { button3: View -> onMusicButtonClick(this@CurlActivity, button3) }
        findViewById<FloatingActionButton>(R.id.curl_view_share).setOnClickListener { event: View -> onShareClick(this@CurlActivity, event) }
        findViewById<FloatingActionButton>(R.id.curl_view_info).setOnClickListener { event: View -> onInfoClick(this@CurlActivity, event) }
        AppLogger.log("CurlActivity : ", "end of the onCreate()")
        AppLogger.log("CurlActivity", if (findViewById<RecyclerView>(R.id.imageView_slider_recyclerView).visibility == 0) "onCreate() :: imageView_slider_recyclerView opened" else "onCreate() :: imageView_slider_recyclerView closed")
    }
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Loading is cancelled and the player released when leaving. An IllegalStateException from
        // release is ignored so the back-press task still runs.
        loadTask?.cancel(true)
        AppLogger.log("CurlActivity: ", "onBackPressed()")
        isActive = false
        isBackPressed = true
        try {
            mediaPlayer?.release()
        } catch (e: IllegalStateException) {
        }
        PlaybackActionTask().execute(backgroundTaskId)
    }

    override fun onDestroy() {
        super.onDestroy()
        apiClient?.dispose()
        jsonApiClient?.dispose()
        // The player may already have been released by onBackPressed.
        mediaPlayer?.release()
        PlaybackActionTask().execute(destroyTaskId)
    }

    public override fun onPause() {
        isActive = false
        loadTask?.cancel(true)
        MusicState.setPaused(true)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 1")
        AppLogger.log("CurlActivity: ", "${MusicState.isPlaying()}")
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 2")
        // After a back press the saved index resets to 0, so the next opening starts at the first
        // page. Otherwise the current page is kept for resuming.
        if (isBackPressed) {
            ImageStorage.GuideStore.putInt(context!!, "current_index", 0)
        } else {
            ImageStorage.GuideStore.putInt(context!!, "current_index", currentPage)
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 3")
        AppLogger.log("On pause", "on pause $mediaPlayer")

        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 4")
        try {
            mediaPlayer?.apply {
                AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 5")
                // State 0 pauses the player, records its position for onResume, and switches to
                // state 2. State 2 switches back to 0.
                when (musicState) {
                    0 -> {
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
                        musicState = 0
                    }
                }
            }
        } catch (e: Exception) {
        }
        // The curl view is paused before super.onPause.
        curl.onPause()
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 10")
        super.onPause()
        PlaybackActionTask().execute(pageHeight)

    }

    override fun onPositionChanged(id: Int) {
        // no op
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 with RESULT_OK reopens the album. With no selections left it finishes and
        // shows a toast instead.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 1")
            if (!albumRepository!!.hasSelections(albumCode!!)) {
                finish()
                Toast.makeText(this, this.resources.getString(R.string.no_images_available_in_album), Toast.LENGTH_LONG).show()
                return
            } else {
                // Starts a new instance of this activity with the same album extras. The finish
                // below closes the current one.
                val activityIntent = Intent(context, CurlActivity::class.java)
                activityIntent.putExtra("albumCode", albumCode!!)
                activityIntent.putExtra("musicCode", musicFileName)
                activityIntent.putExtra("albumSize", albumSize)
                activityIntent.putExtra("albumType", albumType)
                activityIntent.putExtra("updatedAt", lastIndex)
                activityIntent.putExtra("orientation", imageUrl)
                activityIntent.putExtra("eventsPasscode", currentViewMode)
                activityIntent.putExtra("eventsUrl", albumPath)
                activityIntent.putExtra("eventType", eventType)
                activityIntent.putExtra("eventId", eventId)
                activityIntent.putExtra("canTakeScreenshot", canTakeScreenshot)
                startActivity(activityIntent)
            }
        } else {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 2")
        }
        // Reached on every path except the early return above, so this activity always ends after
        // a result.
        finish()
    }

    @SuppressLint("InvalidWakeLockTag")
    override fun onResume() {
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 1")
        // The shared playing flag is cleared before the check below, so a resume with an existing
        // player reacquires the wake lock and restarts from musicPosition.
        MusicState.setPlaying(false)
        super.onResume()
        curl.onResume()
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
        if (!canTakeScreenshot!!) {
            // FLAG_SECURE is applied again on every resume, so the window stays protected whenever
            // it comes back to the front.
            window.setFlags(8192, 8192)
        }

        if (mediaPlayer != null) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            AppLogger.log("CurlActivity: ", mediaPlayer.toString())
            try {
                if (!MusicState.isPlaying()) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 4")
                    // A partial wake lock keeps the CPU running for playback while the screen is
                    // off.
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

    private fun applyThemeColors() {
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
     * The request is sent with session id 2, so its reply lands in branch 2 of onResponse.
     */
    private fun sendFileRequest(id: Int, type: String) {
        AppLogger.log("CurlActivity", id.toString())
        val params = HashMap<String, String>()
        params["id"] = "$id"
        params["type"] = type
        jsonApiClient?.downloadFileFromServer(params, 2)
    }

    /**
     * sessionId selects the reply kind. 1 is album JSON, 2 is a finished download, and 3 is a list
     * of item changes.
     */
    override fun onResponse(sessionId: Int, response: Any) {
        when (sessionId) {
            1 -> {
                Gson().toJson(response)

                // Images are updated and the album refreshed only when the reported album size
                // passes the verify check. Otherwise an error dialog is shown.
                if (AppLogger.verify(this, AlbumUpdater.getAlbumSize(Gson().toJson(response)))) {
                    AlbumUpdater.updateAlbumImages2(Gson().toJson(response), albumRepository!!, cacheDirectory!!)
                    refreshAlbum()
                } else {
                    showDownloadErrorDialog()
                }
            }
            2 -> {
                val pipe = response as DownloadResult
                AppLogger.log("DownloadImagesActivity :", "inside onSuccess 1")
                // Closes what complete() returns. A null there throws.
                pipe.complete()!!.close()
            }
            3 -> {
                val map = response as ItemsResponse
                val content = map.items()
                for (i in content.indices) {
                    val json = content[i]
                    // Item type 1 updates album images, type 2 requests the file with type "5",
                    // and type 3 deletes album music. Other types are ignored.
                    when (json.type()) {
                        1 -> {
                            if (albumRepository != null) {
                                albumRepository?.updateAlbumImages(json.id(), json.data(), 2)
                            }
                        }
                        2 -> sendFileRequest(json.id(), "5")
                        3 -> if (albumRepository != null) {
                            albumRepository?.deleteAlbumMusic(json.id())
                        }
                    }
                }
            }
        }
    }

    private fun showDownloadErrorDialog() {
    }

}
