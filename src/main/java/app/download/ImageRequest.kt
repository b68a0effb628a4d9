package app.download

import helpers.AppLogger
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import listeners.ImageLoadListener
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * One image to download: a url, or a file name under the album's public path; tried up to
 * attempts times. The callback stores what came and tells the listener.
 */
class ImageRequest(
    val name: String,
    private val attempts: Int,
    val imageType: Int,
    val listener: ImageLoadListener,
    private val callback: ImageLoadCallback,
) : Runnable {
    /**
     * With publicPath "p/" the name "x.jpg" gives "p/x.jpg"; trimEnd avoids a double slash.
     */
    val url: String
        get() = if (name.startsWith("http://") || name.startsWith("https://")) name
        else MainActivity.publicPath.trimEnd('/') + "/" + name

    /** The name the image is stored under: the last part of its url. */
    val fileName: String
        get() = name.substringAfterLast('/')

    override fun run() {
        // With attempts of zero or less, no request is made.
        repeat(attempts) { attempt ->
            try {
                // A non-success status throws an IOException and so counts as a failed attempt.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    callback.onDownloaded(this, response.body!!.bytes())
                }
                // The first success ends the run, and the attempts left are skipped.
                return
            } catch (e: IOException) {
                // Only IOException is retried; any other exception ends the request.
                AppLogger.log("ImageRequest", "download of $url failed (${attempt + 1}/$attempts): ${e.message}")
            }
        }
    }

    private companion object {
        /**
         * One client for all requests, so they share its connection pool.
         */
        val client = OkHttpClient()
    }
}
