/*
 * Builds the image_ids request body for a given source and queues image downloads. Source 2 reads
 * undownloaded files through queryImageCursor and keeps the rows whose mode is 0. Source 1 opens
 * and closes the event cursor and returns an empty image_ids array. Source 3 gets a cursor but
 * adds nothing, and any other source throws. loadImages hands each non-null url to the shared
 * ImageQueue.
 */
package app.download

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.database.DbHelper
import listeners.ImageLoadListener
import helpers.AppLogger

@SuppressLint("Range")
object TempImageLoader {
    fun loadImageIds(source: Int, code: String, dbHelper: DbHelper, context: Context): JsonObject {
        // Source 1 reads the event and has no image cursor; any source other than 1, 2 or 3
        // throws here.
        val cursor = if (source == 1) null else queryImageCursor(source, code, dbHelper)
        val imageIdsArray = JsonArray()
        val envelopeObject = JsonObject()
        AppLogger.log("DownloadTempImages", cursor?.count.toString())
        if (source == 1) {
            AppLogger.log("DownloadTempImages", "FromEventDetailsActivity")
            val eventCursor = dbHelper.queryEvent(code)
            if (eventCursor.count > 0) {
                eventCursor.moveToFirst()
            }
            eventCursor.close()
            envelopeObject.add("image_ids", imageIdsArray)
        }
        if (source == 2) {
            AppLogger.log("FromCurlActivity", "FromCurlActivity")
            // The cursor is non-null here because queryImageCursor returned one for source 2. With
            // no rows, or a failed moveToFirst, the result has no image_ids key.
            if (cursor!!.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Only rows whose mode column is 0 are listed; for example, three rows
                        // with modes 0, 1 and 0 give two entries, each with type 2.
                        if (cursor.getInt(cursor.getColumnIndex("mode")) == 0) {
                            val job = JsonObject()
                            job.addProperty("id", cursor.getInt(cursor.getColumnIndex("code")))
                            job.addProperty("type", 2)
                            imageIdsArray.add(job)
                        }
                    } while (cursor.moveToNext())
                    AppLogger.log("imageIdsArray", imageIdsArray.toString())
                    envelopeObject.add("image_ids", imageIdsArray)
                }
            }
        }
        // The cursor is closed for sources 2 and 3; source 1 never opened one here, so the ?.
        // skips it.
        cursor?.close()
        return envelopeObject
    }

    /**
     * Queues the download of each url; each image is stored, marked downloaded and handed to the
     * listener as it comes.
     */
    fun loadImages(context: Context, urls: List<String?>, listener: ImageLoadListener, callback: ImageLoadCallback?) {
        for (url in urls.filterNotNull()) {
            // A null callback is replaced by a new ImageLoadCallback for each url, and if
            // ImageQueue.getInstance() returns null the request is dropped.
            ImageQueue.getInstance()?.addRequest(ImageRequest(url, 2, 2, listener, callback ?: ImageLoadCallback(context)))
        }
    }

    fun queryImageCursor(source: Int, code: String, dbHelper: DbHelper): Cursor {
        var tempCursor: Cursor? = null
        if (source == 2 || source == 3) {
            tempCursor = dbHelper.queryUndownloadedFiles(code)
        }
        // Only sources 2 and 3 have a cursor; any other source fails here.
        return tempCursor!!
    }
}
