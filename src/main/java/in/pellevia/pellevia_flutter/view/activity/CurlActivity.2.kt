package `in`.pellevia.pellevia_flutter.view.activity

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.ImageSliderAdapter
import api.ApiResponseListener
import callback.ActivityCallback
import color.ColorHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.lang.ref.SoftReference
import listener.ImageLoadListener
import logger.AppLogger
import showcase.BubbleTour
import showcase.CurlPages
import showcase.TourBubble.TourSide

// Builds the bubble-tour items and the menus for the different layouts,
// animates the menu icons into view, sets up the image slider and the
// gradient background, and holds the view-mode listener.
// Members used here but declared elsewhere in this class:
//   fun buildBackDialog(): BubbleTour
//   private fun buildMusicTutorial(): BubbleTour
//   private fun buildMoveLeftTutorial(side: TourSide): BubbleTour
//   private fun buildMoveRightTutorial(side: TourSide): BubbleTour
//   private fun buildZoomTutorial(side: TourSide): BubbleTour
//   private fun buildZoomTutorialPlain(): BubbleTour
//   ShareTourListener, LeftSliderTourListener, SliderTourListener
class CurlActivity : AppCompatActivity(), ActivityCallback, ImageLoadListener, ApiResponseListener {

  /**
   * Nullable, so a null value takes the non-1 branch wherever it is compared with 1.
   */
  private var displayMode: Int? = 1
  private var downloadMode: Int = 0
  private var fabMenuVisible = false
  private var isLoading = false
  var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()
  private var bitmapsMap: LinkedHashMap<String, Bitmap> = LinkedHashMap()
  /**
   * Entries here can be cleared by the garbage collector under memory pressure, so get() may
   * return null even while the key is still present. bitmapsMap holds strong references instead.
   */
  private var bitmapsSoftMap: LinkedHashMap<String, SoftReference<Bitmap>> = LinkedHashMap()
  private var albumType: Int? = null
  private var displayIndex: Int? = null

  private var albumPaperCount = 0

  companion object {
    /**
     * Kept in the companion object, so the map is shared by every CurlActivity instance and
     * outlives any single one.
     */
    private var _imageNames = HashMap<String, Int>()
  }

  lateinit var curlView: CurlView
  var enabledFlag = true

  var notificationLaunch :Boolean ?= null

  // Two pages side by side when wider than high, otherwise one page with margins.
  private inner class ViewModeListener : CurlView.SizeChangeListener {
    override fun onSizeChanged(width: Int, height: Int) {
      // A square size (width equal to height) falls into the single-page branch. Landscape uses no
      // margins so two pages fill the view. Portrait leaves 0.1f on every side.
      if (width > height) {
        curlView.setViewMode(2)
        curlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f)
      } else {
        curlView.setViewMode(1)
        curlView.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
      }
    }
  }

  private fun createShareItem(): BubbleTour {

    // Colours are built by prefixing '#' to the MainActivity values, so those values must be bare
    // hex strings that ColorHelper can resolve.
    return BubbleTour(this)
      .setTitle(getString(R.string.share_event_title))
      .setDescription(getString(R.string.share_event_description))
      .setColor(ColorHelper.resolveColor(this, "#"+MainActivity.iconBackgroundColor))
      .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_share_black_24dp)!!)
      .setErrorIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
      .setTextColor(ColorHelper.resolveColor(this, "#"+MainActivity.iconColor))
      .attachTo(findViewById(R.id.fab7))
      .setListener(ShareTourListener())
  }

  private fun createMenuForLayout(): CurlPages {
    AppLogger.log("Success", "Ok1")
    // downloadMode 1 gets the short menu with a plain zoom item and the unanchored slider. Every
    // other mode gets the LEFT-anchored menu with both move tutorials.
    return if (downloadMode == 1)
      CurlPages()
        .withPages(
          listOf(
            buildBackDialog(), createImageSliderItem(),
            buildZoomTutorialPlain(),
            buildMusicTutorial(),
            createShareItem()
          )
        )
    else
      CurlPages()
        .withPages(
          listOf(
            createLeftSliderItem(TourSide.LEFT),
            buildZoomTutorial(TourSide.LEFT),
            buildMoveLeftTutorial(TourSide.LEFT),
            buildMoveRightTutorial(TourSide.LEFT),
            buildBackDialog(),
            buildMusicTutorial(),
            createShareItem()
          )
        )
  }

  private fun createMenuInOrientationChanges() {
    // The two text images are hidden before the button layouts are shown, so only the icon rows
    // appear.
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
      // rotationBy is relative to the current rotation. If the button was not at 0 when the
      // animation started, for example at 90, it would end at 270. Snapping to 180 keeps the open
      // state consistent.
      override fun onAnimationEnd(animator: Animator) {
        val fab1 = findViewById<FloatingActionButton>(R.id.fab)
        if (fab1.rotation != 180f)
          fab1.rotation = 180f
      }
      override fun onAnimationCancel(animator: Animator) {  }
      override fun onAnimationRepeat(animator: Animator) {  }
    })
    // downloadMode 2 uses the portrait offsets, and every other value uses the square ones.
    // Slider, zoom, right and left icons move vertically, while music, share, info and back move
    // horizontally.
    findViewById<LinearLayout>(R.id.slider_button_layout).animate().translationY(if(downloadMode == 2)resources.getDimension(R.dimen.portrait_image_icon_y_axis) else resources.getDimension(R.dimen.square_image_icon_y_axis))
    findViewById<LinearLayout>(R.id.zoom_in_button_layout).animate().translationY(if(downloadMode == 2)resources.getDimension(R.dimen.portrait_zoom_icon_y_axis) else resources.getDimension(R.dimen.square_zoom_icon_y_axis))
    findViewById<LinearLayout>(R.id.right_button_layout).animate().translationY(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_right_icon_y_axis) else resources.getDimension(R.dimen.square_right_icon_y_axis))
    findViewById<LinearLayout>(R.id.left_button_layout).animate().translationY(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_left_icon_y_axis) else resources.getDimension(R.dimen.square_left_icon_y_axis))
    findViewById<LinearLayout>(R.id.play_music_button_layout).animate().translationX(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_music_icon_x_axis) else resources.getDimension(R.dimen.square_music_icon_x_axis))
    findViewById<LinearLayout>(R.id.share_button_layout).animate().translationX(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_share_icon_x_axis) else resources.getDimension(R.dimen.square_share_icon_x_axis))
    findViewById<LinearLayout>(R.id.info_button_layout).animate().translationX(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_help_icon_x_axis) else resources.getDimension(R.dimen.square_help_icon_x_axis))
    findViewById<LinearLayout>(R.id.back_button_layout).animate().translationX(if(downloadMode == 2) resources.getDimension(R.dimen.portrait_back_arrow_icon_x_axis) else resources.getDimension(R.dimen.square_back_arrow_icon_x_axis))
  }

  /**
   * Only the two move tutorials, both anchored to the RIGHT side.
   */
  private fun createRightMenu(): CurlPages {
    return CurlPages()
      .withPages(
        listOf(
          buildMoveLeftTutorial(TourSide.RIGHT),
          buildMoveRightTutorial(TourSide.RIGHT)
        )
      )
  }

  private fun showFabMenuLandscape() {
    AppLogger.log("showFABMenuIfLandscape", "showFAb")
    findViewById<ImageView>(R.id.music_cast_button_text).visibility = View.GONE
    findViewById<ImageView>(R.id.zoom_in_button_text).visibility = View.GONE
    // Set before the animations start, so the menu counts as shown even while the icons are still
    // moving.
    fabMenuVisible = true
    findViewById<LinearLayout>(R.id.slider_button_layout).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.zoom_in_button_layout).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.play_music_button_layout).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.info_button_layout).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.share_button_layout).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.back_button_layout).visibility = View.VISIBLE
    findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(180f).setListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animator: Animator) {  }
      // Same snap as the portrait menu: a relative 180-degree turn from a non-zero start is forced
      // back to exactly 180.
      override fun onAnimationEnd(animator: Animator) {
        val fab1 = findViewById<FloatingActionButton>(R.id.fab)
        if (fab1.rotation != 180f)
          fab1.rotation = 180f
      }
      override fun onAnimationCancel(animator: Animator) {  }
      override fun onAnimationRepeat(animator: Animator) {  }
    })
    // The offsets grow from back to info, so the icons fan out in a row along X in this order. The
    // left and right layouts are not made visible here, unlike in the portrait menu.
    findViewById<LinearLayout>(R.id.back_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_60))
    findViewById<LinearLayout>(R.id.slider_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_120))
    findViewById<LinearLayout>(R.id.zoom_in_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_170))
    findViewById<LinearLayout>(R.id.play_music_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_220))
    findViewById<LinearLayout>(R.id.share_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_270))
    findViewById<LinearLayout>(R.id.info_button_layout).animate().translationX(resources.getDimension(R.dimen.standard_320))
  }

  /**
   * With displayMode 1 the move tutorials anchor to the RIGHT side and the slider item uses
   * createImageSliderItem, which sets no anchor side. Any other value, null included at the call
   * site's choosing, gets the LEFT-anchored set. The list order is the order handed to withPages.
   */
  private fun buildMenu(displayMode: Int): CurlPages {
    AppLogger.log("Success", "Ok1")
    return if(displayMode ==1) {
     CurlPages()
        .withPages(
          listOf(
            buildMoveLeftTutorial(TourSide.RIGHT),
            buildMoveRightTutorial(TourSide.RIGHT),
            buildBackDialog(),
            createImageSliderItem(),
            buildZoomTutorialPlain(),
            buildMusicTutorial(),
            createShareItem()
          )
        )
    }else{
        CurlPages()
        .withPages(
          listOf(
           createLeftSliderItem(TourSide.LEFT),
           buildZoomTutorial(TourSide.LEFT),
            buildMoveLeftTutorial(TourSide.LEFT),
            buildMoveRightTutorial(TourSide.LEFT),
            buildBackDialog(),
            buildMusicTutorial(),
            createShareItem()
          )
        )
    }
  }

  /**
   * Same content as createImageSliderItem, but anchored to the given side and with
   * LeftSliderTourListener. Both attach to fab1. The !! throws if a drawable resource cannot be
   * loaded.
   */
  private fun createLeftSliderItem(side: TourSide): BubbleTour {
    return BubbleTour(this)
      .setTitle(getString(R.string.show_image_view_slider_title))
      .setDescription(getString(R.string.show_image_view_slider_description))
      .setAnchorSide(side)
      .setColor(
        ColorHelper.resolveColor(
          this,
          "#${MainActivity.iconBackgroundColor}"
        )
      )
      .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
      .setErrorIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
      .setTextColor(
        ColorHelper.resolveColor(
          this,
          "#${MainActivity.iconColor}"
        )
      )
      .attachTo(findViewById(R.id.fab1))
      .setListener(LeftSliderTourListener())
  }

  private fun createImageSliderItem(): BubbleTour {
    return BubbleTour(this)
      .setTitle(getString(R.string.show_image_view_slider_title))
      .setDescription(getString(R.string.show_image_view_slider_description))
      .setColor(
        ColorHelper.resolveColor(
          this,
          "#${MainActivity.iconBackgroundColor}"
        )
      )
      .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
      .setErrorIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
      .setTextColor(
        ColorHelper.resolveColor(
          this,
          "#${MainActivity.iconColor}"
        )
      )
      .attachTo(findViewById(R.id.fab1))
      .setListener(SliderTourListener())
  }


  private fun showRecyclerView2() {
    AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute() showRecyclerView()")

    //Initialize Adapter
    val adapter = ImageSliderAdapter(this, albumImagesMap)
    // The slider scrolls horizontally only for downloadMode 1, and vertically for every other
    // mode.
    if(downloadMode == 1)
      findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    else
      findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

    // The activity is passed as the listener, so image callbacks from the slider land in this
    // class's ImageLoadListener methods.
    adapter.setListener(this)
    //Set Adapter
    findViewById<RecyclerView>(R.id.recycler_view_image).adapter = adapter
  }

  private fun createBackgroundGradient() : GradientDrawable {
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioId = ${MainActivity.studioId}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: publicPath = ${MainActivity.publicPath}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: screenDisplay = ${MainActivity.screenDisplay}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: albumViewBackgroundColor = ${MainActivity.albumViewBackgroundColor}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconColor = ${MainActivity.iconColor}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconBackgroundColor = ${MainActivity.iconBackgroundColor}")
    AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioLogoBackgroundColor = ${MainActivity.studioLogoBackgroundColor}")

    // albumViewBackgroundColor must hold at least two comma-separated hex colours without a
    // leading '#'. Fewer than two entries throws IndexOutOfBoundsException below, and
    // Color.parseColor throws IllegalArgumentException on a malformed value. Entries beyond the
    // second are ignored.
    val semiArc: List<String> = MainActivity.albumViewBackgroundColor.split(",")

    // BOTTOM_TOP puts the first colour at the bottom edge and the second at the top. For
    // "FF0000,0000FF" the gradient runs from red at the bottom to blue at the top.
    return GradientDrawable().apply {
      colors = intArrayOf(
        Color.parseColor("#${semiArc[0]}"),
        Color.parseColor("#${semiArc[1]}")
      )
      gradientType = GradientDrawable.LINEAR_GRADIENT
      shape = GradientDrawable.RECTANGLE
      orientation = GradientDrawable.Orientation.BOTTOM_TOP
    }
  }


}
