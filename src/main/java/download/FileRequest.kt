package download

import android.os.Handler
import android.os.Looper
import config.ApiConfig
import helpers.AppLogger
import helpers.FileStorage
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Asks the app's server for a file of the album (the params file_id and type, on albums/file),
 * writes what comes into the app's storage under the name the server gives, and hands the
 * finished download to the activity as reply 2.
 */
class FileRequest(private val activity: CurlActivity, private val params: HashMap<String, String>) {
    fun send() {
        // execute() blocks, so the call runs on its own thread.
        thread {
            try {
                val form = FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value) } }.build()
                val request = Request.Builder().url(ApiConfig.baseUrl() + "albums/file").post(form).build()
                OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // The server's filename from Content-Disposition, else the file_id param; with
                    // neither, !! throws.
                    val name = response.header("Content-Disposition")?.substringAfter("filename=")?.trim('"')
                        ?: params["file_id"]!!
                    val stream = FileStorage.getFile(activity, name).outputStream()
                    response.body!!.byteStream().copyTo(stream)
                    // The stream is still open here; closing it is left to the activity.
                    Handler(Looper.getMainLooper()).post { activity.onSuccess(2, DownloadResult(stream)) }
                }
            } catch (e: IOException) {
                // Failures are only logged, and the activity gets no reply.
                AppLogger.log("FileRequest", "file request $params failed: ${e.message}")
            }
        }
    }
}
