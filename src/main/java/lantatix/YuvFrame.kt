package lantatix

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/**
 * The YUV_420_888 planes of a camera frame packed as NV21 (the Y plane, then V and U interleaved),
 * in reuse when it has the right size, else in a new buffer. format is the packed layout.
 */
class YuvFrame(image: Image, reuse: ByteBuffer?) {
    val format: Int = ImageFormat.NV21
    val buffer: ByteBuffer

    init {
        val width = image.width
        val height = image.height
        // Y takes width*height bytes and V and U a quarter each, so 640x480 gives 460800.
        val size = width * height * 3 / 2
        buffer = if (reuse != null && reuse.capacity() == size) reuse else ByteBuffer.allocateDirect(size)
        buffer.clear()
        val planes = image.planes
        copyPlane(planes[0], width, height, buffer, 1)
        // NV21 holds each chroma row as V, U pairs.
        val chroma = ByteArray(width * height / 2)
        val v = ByteBuffer.wrap(chroma)
        copyPlane(planes[2], width / 2, height / 2, v, 2)
        // U starts at offset 1, so each U byte lands right after its V byte.
        val u = ByteBuffer.wrap(chroma, 1, chroma.size - 1)
        copyPlane(planes[1], width / 2, height / 2, u, 2)
        buffer.put(chroma)
        buffer.rewind()
    }

    private fun copyPlane(plane: Image.Plane, width: Int, height: Int, out: ByteBuffer, outStep: Int) {
        val source = plane.buffer
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Reads through the plane's row and pixel strides, so padded rows are skipped.
                val value = source.get(row * plane.rowStride + col * plane.pixelStride)
                out.put(out.position(), value)
                // Clamped at the limit, so the last step can't move past the end.
                out.position(minOf(out.position() + outStep, out.limit()))
            }
        }
    }
}
