// Stand-in for the page of the page-curl renderer (an OpenGL view that is not available here):
// one sheet of the album with a front and a back, each a bitmap texture or a plain colour, which
// CurlView draws on a Canvas.
package `in`.pellevia.pellevia_flutter.utils.curl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class CurlPage {
    private val textures = arrayOfNulls<Bitmap>(3)
    private val colors = intArrayOf(0, Color.WHITE, Color.WHITE)

    fun setTexture(texture: Bitmap, side: Int) {
        textures[side] = texture
    }

    fun setColor(color: Int, side: Int) {
        textures[side] = null
        colors[side] = color
    }

    // The back of a turned sheet is seen from behind, so its texture is drawn mirrored.
    internal fun draw(canvas: Canvas, side: Int, rect: RectF) {
        val texture = textures[side]
        if (texture == null) {
            canvas.drawRect(rect, Paint().apply { color = colors[side] })
            return
        }
        canvas.save()
        if (side == SIDE_BACK) canvas.scale(-1f, 1f, rect.centerX(), rect.centerY())
        canvas.drawBitmap(texture, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
    }

    companion object {
        const val SIDE_FRONT = 1
        const val SIDE_BACK = 2
    }
}
