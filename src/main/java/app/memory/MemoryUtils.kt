/*
 * Reports the JVM heap in MiB and decodes bitmaps from files, either sampled down or bounds-only
 * to estimate their pixel memory. The heap figures come from Runtime's max, total and free
 * counters, and the estimate assumes 4 bytes per pixel.
 */
package app.memory

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import helpers.AppLogger

object MemoryUtils {
    private val MB = 1024 * 1024

    val bytesPerMb: Float get() {
        return MB.toFloat()
    }

    fun getMaxHeapMb(): Float {
        return Runtime.getRuntime().maxMemory() / MB.toFloat()
    }

    fun getFreeHeapMb(): Float {
        val runtime = Runtime.getRuntime()
        val totalMb    = runtime.totalMemory() / MB.toFloat()
        val maxMb      = getMaxHeapMb()

        // This is the heap the runtime may still grow into, max minus what is already reserved,
        // and it ignores free space inside the reservation; for example, max 256 and total 100
        // give 156.
        return maxMb - totalMb
    }

    val availableMemory: Long get() {
        val runtime = Runtime.getRuntime()
        val maxBytes   = runtime.maxMemory()
        val totalBytes = runtime.totalMemory()
        val freeBytes  = runtime.freeMemory()
        val usedBytes  = totalBytes - freeBytes
        // Used is reserved minus free, so this counts both unreserved heap and the free space
        // inside the reservation.
        val availableBytes = maxBytes - usedBytes

        // one single log line
        AppLogger.log(
                "MemUtils(): ",
                "calculateHeapMemory() " +
                        "MAX: ${maxBytes / MB.toFloat()}" +
                        " :: TOTAL: ${runtime.totalMemory() / MB.toFloat()}" +
                        " :: USED: ${usedBytes / MB.toFloat()}" +
                        " :: AVAILABLE: ${availableBytes / MB.toFloat()}" +
                        " :: FREE: ${runtime.freeMemory() / MB.toFloat()}"
        )

        return availableBytes
    }

    fun decodeScaledBitmap(inSampleSize: Int, imgPath: File): Bitmap? {
        return BitmapFactory.Options().run {
            inJustDecodeBounds = false
            this.inSampleSize = inSampleSize

            BitmapFactory.decodeFile(imgPath.absolutePath, this)
        }
    }

    fun estimateBitmapMemory(imgPath: File): Float {
        return BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgPath.absolutePath, this)
            // The bounds-only decode allocates no pixels, only the sizes; a 2000×1500 image gives
            // 2000*1500*4/1048576, about 11.4 MiB.
            outHeight * outWidth * 4f / MB
        }
    }
}
