package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cc.ShowcaseBuilder

import de.ListUtils

import ic.Image

import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_curl.*

import app.database.DbHelper
import app.database.PageModeConstants

import rb.ActivityCallback

import api.ApiResponseListener

import xb.ImageLoadListener

import yb.AppLogger
import yb.FileStorage
import yb.GuideStore

import zb.ColorHelper

class CurlActivity : AppCompatActivity(), ActivityCallback, ImageLoadListener, ApiResponseListener {
    companion object {
        /**
         * Shared across all instances; its entry order determines which half of a spread a decoded
         * image is assigned to.
         */
        var imageDownloadStatusMap: HashMap<String, Int> = HashMap()
    }

    var context: Context? = null
    private var bitmapCache: LinkedHashMap<String, Bitmap> = LinkedHashMap()
    private var softBitmapCache: LinkedHashMap<String, SoftReference<Bitmap>> = LinkedHashMap()

    private var albumCode: String? = null
    private var isLoading = false
    private var mediaPlayer: MediaPlayer? = null
    private var isActive: Boolean = true
    private var albumRepository: DbHelper? = null
    private var currentViewMode = 0

    private var isFABOpen = false

    private var musicState = 0
    private var musicPosition = 0
    private var isMusicPausedByUser: Boolean = false
    private var musicDescriptor: AssetFileDescriptor? = null

    private inner class SizeChangeObserver : CurlView.SizeChangeListener {
        // Landscape shows two pages without margins, portrait one page with small margins
        override fun onSizeChanged(width: Int, height: Int) {
            // Example: a 1920x1080 view is wider than tall and gets view mode 2 with zero margins;
            // 1080x1920 gets mode 1 with 10% margins on each side.
            if (width > height) {
                curl.setViewMode(2)
                curl.setMargins(0f, 0f, 0f, 0f)
            } else {
                curl.setViewMode(1)
                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    override fun onResume() {
        isActive = true
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 1")
        // The page index is restored from stored preferences on every resume, overriding any index
        // the view already held.
        curl.currentIndex = GuideStore.getInt(
            context!!,
            "current_index"
        )
        AppLogger.log("CurlActivity: ", "isFABOpen: $isFABOpen")
        if (isFABOpen) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
            musicIcon.visibility = View.INVISIBLE
        } else {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            // Both albumCode and the repository must be set before resume; a null result here
            // throws instead of hiding the icon.
            val isSelected = albumRepository?.isAllSelected(albumCode!!)
            if (isSelected!!) {
                musicIcon.visibility = View.VISIBLE
            } else {
                musicIcon.visibility = View.INVISIBLE
            }
        }
        swipeHint.visibility = View.GONE
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 4")
        if (mediaPlayer != null) {
            AppLogger.log(
                "CurlActivity: ",
                "AlbumMusic onResume() step 5"
            )
            AppLogger.log("Onresume", "onresume")
            // Only when the user has paused music does resume toggle playback: state 2 resumes
            // from the saved position and becomes 0, state 0 pauses and becomes 2.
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
        // The superclass resume and the curl view resume run only after the music state has been
        // settled.
        super.onResume()
        curl.onResume()
    }

    /**
     * Returning the current index lets it survive a configuration change such as rotation.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return curl.currentIndex
    }

    override fun onStart() {
        super.onStart()
        AppLogger.log("On Start", "On start")
        setImageToBlankPage()
    }

    override fun onResponse(responseCode: Int, response: Any) {
    }

    fun buildBackDialog(): ShowcaseBuilder {
        return ShowcaseBuilder(this) .title(getString(R.string.back_press_title))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.getIconBackgroundColor()))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow)!!)
            .closeImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(
                ColorHelper.parseColor(
                    this,
                    "#" + MainActivity.Companion.getIconColor()
                )
            )
            .targetView(back_arrow_fab)
            .listener(BubbleTourListenerF())
    }

    override fun loadImage(imageUrl: String, imageType: String): Bitmap? {
        return getBitmapFromIndex(imageUrl, imageType)
    }

    fun playDefaultMusic() {
        // Plays a bundled asset; the descriptor's offset and length are needed because the asset
        // sits inside the package file, not as a standalone file.
        musicDescriptor = assets.openFd("default_music.mp3")
        mediaPlayer?.setDataSource(
            musicDescriptor!!.fileDescriptor,
            musicDescriptor!!.startOffset,
            musicDescriptor!!.length
        )
        // prepare() is synchronous, so the prepared listener set afterwards is not triggered by
        // this call.
        mediaPlayer?.prepare()
        // Playback is held back while pages are still loading.
        if (!isLoading) {
            mediaPlayer?.start()
        }
        mediaPlayer?.setOnPreparedListener {
            if (musicState == 0 && !isLoading) {
                musicState = 1
                musicFab.setImageResource(R.drawable.ic_music_note_black_24dp)
            }
        }
        // Completion restarts from the beginning, so the track loops indefinitely.
        mediaPlayer?.setOnCompletionListener { player ->
            player.seekTo(0)
            player.start()
        }
    }

    /**
     * Does nothing if music is already playing. A file that cannot be read falls back to the
     * bundled default track; an illegal player state is only logged.
     */
    fun playLocalMusic(musicFilePath: String) {
        try {
            AppLogger.log("CurlActivity: ", "playFromLocale step 1")
            // Throws outside the try block's handlers if the player is null, since only state and
            // I/O errors are caught.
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

    inner class ImageDecodeTask : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg params: String): String? {
            try {
                AppLogger.log(
                    "CurlActivity:",
                    "inside ImageDecodeImage: " + imageNamesArrayList.size
                )
                imageNames.clear()
                var index = 0
                for (listObject in imageNamesArrayList) {
                    AppLogger.log(
                        "CurlActivity:",
                        "inside ImageDecodeImage: " + imageNamesArrayList[index].toString()
                    )

                    val image: Image = imageNamesArrayList[index]
                    var encryptedFile: File? = null
                    if (FileStorage.fileFor(
                            this@CurlActivity,
                            image.name + image.extension
                        ).exists()
                    ) {
                        encryptedFile = FileStorage.fileFor(
                            this@CurlActivity,
                            image.name + image.extension
                        )
                    }

                    if (encryptedFile != null) {
                        // For page-mode images the decrypted result carries two bitmaps, index 0
                        // for the left half and index 1 for the right; other types use index 0
                        // only.
                        val pass_file_obj = EncryptAndDecryptFiles.decryptFile(encryptedFile, context!!, image.type)
                        if (image.type == PageModeConstants.pageModeValue()) {
                            // A page file holds both halves of the spread
                            imageCache?.remove(
                                image.name + "-a" + image.extension
                            )
                            imageCache?.remove(
                                image.name + "-b" + image.extension
                            )
                            imageCache?.put(
                                image.name + "-a" + image.extension,
                                pass_file_obj[0] as Bitmap
                            )
                            imageCache?.put(
                                image.name + "-b" + image.extension,
                                pass_file_obj[1] as Bitmap
                            )
                        } else {
                            // This branch assumes the status map keeps insertion order and holds
                            // at least two entries; a map with fewer than two throws before the
                            // cache is touched. A name matching the second entry fills the
                            // right-hand "-b" half, any other name fills "-a".
                            if (ListUtils.toList(imageDownloadStatusMap.entries)[1].key == image.name + image.extension) {
                                imageCache?.remove(
                                    image.name + "-b" + image.extension
                                )
                                imageCache?.put(
                                    image.name + "-b" + image.extension,
                                    pass_file_obj[0] as Bitmap
                                )
                            } else {
                                imageCache?.remove(
                                    image.name + "-a" + image.extension
                                )
                                imageCache?.put(
                                    image.name + "-a" + image.extension,
                                    pass_file_obj[0] as Bitmap
                                )
                            }
                        }
                    }
                    index += 1
                    // Cancellation is checked only after a whole image is decoded and cached, so a
                    // cancelled task may still finish the current file.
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
            // Runs on the main thread after decoding, whether the loop finished, was interrupted
            // by an error, or stopped early.
            onImagesDecoded(this@CurlActivity)
        }
    }

    private inner class PageProvider : CurlView.PageInfoListener {
        private fun createBlankPage(
            viewWidth: Int,
            viewHeight: Int,
            pageIndex: Int,
            backgroundImage: Bitmap
        ): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap")
            // The page is first filled with this brown shade, then the background image is drawn
            // over the full rectangle.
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
            // These adjustments are all zero, so the image covers the full page area with no
            // visible border of the shade.
            r.left += 0
            r.right -= 0
            r.top += 0
            r.bottom -= 0
            d.bounds = r
            d.draw(canvas)
            return bitmap
        }

        private fun createFlippedPage(
            width: Int,
            height: Int,
            index: Int,
            backgroundImage: Bitmap
        ): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap 1")
            // The scaled copy replaces the parameter so the original bitmap passed in is left
            // unchanged.
            var backgroundImage = backgroundImage
            val shadowColor = Color.rgb(151, 124, 83)

            var bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            val c = Canvas(bitmap)
            val matrix = Matrix()

            // Mirror the background horizontally
            matrix.preScale(-1f, 1f)
            // Drawing the mirrored copy gives the back side of a page, which appears reversed when
            // the page curls over.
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
    }
}
