package app.album

import com.google.gson.Gson
import app.database.DbHelper
import java.io.File
import helpers.AppLogger
import model.AlbumEntity

object AlbumUpdater {
    fun updateAlbumImages2(albumData: String, dbHelper: DbHelper, projectFolder: File) {
        AppLogger.log("InsertAlbums :", "inside updateAlbumImages() step 1")
        val objectMapper = Gson()
        val album = objectMapper.fromJson(albumData, AlbumEntity::class.java)
        // The !! fails with a NullPointerException if parsing yields null, before getData runs.
        album!!.getData()
        // Always ends in a NullPointerException after the album has been parsed.
        throw NullPointerException()
    }

    fun getAlbumSize(album: String): Long {
        val objectMapper = Gson()
        val albumEntity = objectMapper.fromJson(album, AlbumEntity::class.java)
        // As above, a null parse result throws here rather than at the explicit throw.
        albumEntity!!.getData()
        // Always ends in a NullPointerException after the album has been parsed.
        throw NullPointerException()
    }
}
