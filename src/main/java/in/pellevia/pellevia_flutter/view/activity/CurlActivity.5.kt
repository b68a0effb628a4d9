package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import bc.BitmapCache
import ic.Image
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File
import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import app.memory.MemoryUtils
import app.database.CacheKeys
import app.database.DbHelper
import app.database.PageModeConstants
import rb.ActivityCallback
import api.ImageLoadListener
import api.ApiResponseListener
import xb.ImageLoadCallback
import xb.ImageQueue
import xb.ImageRequest
import yb.AppLogger
import yb.FileRequest
import yb.FileStorage
import yb.ImageStorage
import yb.Network

public class CurlActivity : AppCompatActivity(), ActivityCallback, ApiResponseListener, ImageLoadListener {
    companion object {
        /**
         * These maps sit in the companion object, so they are shared by every instance and outlive
         * any single activity.
         */
        private var imageDownloadStatusMap = HashMap<String, Boolean>()
        private var imageTypeMap = HashMap<String, Int>()
    }

    lateinit var curl: CurlView
    private var placeholderBitmap: Bitmap? = null
    private var imageCache: BitmapCache? = null
    private var currentPage: Int = 0

    private var pageList = ArrayList<Image>()
    private var currentBitmap: Bitmap? = null

    private var pendingPage: Int? = null
    private var endPage: Int? = null

    private var isActive = true

    private var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()
    private var currentIndex = 0
    private var albumId: String? = null
    lateinit var albumSize: String
    private var bitmapList = ArrayList<Bitmap>()
    private var mediaPlayer: MediaPlayer? = null
    private var musicState = 0
    private var imageCount = 0
    private var downloadMode = 0
    private var screenMode = 0
    private var isLoading = false
    private var selectedIndex = 0
    private var albumCode: String? = null
    private var isMusicStopped = false
    private var albumRepository: DbHelper? = null
    private var displayIndex: Int? = null
    private var dMode: Int? = 1
    private var imageNameList = ArrayList<String>()
    var pageNumber: String = "0"
    private var bitmapReferences = LinkedHashMap<String, SoftReference<Bitmap>>()

    private inner class SizeChangeListener : CurlView.SizeChangeListener {

        override fun onSizeChanged(width: Int, height: Int) {
            // A landscape size shows two pages with no margins; portrait shows one page with a 10%
            // margin on each side.
            if (width > height) {
                curl.setViewMode(2)
                curl.setMargins(0f, 0f, 0f, 0f)
            } else {
                curl.setViewMode(1)
                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }
    private var musicFileName: String? = null
    var context: Context?=null
    private var wakeLock: PowerManager.WakeLock?=null

    @SuppressLint("Range")
    private fun playMusic() {
        AppLogger.log("CurlActivity: ", "playMusic() step 1 $albumId :: $musicFileName ")
        try {
            // The player is created once and reused. Looping is set only when it is created.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setLooping(true)
            }
            // AudioAttributes exist only from API 21 on, so older devices fall back to the legacy
            // stream type.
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


            // A null name gets past this check, and the !! below then throws; the catch block
            // ignores that error, along with every other failure.
            if (musicFileName != "") {
                AppLogger.log("CurlActivity: ", "playMusic() step 0 :: $musicFileName")
                AppLogger.log("CurlActivity: ", "playMusic() step 1")
                // When the track is not on local storage, it is downloaded only while online. This
                // call does not start playback after that download.
                if (!FileStorage.getFile(this@CurlActivity, "${musicFileName!!}.mp3").exists()) {
                    AppLogger.log("CurlActivity: ", "playMusic() step 2")
                    if (Network.isOnline(this@CurlActivity)) {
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
    private fun startImageDownloads(cursor: List<String>) {
        if (Network.isOnline(this@CurlActivity)) {
            findViewById<TextView>(R.id.progress_text).text = "0%"
            // Every name gets its own callback. A name not found in imageTypeMap falls back to
            // type 3.
            cursor.forEach {
                AppLogger.log("CurlActivity: inside do while", it)
                val callback = ImageLoadCallback(this@CurlActivity)
                val imageType = imageTypeMap[it] ?: 3
                val request = ImageRequest(it, 2, imageType, this@CurlActivity, callback)
                ImageQueue.getInstance()?.addRequest(request)
            }
        } else {
            showOfflineDialog()
        }
    }

    private fun onPagesReady() {
    }

    private fun setupCurlView() {
        isLoading = true
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        curl.setPageProvider(PageProvider())
        curl.setSizeChangedObserver(SizeChangeListener())

        // Two pages share one curl index after the cover
        when (currentIndex) {
            // Page 1 is the cover and gets curl index 0 on its own; page 2 opens the first shared
            // spread at index 1.
            1 -> curl.setCurrentIndex(0)
            2 -> curl.setCurrentIndex(1)
            else -> {
                if (currentIndex % 2 == 0) {
                    // Even index n maps to n/2: page 4 goes to curl index 2, so pages 3 and 4
                    // share one spread.
                    val indexToSet = currentIndex / 2
                    curl.setCurrentIndex(indexToSet)
                } else if (currentIndex % 2 != 0) {
                    // Odd index n maps to curl index (n-1)/2 + 1: page 3 goes to curl index 2 and
                    // page 5 to curl index 3.
                    val indexToSet = (currentIndex - 1) / 2 + 1
                    curl.setCurrentIndex(indexToSet)
                } else {
                    // This branch is never reached, because an integer is always either even or
                    // odd.
                    curl.setCurrentIndex(0)
                }
            }
        }
        // Only the first comma-separated value is used, with "#" added in front. A value that is
        // not a valid color makes parseColor throw.
        if (MainActivity.albumViewBackgroundColor.length > 0 && MainActivity.albumViewBackgroundColor.split(
                ","
            ).isNotEmpty()
        ) {
            curl.setBackgroundColor(Color.parseColor("#" + MainActivity.albumViewBackgroundColor.split(",")[0]))
        }


    }

    private fun sendFileRequest(t: Int, type: String) {
        val eviewImagesUrlMap = HashMap<String, String>()
        eviewImagesUrlMap["type"] = type
        eviewImagesUrlMap["file_id"] = t.toString()
        FileRequest(this, eviewImagesUrlMap).send()
    }

    fun getImageNamesByAlbum(): LinkedHashMap<String, ArrayList<String>> {
        return albumImagesMap
    }

    override fun onPageChanged(asd: Int, imageList: ArrayList<String>) {
        curl.setCurrentIndex(asd)
        // The first and last indices are skipped. imageList must hold at least two names.
        if (asd != 0 && asd != bitmapList.size - 1) {
            ImageStorage.setValue(context!!, "image_name_first", imageList.get(0))
            ImageStorage.setValue(context!!, "image_name_second", imageList.get(1))
        }
    }

    /**
     * When the cache is missing or closed, the method falls back to the secondary lookup. When
     * memory runs out, it returns a white placeholder, so a bitmap is always returned.
     */
    fun getBitmapFromIndex(imageUrl: String, imageType: String): Bitmap {
        return try {
            imageCache!!.getBitmapFromDiskCache(imageUrl)
        } catch (e: NullPointerException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: NullPointerException :: $e")
            getCacheImageBitmap2(imageUrl, imageType)
        } catch (e: java.lang.IllegalStateException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: IllegalStateException :: $e")
            getCacheImageBitmap2(imageUrl, imageType)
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

    fun setStartPage(thumbView: Int?) {
        pendingPage = thumbView
    }

    fun getStartPage(): Int? {
        return pendingPage
    }

    fun setCurrentPage(index: Int) {
        currentPage = index
    }

    fun getImageNames(): ArrayList<String> {
        return imageNameList
    }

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


    @SuppressLint("Range")
    fun setStudioCoverImage() {
        val eviewImagesCursor: Cursor? = albumRepository?.getStudioLogo()
        AppLogger.log(
            "CurlActivityLandscape : ",
            "inside setStudioCoverImage ${DatabaseUtils.dumpCursorToString(eviewImagesCursor)}"
        )
        // Only the first row is read. A null or empty cursor leaves the cover unchanged.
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

                val studioLogoBitmap2 = EncryptAndDecryptFiles.decryptFile(directory, this)
                // The decrypted logo goes into the cache under a fixed key and is then read back
                // from the disk cache for display.
                imageCache?.addBitmapToCache(
                    CacheKeys.studioLogoKey(),
                    studioLogoBitmap2
                )
                try {
                    val zoomBitmap =
                        imageCache!!.getBitmapFromDiskCache(CacheKeys.studioLogoKey())
                    findViewById<ImageView>(R.id.thumb_view_bitmap)
                        .setImageBitmap(zoomBitmap)
                } catch (e: java.lang.IllegalStateException) {
                    // If the disk cache cannot be read, the cover shows a black 320x426 bitmap.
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
                // A logo file that is missing is downloaded and not shown now.
                LogoDownloadTask(this@CurlActivity, fileName, extension).execute()
            }
        }
    }

    /**
     * White 320x426 bitmap, used when a real page cannot be loaded.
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

    fun isLoaded(): Boolean {
        return popupOpened
    }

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
                // The name and extension split at the first ".", so "img.1.jpg" splits into "img"
                // and ".1.jpg". A name with no dot makes indexOf return -1, and substring then
                // throws.
                val imageName = imageUrl.substring(0, imageUrl.indexOf("."))
                val ext = imageUrl.substring(imageUrl.indexOf("."), imageUrl.length)
                if (status == PageModeConstants.splitMode()) {

                    AppLogger.log(
                        "CurlActivity ::",
                        "setPercent STEP 21 $imageName :: $ext"
                    )
                    // Split the spread into its left ("-a") and right ("-b") pages
                    val bitmapB = BitmapFactory.decodeFile(downloadedFile.absolutePath)
                    // The left half becomes the "-a" page. With an odd width, integer division
                    // drops the last pixel column; for example, width 1001 gives two halves of 500
                    // pixels each.
                    val bitmapA =
                        Bitmap.createBitmap(bitmapB, 0, 0, bitmapB.width / 2, bitmapB.height)
                    // The right half starts at width / 2 and is also width / 2 wide, so both
                    // halves match in size and stay inside the source bitmap.
                    newBitmap = Bitmap.createBitmap(
                        bitmapB,
                        bitmapB.width / 2,
                        0,
                        bitmapB.width / 2,
                        bitmapB.height
                    )
                    // Old entries for both halves are removed before the new ones are added, so a
                    // page downloaded again replaces what was cached before.
                    imageCache?.removeBitmap("$imageName-a$ext")
                    imageCache?.removeBitmap("$imageName-b$ext")
                    imageCache?.addBitmapToCache(
                        "$imageName-a$ext",
                        bitmapA
                    )
                    imageCache?.addBitmapToCache("$imageName-b$ext", newBitmap)

                } else {
                    AppLogger.log(
                        "CurlActivity ::",
                        "setPercent STEP 3"
                    )
                    // The second entry of the status map decides which half this image fills: if
                    // it matches, the image becomes the "-b" page, otherwise "-a". The map must
                    // hold at least two entries here, or an IndexOutOfBoundsException is thrown,
                    // and this catch block does not handle it.
                    val stringList = imageDownloadStatusMap.entries.toList()
                    if (stringList[1].key == imageUrl) {
                        imageCache?.removeBitmap("$imageName-b$ext")
                        imageCache?.addBitmapToCache("$imageName-b$ext", newBitmap)
                    } else {
                        imageCache?.removeBitmap("$imageName-a$ext")
                        imageCache?.addBitmapToCache("$imageName-a$ext", newBitmap)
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
            val file = FileStorage.getCacheFile(this@CurlActivity, imageUrl)
            // The result of this decode is thrown away. Only the full-size decode on the next line
            // is kept, whatever the memory estimate says.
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
        // A successful decode of the cache file puts the placeholder under this URL, not the
        // decoded bitmap.
        if (cachedBitmap != null) {
            AppLogger.log("CurlActivity ::", "setPercent STEP 1")
            imageCache?.removeBitmap(imageUrl)
            imageCache?.addBitmapToCache(
                imageUrl,
                placeholderBitmap
            )

        }
        AppLogger.log("CurlActivity ::", "setPercent STEP 7")
        val displayMode = albumRepository!!.countSelected(albumCode!!)
        dMode = albumRepository!!.countUnselected(albumCode!!)
        displayIndex = displayMode


        var percent = 1
        // A count of zero becomes 1, so progress starts at 1% and not 0%.
        if (displayIndex != null && displayIndex == 0) {
            displayIndex = 1
        }
        try {
            // Progress is the selected count times 100 divided by the unselected count, using
            // integer division. For example, 3 and 12 give 25. A zero divisor throws
            // ArithmeticException and percent stays at 1; a null dMode throws a
            // NullPointerException, which this block does not catch.
            percent =
                (displayIndex!! * 100) / (dMode!!)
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
        // Once the activity is inactive, the progress views still update, but the completion steps
        // below are skipped.
        if (!isActive) {
        } else {
            if (percent >= 100) {
                AppLogger.log("CurlActivity ::", "setPercent STEP 8")
                findViewById<ImageView>(R.id.thumb_view_bitmap).visibility = View.VISIBLE


                if (downloadMode == 1) {
                    setInvisibleProgressBarIfLandscape()
                } else {
                    setInvisibleProgressBar()
                }
                // The wake lock is released only when it is held, because releasing an unheld lock
                // throws. wakeLock must already be set when downloads finish.
                if (wakeLock!!.isHeld) {
                    AppLogger.log("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 2")
                    wakeLock!!.release()
                }
                val currentPage2 = this@CurlActivity
                // The slider is prepared at 100 ms and the curl view at 500 ms, so the two run in
                // that order.
                Handler().postDelayed({
                    onSliderReady(currentPage2)
                }, 100)

                Handler().postDelayed({
                    onCurlReady(currentPage2)
                }, 500)


            } else {
                AppLogger.log("CurlActivity ::", "setPercent STEP 9")
            }
        }
    }

}
