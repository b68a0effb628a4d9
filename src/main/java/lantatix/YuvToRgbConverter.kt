/*
 * Converts camera YUV frames into RGBA bitmaps with RenderScript's YUV-to-RGB intrinsic. convert
 * is synchronized because it reuses shared state: the previous frame buffer, passed back into
 * YuvFrame, plus the input and output allocations and a byte array that are rebuilt only when
 * canReuse sees a change in size, YUV format or buffer capacity.
 */
package lantatix

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

class YuvToRgbConverter(context: Context)
{
    private val renderScript = RenderScript.create(context)
    private val yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
    private var lastBuffer:ByteBuffer?=null
    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null
    private var yuvBytes: ByteArray = ByteArray(0)
    @Synchronized
    fun convert(image:Image, output:Bitmap)
    {

        val yuvFrame = YuvFrame(image, lastBuffer)

        lastBuffer = yuvFrame.buffer
        // For example, a 640 by 480 frame after a 1280 by 720 one fails the width check and gets
        // new allocations sized 640 by 480.
        if (!canReuse(image, yuvFrame))
        {
            val typeBuilder = Type.Builder(renderScript, Element.U8(renderScript))
                    .setX(image.width)
                    .setY(image.height)
                    .setYuvFormat(yuvFrame.format)
            inputAllocation = Allocation.createTyped(renderScript, typeBuilder.create(), Allocation.USAGE_SCRIPT)
            yuvBytes = ByteArray(yuvFrame.buffer.capacity())

            val bufferBuilder = Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(image.width).setY(image.height)
            outputAllocation = Allocation.createTyped(renderScript, bufferBuilder.create(), Allocation.USAGE_SCRIPT)
        }
        // Reads exactly yuvBytes.size bytes, which equals the buffer's capacity, so the buffer
        // must be at position zero with its limit at capacity.
        yuvFrame.buffer.get(yuvBytes)
        inputAllocation!!.copyFrom(yuvBytes)
        inputAllocation!!.copyFrom(yuvBytes)
        yuvToRgbIntrinsic.setInput(inputAllocation)
        // Fills outputAllocation with RGBA pixels at the image's size, so copyTo needs an
        // ARGB_8888 bitmap with the same width and height.
        yuvToRgbIntrinsic.forEach(outputAllocation)
        outputAllocation!!.copyTo(output)


    }
    // true when the existing allocations and byte array fit this frame
    private fun canReuse(image: Image, yuvFrame: YuvFrame): Boolean {
        return (inputAllocation != null && inputAllocation!!.type.x == image.width
                && inputAllocation!!.type.y == image.height
                && inputAllocation!!.type.yuv == yuvFrame.format && yuvBytes.size==yuvFrame.buffer.capacity())
    }
}
