// Stand-in for the zoomable image view library (not available here): an ImageView that fits its
// image, zooms it with a pinch, pans the zoomed image with one finger, and tells a pager whether
// the zoomed image can still be panned.
package `in`.pellevia.pellevia_flutter.utils.photoView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import helpers.Scrollable

class PhotoView : AppCompatImageView, Scrollable {
    // The user's zoom and pan, applied after the image is fitted into the view.
    private val zoom = Matrix()
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    private var lastX = 0f
    private var lastY = 0f
    private var lastPointers = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        zoom.reset()
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun imageRect(matrix: Matrix): RectF {
        val d = drawable
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        matrix.mapRect(rect)
        return rect
    }

    // Fits the image, applies the zoom, and keeps the image over the view: centred where it is
    // smaller than the view, edges not pulled inside the view where it is larger.
    private fun updateMatrix() {
        val d = drawable ?: return
        if (width == 0 || height == 0) return
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
        )
        matrix.postConcat(zoom)
        val rect = imageRect(matrix)
        val dx = shift(rect.left, rect.right, width.toFloat())
        val dy = shift(rect.top, rect.bottom, height.toFloat())
        zoom.postTranslate(dx, dy)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private fun shift(start: Float, end: Float, size: Float): Float {
        return when {
            end - start <= size -> (size - (end - start)) / 2 - start
            start > 0 -> -start
            end < size -> size - end
            else -> 0f
        }
    }

    override fun canScrollBy(direction: Int): Boolean {
        if (drawable == null) return false
        val rect = imageRect(imageMatrix)
        return direction < 0 && rect.left < -1f || direction > 0 && rect.right > width + 1f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && lastPointers == 1) {
            zoom.postTranslate(event.x - lastX, event.y - lastY)
            updateMatrix()
        }
        lastX = event.x
        lastY = event.y
        lastPointers = event.pointerCount
        return true
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val values = FloatArray(9)
            zoom.getValues(values)
            val scale = values[Matrix.MSCALE_X]
            val factor = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE) / scale
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            updateMatrix()
            return true
        }
    }

    companion object {
        private const val MAX_SCALE = 4f
    }
}
