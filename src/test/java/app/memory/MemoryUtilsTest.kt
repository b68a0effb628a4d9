/*
 * Checks MemoryUtils on a real PNG written to a temporary file: the estimate of its decoded size,
 * its scaled decode, and the heap figures measured against the runtime.
 */
package app.memory

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemoryUtilsTest {
    @Test
    fun estimatesAndDecodesAPageFileAndMeasuresTheHeap() {
        val file = File.createTempFile("page", ".png").apply {
            outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // 400 × 200 pixels at 4 bytes each is 320,000 bytes, divided by bytesPerMb.
        assertEquals(400 * 200 * 4f / MemoryUtils.bytesPerMb, MemoryUtils.estimateBitmapMemory(file), 0.0001f)
        val scaled = MemoryUtils.decodeScaledBitmap(4, file)!!
        // The factor 4 divides each side: 400 / 4 = 100 and 200 / 4 = 50.
        assertEquals(100 to 50, scaled.width to scaled.height)

        val runtime = Runtime.getRuntime()
        assertTrue(MemoryUtils.availableMemory in 1..runtime.maxMemory())
        assertTrue(MemoryUtils.getFreeHeapMb() <= MemoryUtils.getMaxHeapMb())
    }
}
