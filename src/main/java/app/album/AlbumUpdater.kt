package app.album

import com.google.gson.Gson
import app.database.DbHelper
import java.io.File
import helpers.AppLogger
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import model.AlbumEntity

object AlbumUpdater {
    fun updateAlbumImages(albumData: String, dbHelper: DbHelper, projectFolder: File) {
        AppLogger.log("InsertAlbums :", "inside updateAlbumImages() step 1")
        val objectMapper = Gson()
        val album = objectMapper.fromJson(albumData, AlbumEntity::class.java)
        // The !! fails with a NullPointerException if parsing yields null, before getData runs.
        val data = album!!.getData()!!
        // The album's pages and files go to the database; files already in projectFolder count
        // as downloaded, and the others are the viewer's pending urls, each with its page's type.
        dbHelper.updateAlbumImages(data.get("code").asInt, data, 0)
        for (page in data.getAsJsonArray("orders")) {
            for (connector in page.asJsonObject.getAsJsonArray("jvt_file_connectors")) {
                val file = connector.asJsonObject.getAsJsonObject("jvt_file")
                val name = file.get("name").asString
                val fileName = name + file.get("extension").asString
                val stored = File(projectFolder, fileName).exists()
                if (stored) dbHelper.updateDownloaded(1, name)
                dbHelper.setUrlState(if (stored) 1 else 0, fileName)
                CurlActivity.imageTypeMap[fileName] = page.asJsonObject.get("image_type").asInt
            }
        }
    }

    fun getAlbumSize(album: String): Long {
        val objectMapper = Gson()
        val albumEntity = objectMapper.fromJson(album, AlbumEntity::class.java)
        // As above, a null parse result throws here.
        val data = albumEntity!!.getData()!!
        // The size of every file of the album's pages, in whole MiB.
        var size = 0L
        for (page in data.getAsJsonArray("orders")) {
            for (connector in page.asJsonObject.getAsJsonArray("jvt_file_connectors")) {
                size += connector.asJsonObject.getAsJsonObject("jvt_file").get("size").asLong
            }
        }
        return size / (1024 * 1024)
    }
}
