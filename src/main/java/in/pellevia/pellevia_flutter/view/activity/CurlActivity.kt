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
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import json.GsonHelper
import callbacks.ActivityCallback
import album.AlbumPaperList
import api.ApiClient
import api.ApiResponseListener
import api.JsonApiClient
import listeners.ImageLoadListener
import helpers.AppLogger
import helpers.FileStorage
import helpers.ImageStorage
import theme.ColorHelper
import java.io.File
import java.lang.ref.SoftReference

class CurlActivity : AppCompatActivity(),
    ActivityCallback, ImageLoadListener, ApiResponseListener {

    private inner class CurlSizeChangedObserver : CurlView.SizeChangedObserver {
        // Two pages side by side when wider than high, otherwise one page with margins
        override fun onSizeChanged(width: Int, height: Int) {
            val margin: Float
            if (width > height) {
                curlView.setViewMode(2)
                margin = 0.0f
            } else {
                curlView.setViewMode(1)
                margin = 0.1f
            }
            // The same margin applies to all four sides. In the portrait case it is a fraction of
            // 0.1, not pixels.
            curlView.setMargins(margin, margin, margin, margin)
        }
    }

    private var context: Context? = null
    private var imageItems: ArrayList<Image> = ArrayList()

    private var isBackPressed: Boolean = false

    private var albumPaperCount: Int = 0

    private var bitmapCache = LinkedHashMap<String, Bitmap>()
    private var softBitmapCache = LinkedHashMap<String, SoftReference<Bitmap>>()
    private var imageCache: BitmapCache? = null
    private var eventId: String? = null
    private var musicFileName: String? = null
    private var eventType: Int? = 0
    lateinit var albumSize: String
    private var isMusicPausedByUser: Boolean = false
    private var musicPosition = 0
    private var cacheDirectory: File? = null
    private var currentIndex2: Int? = null
    private var displayMode: Int? = null
    private var displayIndex: Int? = null
    private var downloadMode: Int = 0
    private var canTakeScreenshot: Boolean = true
    private var placeholderBitmap: Bitmap? = null
    private var currentBitmap: Bitmap? = null
    private var loadTask: ImageDecodeTask? = null

    private var currentPage: Int = 0
    private var imageCount = 0
    private var albumIndex: String = "0"
    private var pageAdapter: JsonApiClient? = null
    private var currentViewMode = 0
    private var selectedPage = 0
    private var guideViewState = 0
    private var albumType: Int? = 1
    private var currentIndex: Int = 0
    private var imageUrl: String? = null
    private var albumId: String? = null
    private var albumName: String? = null
    private var isCached: Boolean? = null
    private var isDownloaded: Boolean? = null
    private var isSingleSided: Boolean = false

    private var mediaPlayer: MediaPlayer? = null
    private var musicDescriptor: AssetFileDescriptor? = null
    private var pendingPage = 0

    private var isLoading = false
    private var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()
    private var bitmapList: ArrayList<Bitmap> = ArrayList()
    private var imageNames: ArrayList<String> = ArrayList()
    private var wakeLock: PowerManager.WakeLock? = null

    private var lastIndex: Int? = null
    private var isActive: Boolean = true
    private var enabledFlag: Boolean = true;
    private var isAnimating: Boolean = true
    private var initialPage: Int = 1
    private var endPage: Int? = null

    lateinit var curlView: CurlView

    private var pageAdapter2: ApiClient? = null
    private var albumRepository: DbHelper? = null
    private var isLoadingInProgress = false
    private val pageHeight = 2

    private val destroyTaskId = 3
    private val createTaskId = 1

    private var backgroundTaskId = 0


    companion object {

        /**
         * These maps live in the companion object, so all CurlActivity instances in the process
         * share them.
         */
        private var intFlags = hashMapOf<String, Int>()
        private var boolFlags = hashMapOf<String, Boolean>()

        private fun onSliderReady(activity: CurlActivity) {
            val sliderView = activity.findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView)
            activity.showSlider(sliderView)
        }

        /**
         * Restores the saved page state once the curl view is ready.
         */
        private fun onCurlReady(activity: CurlActivity) {
            activity.restoreState()
        }
    }

    /**
     * Pre-decodes only the pages needed for the first spread, then sets up the curl view and hands
     * the rest to ImageDecodeTask. With two or fewer images every page is decoded. With more, only
     * the first image and a single-page second image are decoded.
     */
    private fun getModelList2() {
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
                    // For small albums, a single page is stored only as the right half (-b), so it
                    // appears on the right of the spread.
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
                                    // A single-page first image is cached under both -a and -b
                                    // from the same bitmap, so the opening spread has no empty
                                    // half.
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

                            // A double-page second image is not decoded here and is left to
                            // ImageDecodeTask.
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

                setupCurlView()

                loadTask = ImageDecodeTask()
                loadTask?.execute("")
                AppLogger.log("Step", "7")
            }
        } catch (ex: OutOfMemoryError) {
            AppLogger.log("CurlActivity : ", "error : ${ex.message}")
        } catch (ex: NullPointerException) {
            AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : ${ex.message}")
            // Runs the whole pass again after a NullPointerException. imageNames is cleared at the
            // start, and the cache keys are overwritten rather than appended.
            getModelList2()
        }
    }

    /**
     * Derives the source file from a half-page cache key. The base name runs up to the first "-"
     * and the extension runs from the first "." to the end. For example, "cover-a.jpg" gives
     * "cover" and ".jpg", so the file read is "cover.jpg". The key must contain both a "-" and a
     * "."; otherwise indexOf returns -1 and substring throws.
     */
    private fun getCacheImageBitmap2(cacheFileName: String, type: String): Bitmap {
        val newFileName =
            cacheFileName.substring(0, cacheFileName.indexOf("-", 0))  // Get the part before "-"
        val extension = cacheFileName.substring(cacheFileName.indexOf(".", 0), cacheFileName.length)
        val fileName = newFileName + extension

        AppLogger.log("CurlActivity", "getCacheImageBitmap() :: $cacheFileName :: $fileName")
        val file: File
        // A copy in the cache directory is preferred; the storage copy is read only when the cache
        // copy does not exist.
        if (FileStorage.cacheFile(this@CurlActivity, fileName).exists()) {
            file = FileStorage.cacheFile(this@CurlActivity, fileName)
        } else {
            file = FileStorage.storageFile(this@CurlActivity, fileName)
        }

        // Decrypt the file
        val bitmap_ = EncryptAndDecryptFiles.decryptImages(file, this@CurlActivity, type.toInt())

        // A blank bitmap is stored under the requested key before the decoded halves go into
        // imageCache.
        bitmapCache[cacheFileName] = createBlankBitmap()
        imageCache?.markPending(cacheFileName)

        // A double-page file decodes into two bitmaps, and both halves are cached under the base
        // name with -a and -b. A single page fills only the requested key with its one bitmap.
        if (type == PageModeConstants.doublePageType().toString()) {
            imageCache?.put("${newFileName}-a${extension}", bitmap_[0])
            imageCache?.put("${newFileName}-b${extension}", bitmap_[1])
        } else {
            imageCache?.put(cacheFileName, bitmap_[0])

        }
        // When the disk cache throws IllegalStateException, a blank bitmap is shown instead of
        // stopping the page render.
        return try {
            val bitmap1 = imageCache!!.getBitmapFromDiskCache(cacheFileName)
            bitmap1!!
        } catch (ex: IllegalStateException) {
            createBlankBitmap()
        }
    }

    private var albumCode: String? = null

    private fun applyThemeColors() {

        val mainLayout1: ConstraintLayout = findViewById(R.id.main_layout)
        mainLayout1.setBackgroundDrawable(createBackgroundGradient())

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
        // The theme colours are stored as hex digits without a leading "#", so one is prepended
        // before resolving.
        for (button in buttons) {
            button.backgroundTintList = ColorStateList.valueOf(
                ColorHelper.resolveColor(
                    this@CurlActivity,
                    "#" + MainActivity.iconBackgroundColor
                )
            )
            button.setColorFilter(
                ColorHelper.resolveColor(
                    this@CurlActivity,
                    "#" + MainActivity.iconColor
                )
            )

        }

        val loadingText = findViewById<TextView>(ViewIds.loading_text)
        // Color.parseColor throws IllegalArgumentException if the stored progress colour is not
        // valid hex.
        loadingText.setTextColor(Color.parseColor("#" + MainActivity.progressBarColor))

        val progressBar = findViewById<ProgressBar>(ViewIds.progress_bar)
        // SRC_IN replaces the drawable's colour while keeping its alpha, so the bar's shape is
        // preserved.
        progressBar.progressDrawable.setColorFilter(
            Color.parseColor("#" + MainActivity.progressBarColor),
            PorterDuff.Mode.SRC_IN
        )

        val progressText = findViewById<TextView>(ViewIds.progress_text)
        progressText.setTextColor(Color.parseColor("#" + MainActivity.progressBarColor))

    }

    /**
     * Builds albumImagesMap from the stored album papers. Keys are 1-based positions as strings
     * ("1", "2", ...). Each value is [left key, right key, page type], and an empty string marks a
     * blank half.
     */
    @SuppressLint("Range")
    private fun loadAlbumImages() {
        setStudioCoverImage()
        // If the repository has no papers, the method returns before clearing, so the existing
        // imageItems and albumImagesMap stay as they were.
        val albumPapers: AlbumPaperList? = albumRepository?.getAlbumOrders(albumCode!!)
        if (albumPapers == null) {
            return
        }
        imageItems.clear()
        albumImagesMap.clear()
        var stringKey = 0

        var imageArrayList = ArrayList<String>()

        try {
            if (albumPapers.isNotEmpty()) {

                for (paper in albumPapers) {
                    val pageNumber = paper.pageNumber
                    val name = paper.fileConnectors?.firstOrNull()?.imageInfo?.name
                    val extension = paper.fileConnectors?.firstOrNull()?.imageInfo?.extension
                    // Every paper must have a first file connector with a name and an extension. A
                    // missing value throws NullPointerException, which the
                    // CursorIndexOutOfBoundsException catch below does not handle.
                    imageItems.add(Image(pageNumber!!, name!!, extension!!))
                    stringKey++


                    when (pageNumber) {

                        // The pageNumber field is compared against the page-type constants here. A
                        // double page always fills both halves of its spread.
                        PageModeConstants.doublePageType() -> {
                            imageArrayList = ArrayList()
                            imageArrayList.add("${name}-a${extension}")
                            imageArrayList.add("${name}-b${extension}")
                            storeImageKey("a", "${name}-a${extension}")
                            storeImageKey("b", "${name}-b${extension}")
                            imageArrayList.add(pageNumber.toString())
                            albumImagesMap[stringKey.toString()] = imageArrayList

                        }
                        else -> {
                            imageArrayList = ArrayList()

                            // Single-page placement depends on the position in the album. The
                            // first paper fills both halves. The second paper fills only the right
                            // half. Every later paper fills only the left half. For example, a
                            // third single paper "p.jpg" gives ["p-a.jpg", "", type].
                            when (stringKey) {

                                1 -> {
                                    imageArrayList.add("${name}-a${extension}")
                                    imageArrayList.add("${name}-b${extension}")
                                    storeImageKey("a", "${name}-a${extension}")
                                    storeImageKey("b", "${name}-b${extension}")
                                }

                                2 -> {
                                    // The empty string reserves the left slot so that index 1 is
                                    // always the right half.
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

                            imageArrayList.add(pageNumber.toString())
                            albumImagesMap[stringKey.toString()] = imageArrayList
                        }
                    }
                    AppLogger.log(
                        "CurlActivity: ",
                        "albumImagesMap8 : ${GsonHelper().toJson(albumImagesMap)}"
                    )

                }
            }
        } catch (ignore: CursorIndexOutOfBoundsException) {
        }

        AppLogger.log("CurlActivity: ", "albumImagesMap : ${GsonHelper().toJson(albumImagesMap)}")
        // albumPaperCount counts the papers actually loaded, while imageCount is the total order
        // count reported by the repository; the two can differ.
        albumPaperCount = imageItems.size
        imageCount = albumRepository!!.getAlbumOrderCount(albumCode!!)
        AppLogger.log("totalAlbumPaperSizecurl:", imageCount.toString())
    }

    /**
     * Hides the loading layout, reveals the album and controls, and starts music. The landscape
     * variant below does the same and also shows the five side layouts.
     */
    private fun setInvisibleProgressBar() {
        AppLogger.log("CurlActivity ::", "setInvisibleProgressBar :: $musicFileName")
        findViewById<ConstraintLayout>(ViewIds.progress_layout).visibility = View.GONE
        findViewById<ImageView>(ViewIds.album_image).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.controls_layout).visibility = View.VISIBLE
        playMusic2()
    }

    private fun setInvisibleProgressBarIfLandscape() {
        findViewById<ConstraintLayout>(ViewIds.progress_layout).visibility = View.GONE
        findViewById<ImageView>(ViewIds.album_image).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.controls_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_2).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_1).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_3).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_4).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.landscape_layout_5).visibility = View.VISIBLE
        AppLogger.log("CurlActivity", "setInvisibleProgressBarIfLandscape IF")
        playMusic2()

        // The guide menu shows at most once. The flag is set to 1 whether or not the menu was
        // shown, so a first run with downloadMode other than 1 never shows it afterwards.
        guideViewState = ImageStorage.getFlag(this, "guideView_completed_album_bottom")
        if (guideViewState == 0) {
            if (downloadMode == 1) {
                createRightMenu().show()
            }

            ImageStorage.setFlag(
                this,
                "guideView_completed_album_bottom",
                1
            )
        }
    }
}
