/*
 * Turns the album's undownloaded files, read through DbHelper, into a JSON object whose image_ids
 * array holds one entry per row, with id taken from the code column and type fixed at 2.
 */
package app.album

import android.annotation.SuppressLint
import android.database.Cursor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.database.DbHelper

object AlbumImageQuery {
    fun queryAlbumCursor(dbHelper: DbHelper, albumId: String): Cursor {
        return dbHelper.queryUndownloadedFiles(albumId)
    }

    @SuppressLint("Range")
    fun getAlbumImageIds(dbHelper: DbHelper, albumId: String): JsonObject {
        val cursor = queryAlbumCursor(dbHelper, albumId)
        val imageIds = JsonArray()
        val job = JsonObject()
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val imgObj = JsonObject()
                    imgObj.addProperty("id", cursor.getInt(cursor.getColumnIndex("code")))
                    imgObj.addProperty("type", 2)
                    imageIds.add(imgObj)
                } while (cursor.moveToNext())
                // The key is added only when the cursor has rows, so an album with nothing pending
                // returns an empty object with no image_ids key.
                job.add("image_ids", imageIds)
            }
        }
        cursor.close()
        return job
    }
}
