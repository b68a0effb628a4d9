package `in`.pellevia.pellevia_flutter.view.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import api.ApiResponseListener
import cache.BitmapCache
import callback.ActivityCallback
import app.database.DbHelper
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.lang.ref.SoftReference
import app.attrs.ViewIds
import listener.ImageLoadListener
import model.Image
import utils.AppLogger
import utils.ImageStorage
import utils.Network
import utils.Share

class CurlActivity : AppCompatActivity(), ActivityCallback, ImageLoadListener, ApiResponseListener {
    private var downloadMode = 0
    lateinit var curlView: CurlView
    private var eventId: String? = null
    private var albumCode: String? = null
    private var eventType = 0
    private var albumPaperCount = 0
    private var context: Context? = null
    private var imageItems =  ArrayList<Image>()
    private var imageCache: BitmapCache? = null
    private var isLoading = false
    private var albumRepository: DbHelper? = null
    private var mediaPlayer: MediaPlayer? = null
    private var fabMenuVisible = false
    private var guideViewState = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var albumType: Int? = null
    private var enabledFlag = true
    private var initialPage = 1
    private var bitmapCache = LinkedHashMap<String?, Bitmap>()
    private var softBitmapCache = LinkedHashMap<String?, SoftReference<Bitmap>>()
    private var displayMode: Int? = 1
    private var displayIndex: Int? = null

    // Side "a" takes the left placeholder, any other side the right one.
    private fun loadPlaceholder(side: String?, key: String?) {
        val left = side == "a"
        // Nothing is decoded or cached until imageCache is set.
        val cache = imageCache ?: return
        val res = resources
        // Mode 1 uses the landscape placeholders and mode 2 the portrait ones; any other value, 0
        // included, falls back to square. The bitmap is stored in imageCache under key, so a later
        // put with the same key can replace it.
        val bitmap = when (downloadMode) {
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
    private fun startContent() {
        AppLogger.log("CurlActivity: ", "onStartContent() step 1")
        // Throws if the repository is unset, if the album code is null, or if the check returns
        // null. When every image is selected, the spinner is shown and loadOrFinish decides
        // whether there is anything to show.
        if (albumRepository?.isAllSelected(albumCode!!)!!) {
            AppLogger.log("CurlActivity: ", "onStartContent() step 2")
            findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
            if (Network.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 21")
            }
            loadOrFinish(10)
            AppLogger.log("CurlActivity: ", "onStartContent() step 3")
        } else {
            AppLogger.log("CurlActivity: ", "onStartContent() step 4")
            // Both branches run checkImages, so the album opens from what is already stored even
            // when offline. Offline, the activity also starts watching connectivity and tells the
            // user it is trying to connect.
            if (Network.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 5")
                checkImages()
                AppLogger.log("CurlActivity: ", "onStartContent() step 6")
            } else {
                AppLogger.log("CurlActivity: ", "onStartContent() step 7")
                checkImages()
                observeConnectivity()
                AppLogger.showMessage(this, getString(R.string.try_to_connect))
                AppLogger.log("CurlActivity: ", "onStartContent() step 8")
            }
            AppLogger.log("CurlActivity: ", "onStartContent() step 9")
        }
        AppLogger.log("CurlActivity: ", "onStartContent() step 10")
    }

    // Shows two pages without margins when wider than high, else one page with margins.
    private inner class ViewModeListener : CurlView.SizeChangeListener {
        override fun onSizeChanged(w: Int, h: Int) {
            // A square size, where w equals h, counts as portrait, so it gets one page with
            // margins of 0.1.
            if (w > h) {
                curlView.setViewMode(2)
                curlView.setMargins(0f, 0f, 0f, 0f)
            } else {
                curlView.setViewMode(1)
                curlView.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    private fun toggleFabMenu() {
        // The menu opens when hidden and closes when visible, so each call flips fabMenuVisible.
        // Opening in downloadMode 1 uses the landscape layout.
        if (!this.fabMenuVisible) {
            AppLogger.log("is album opened", "opened")
            this.fabMenuVisible = true
            if (this.downloadMode == 1) {
                showFabMenuLandscape()
            } else {
                animateIconsIn()
            }
            // The bottom guide is shown only while the stored flag is 1, and setting it to 2 keeps
            // it from showing again.
            if (ImageStorage.getInt(this, "guideView_completed_album_bottom") == 1) {
                createMenuForLayout().show()
                ImageStorage.putInt(
                    this,
                    "guideView_completed_album_bottom",
                    2
                )
            }
            // context must be set before the menu is toggled, or the !! throws.
            findViewById<FloatingActionButton>(ViewIds.fab_menu_anchor).setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.ic_close_menu_24dp
                )
            )
            return
        }
        AppLogger.log("is album opened", "closed")
        // The slider is hidden on close no matter which orientation branch animates the buttons.
        hideSlider(findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView))
        this.fabMenuVisible = false
        if (this.downloadMode == 1) {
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

    private fun applyCurlRatio(width: Int, height: Int) {
        val dm: DisplayMetrics = resources.displayMetrics
        // The ratio string is flipped by screen orientation. For example, width 3 and height 2
        // give "3:2" on a wider-than-high screen and "2:3" otherwise. This assumes the curl view's
        // layout params are ConstraintLayout params, or the cast throws.
        if (dm.widthPixels > dm.heightPixels) {
            val params: ConstraintLayout.LayoutParams =
                findViewById<CurlView>(ViewIds.curl).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$width:$height"
        } else {
            val params: ConstraintLayout.LayoutParams =
                findViewById<CurlView>(ViewIds.curl).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$height:$width"
        }
    }

    private fun loadOrFinish(i: Int) {
        // With no selections the activity is finished before the toast is built; the toast still
        // uses this activity as its context. The argument i is not read.
        if (albumRepository!!.hasSelections(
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

    @SuppressLint("InvalidWakeLockTag")
    private fun checkImages() {
        AppLogger.log("checkImages", albumRepository?.getAlbumSize(albumCode!!)!!.toString())
        // When work is still pending the slider is hidden; once nothing is pending it is shown.
        // The album size is read several times here and throws if the repository returns null.
        if (!albumRepository?.isNothingPending(
                albumCode!!
            )!!
        ) {
            AppLogger.log(
                "CurlActivityLandscape: ",
                "inside isOriginalsDownloadInSingleAlbum if 1"
            )
            if (Network.isConnected(this)) {
                // Only requested while online and while the album still has pending work. The lock
                // is acquired without a timeout, and no release happens in this method.
                wakeLock = (getSystemService("power") as PowerManager).newWakeLock(
                    6,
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
        // The model list is built only if AppLogger.canLoadImages accepts the album size;
        // otherwise the download error dialog is shown. checkPendingUrls runs either way.
        if (AppLogger.canLoadImages(this, albumRepository?.getAlbumSize(albumCode!!)!!)) {
            getModelList2()
        } else {
            showDownloadErrorDialog()
        }
        checkPendingUrls()
        AppLogger.log("Step", "3ii")
        AppLogger.log("Step", "8")
    }

    private fun closeActivity() {
        finish()
    }

    private fun animateMenuClosePortrait() {
        findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
        findViewById<ImageView>(ViewIds.guide_handler).setVisibility(View.GONE)
        hideSlider(findViewById<RecyclerView>(ViewIds.imageview_slider_recyclerView))
        // The anchor turns by -180 degrees relative to its current angle. onAnimationEnd then
        // snaps it to exactly -180 in case the relative turn landed elsewhere.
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
                    // The buttons are removed with GONE only when isLoaded() is false. Otherwise
                    // they stay in layout at their reset translation.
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

    private fun animateMenuCloseLandscape() {
        findViewById<ImageView>(ViewIds.loading_horizontal).setVisibility(View.VISIBLE)
        findViewById<ImageView>(ViewIds.guide_handler).setVisibility(View.GONE)
        // The landscape close rotates by -180 like portrait, but its end listener snaps the anchor
        // to +180. It also leaves out the zoom and recording buttons and does not hide the slider.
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
        val pendingCursor = albumRepository!!.getPendingUrls(
            albumCode!!
        )
        // With no pending URLs the progress bar for the current orientation is hidden and the menu
        // is toggled at once. Otherwise the progress layout replaces the horizontal loader until
        // the delayed queueing runs.
        if (pendingCursor.isEmpty()) {
            if (downloadMode == 1) {
                setInvisibleProgressBarIfLandscape()
            } else {
                setInvisibleProgressBar()
            }
            toggleFabMenu()
            return
        }
        findViewById<ConstraintLayout>(ViewIds.progressBarLayout).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.loading_horizontal).visibility = View.INVISIBLE
        val context = this
        // The queue is filled one second later, on the main looper of this thread. The cursor
        // captured here is the one read before the delay, so rows added in that second are not in
        // it.
        Handler().postDelayed({
            queueCursorImages(
                context,
                pendingCursor
            )
        }, 1000)
    }

    companion object {
        /**
         * Shared by every CurlActivity instance for the life of the process, since it lives in the
         * companion object.
         */
        private var boolFlags = HashMap<String?, Boolean>()

        private fun onHelpClick(
            activity: CurlActivity,
            view: View?
        ) {
            AppLogger.log("ShowHelpInCur", activity.downloadMode.toString())
            if (activity.downloadMode == 1) {
                activity.buildMenu(1).show()
            } else {
                activity.buildMenu(2).show()
            }
        }

        private fun onShareClick(
            activity: CurlActivity,
            view: View?
        ) {
            // Event types 6 and 2 share the app itself. Any other type needs eventId and a
            // non-null event name, or the !! throws.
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

        private fun onAudioPreparedAgain(
            activity: CurlActivity,
            mediaPlayer: MediaPlayer?
        ) {
            // Playback starts only when the activity is not loading and its own player is set. The
            // mediaPlayer argument passed in is ignored.
            if (!activity.isLoading && activity.mediaPlayer != null) {
                activity.mediaPlayer!!.start()
            }
        }

        private fun onAudioPrepared(
            activity: CurlActivity,
            mediaPlayer: MediaPlayer?
        ) {
            // This check is the same as in onAudioPreparedAgain: start the activity's player only
            // when not loading and the player is set.
            if (!activity.isLoading && activity.mediaPlayer != null) {
                activity.mediaPlayer!!.start()
            }
        }

        private fun onAudioReleased(
            player: MediaPlayer?
        ) {

        }
    }
}
