package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import api.ApiClient
import api.ApiResponseListener
import api.JsonApiClient
import callback.ActivityCallback
import data.AlbumRepository
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import kotlinx.android.synthetic.main.activity_curl.*
import listener.ImageLoadListener
import model.Image
import prefs.PrefKeys
import tutorial.Bubble
import tutorial.BubbleBuilder
import ui.ColorHelper
import util.AppLogger
import util.ConnectivityObserver
import util.ImageStorage
import util.Network

class CurlActivity : AppCompatActivity(), ActivityCallback,
    ImageLoadListener, ApiResponseListener {


    companion object {

        /**
         * These maps live in the companion object, so they are shared by every instance of this
         * activity for the life of the process.
         */
        var boolFlags = HashMap<String, Boolean>()
        var imageIndexMap = HashMap<String, Int>()

    }

    private var pageAdapter: JsonApiClient? = null
    private var curlListener: ApiClient? = null
    private var albumRepository: AlbumRepository? = null

    private var albumCode: String? = null
    private var context: Context? = null

    private var currentIndex = 0

    private var albumPaperCount = 0
    private var isLoading = false
    private var imageItems = ArrayList<Image>() // List containing input data
    private var backgroundTaskId = 0
    private val createTaskId: Int
    private val destroyTaskId: Int
    private val sessionStateListener: Int
    private var lastIndex: Int? = null
    private var booleanState: Boolean? = null
    private var display_albumState: Int? = 1

    private var isUp = true
    private var isLoadingInProgress = false
    private var isLoading2InProgress = true


    private var mediaPlayer: MediaPlayer? = null

    /**
     * Stays 0 or 2 because of the toggle in onMusicButtonClick; no value 1 is ever set.
     */
    private var musicState = 0 // 0=canPlay 2=mute
    private var wakeLock: PowerManager.WakeLock? = null

    private inner class ViewModeListener : CurlView.SizeChangeListener {
        override fun onSizeChanged(width: Int, height: Int) {
            // Landscape shows two pages with no margins; portrait or a square view (width ==
            // height) shows one page with a 10% margin on each side.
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
        // While a load is in progress, Cancel only closes the dialog so the album stays open; in
        // the other branch Cancel also leaves the album.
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
                    // The dialog cannot be cancelled, so Cancel and Retry are the only ways out of
                    // this error.
                    leaveAlbum()
                }
                .show()
        }
    }

    private fun buildMuteMusicTutorial(): BubbleBuilder {
        return BubbleBuilder(this)
            .title(getString(R.string.listen_music_title))
            .description(getString(R.string.listen_music_description))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_music_note_black_24dp)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab5)
            .listener(MuteMusicBubbleListener())
    }

    private fun observeConnectivity() {
        // The observer is tied to this activity as owner; each time the connection comes back it
        // logs a message and retries the download, even if nothing had failed.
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

    private fun simulateTouchLeft() {
        // Start a drag at the left edge of the curl view, at its bottom
        fab4.setClickable(false)
        // Despite their names, downX holds the y coordinate (the bottom edge) and downY holds the
        // x position where the drag stops (the right edge).
        val point = intArrayOf(curl.getLeft())
        val downX = curl.getBottom()
        val downY = curl.getRight()

        // The handler binds to the calling thread's looper, so the stepping runnable runs on the
        // main thread that dispatched the DOWN event.
        val customhandler = Handler()
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        AppLogger.log("FAB4 current index", "$point $downX $downY")

        // Only the initial DOWN goes in an array; the MOVE and UP events below are recycled right
        // after dispatch, while this DOWN event is never recycled.
        val event = arrayOf<MotionEvent>(
            MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                point[0].toFloat(),
                downX.toFloat(),
                0
            )
        )
        curl.dispatchTouchEvent(event[0])
        val updateUpEvent: Runnable = object : Runnable {
            override fun run() {
                // Move the drag one step towards the opposite side
                point[0] += 1
                // Every MOVE and the UP reuse the DOWN's eventTime, so the curl view sees the
                // whole drag as happening at one instant.
                val move = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    point[0].toFloat(),
                    downX.toFloat(),
                    0
                )
                curl.dispatchTouchEvent(move)
                move.recycle()

                // Repeat this every millisecond until the drag reaches the opposite side
                if (point[0] < downY) customhandler.postDelayed(this, 1)
                else {
                    val up = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_UP,
                        point[0].toFloat(),
                        downX.toFloat(),
                        0
                    )
                    curl.dispatchTouchEvent(up)
                    up.recycle()
                    // fab4 stays unclickable for the whole drag so a second tap cannot start a
                    // second overlapping gesture.
                    fab4.setClickable(true)
                }
            }
        }

        // Start stepping the drag
        customhandler.postDelayed(updateUpEvent, 1)
    }

    private fun simulateTouchRight() {
        // Start a drag at the right edge of the curl view, at its top
        fab3.setClickable(false)
        // Mirror of simulateTouchLeft: the drag starts at the right edge at the view's top and
        // moves left, with downX holding y and downY the left edge where it stops.
        val point = intArrayOf(curl.getRight())
        val downX = curl.getTop()
        val downY = curl.getLeft()

        val customhandler = Handler()
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        val event = arrayOf<MotionEvent>(
            MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                point[0].toFloat(),
                downX.toFloat(),
                0
            )
        )
        AppLogger.log("FAB3 current index", "$point $downX $downY")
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
                    downX.toFloat(),
                    0
                )
                curl.dispatchTouchEvent(move)
                move.recycle()

                // Repeat this every millisecond until the drag reaches the opposite side
                if (point[0] > downY) customhandler.postDelayed(this, 1)
                else {
                    val up = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_UP,
                        point[0].toFloat(),
                        downX.toFloat(),
                        0
                    )
                    curl.dispatchTouchEvent(up)
                    up.recycle()
                    // Re-enabled only after the UP is sent, so fab3 stays disabled for the whole
                    // drag.
                    fab3.setClickable(true)
                }
            }
        }

        // Start stepping the drag
        customhandler.postDelayed(updateUpEvent, 1)
    }

    //hide recyclerview
    private fun hideSlider(layout: RecyclerView) {
        // INVISIBLE keeps the recycler view's space in the layout, so nothing around it shifts
        // when it is hidden.
        layout.setVisibility(View.INVISIBLE)
        isUp = false

    }

    private fun buildMoveLeftTutorial(arrowPosition: Bubble.ArrowPosition): BubbleBuilder {
        return BubbleBuilder(this)
            .title(getString(R.string.move_left_album_view_page_title))
            .description(getString(R.string.move_left_album_view_page_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_arrow)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab4)
            .listener(MoveLeftBubbleListener())
    }

    //show recyclerview
    private fun showSlider(layout: RecyclerView) {
        AppLogger.log(
            "slideUp",
            "slideUp  if"
        )
        // isUp is set before the recycler view is shown, so onToggleSliderClick treats the slider
        // as visible from then on.
        isUp = true
        showRecyclerView2()
        layout.visibility = View.VISIBLE

    }

    private fun buildMoveRightTutorial(arrowPosition: Bubble.ArrowPosition): BubbleBuilder {
        return BubbleBuilder(this)
            .title(getString(R.string.move_right_album_view_page_title))
            .description(getString(R.string.move_right_album_view_page_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_launcher_right_arrow)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab3)
            .listener(MoveRightBubbleListener())
    }

    private fun buildZoomTutorialWithArrow(arrowPosition: Bubble.ArrowPosition): BubbleBuilder {
        return BubbleBuilder(this)
            .title(getString(R.string.zoom_image_view_title))
            .description(getString(R.string.zoom_image_view_description))
            .arrowPosition(arrowPosition)
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab2)
            .listener(ZoomArrowBubbleListener())
    }

    private fun showOfflineDialog() {
        // Only shown while the album selection for this code is incomplete; both !! assume
        // albumRepository and albumCode were set before the user can go offline.
        if (!albumRepository!!.isSelectionComplete(albumCode!!)) {
            val dlg = AlertDialog.Builder(
                this, R.style.AlertDialogTheme
            ).create()
            dlg.setTitle(resources.getString(R.string.you_are_offline))
            dlg.setMessage(resources.getString(R.string.check_connection))
            // Only touches outside are blocked; the back key can still cancel this dialog.
            dlg.setCanceledOnTouchOutside(false)
            dlg.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "Retry",
                DialogInterface.OnClickListener { dialog, which ->
                    if (Network.isConnected(this)) {
                        dlg.dismiss()
                        loadAlbum()
                    }
                })
            dlg.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                DialogInterface.OnClickListener { dialog, which -> dlg.dismiss() })
            dlg.show()

        }
    }

    private fun buildZoomTutorial(): BubbleBuilder {
        return BubbleBuilder(this)
            .title(getString(R.string.zoom_image_view_title))
            .description(getString(R.string.zoom_image_view_description))
            .backgroundColor(ColorHelper.parseColor(this, "#" + MainActivity.iconBackgroundColor))
            .image(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
            .closeActionImage(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .textColor(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
            .targetView(fab2)
            .listener(ZoomBubbleListener())
    }

    private fun onCurlClick(view: View) {
        AppLogger.log("Curl", "Curl")
    }

    private fun onPageButtonClick(view: View) {
        handlePageButton()
    }

    private fun onCloseClick(view: View) {
        finish()
    }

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

    private fun onCurlViewClick(view: View) {
        // Each click adds another pre-draw listener; none is removed here, so they build up unless
        // CurlViewPreDrawListener removes itself.
        val vto = curlView.viewTreeObserver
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
            // musicState only ever moves between 0 (playing) and 2 (muted); any other value
            // matches no branch but still repaints the button.
            when (musicState) {
                0 -> {
                    fab5.setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    AppLogger.log(
                        "CurlActivitySetOnClickListener",
                        "MusicStopped"
                    )
                    // With no player yet, only the icon and the saved mute flag change, so the
                    // stored preference still records the user's choice.
                    if (mediaPlayer != null) {
                        mediaPlayer!!.pause()
                    }
                    musicState = 2
                    // Saves the mute choice under the shared key so it can be read on a later
                    // visit; context must already be set, or the !! throws and the catch below
                    // swallows it.
                    ImageStorage.putBoolean(
                        context!!,
                        PrefKeys.musicMutedKey(),
                        true
                    )
                }

                2 -> {
                    fab5.setImageResource(R.drawable.ic_music_note_black_24dp)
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
            // The tint and colour filter are set again after each image swap so the icon keeps the
            // theme colours from MainActivity.
            fab5.setBackgroundTintList(
                ColorStateList.valueOf(
                    ColorHelper.parseColor(
                        this,
                        "#" + MainActivity.iconBackgroundColor
                    )
                )
            )
            fab5.setColorFilter(ColorHelper.parseColor(this, "#" + MainActivity.iconColor))
        } catch (e: Exception) {
        }
    }

}
