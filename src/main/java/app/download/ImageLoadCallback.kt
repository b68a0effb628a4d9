package app.download

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.database.DbHelper
import helpers.FileStorage
import java.io.File

/**
 * Where a downloaded image goes: written to the app's storage under its file name, marked
 * downloaded in the database and in the album viewer's url states, and handed to the request's listener on the main thread.
 */
class ImageLoadCallback(private val context: Context) {
    private val mainThread = Handler(Looper.getMainLooper())

    fun onDownloaded(request: ImageRequest, bytes: ByteArray) {
        FileStorage.saveFile(context, request.fileName, bytes)
        val database = DbHelper.getOrCreate(context)
        // The database keys a download by its file name without extension, e.g. "page-a" for
        // "page-a.jpg".
        database.updateDownloaded(1, File(request.fileName).nameWithoutExtension)
        database.setUrlState(1, request.fileName)
        // Bytes that don't decode are still saved and marked; only the listener is skipped.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        // The listener is always called on the main thread, never on the download thread.
        mainThread.post { request.listener.onImageDownloaded(request.name, bitmap, request.imageType) }
    }
}
