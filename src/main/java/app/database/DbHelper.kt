/*
 * Wraps one SQLite connection to the app's existing database for album, event and file records,
 * and also tracks per-URL download state in the shared map CurlActivity.imageDownloadStatusMap.
 * Server album JSON is written by updateAlbumImages into the albums row and jvt_files, then read
 * back by getAlbumOrders, which parses it and keeps only the connectors for the current screen;
 * getAlbumSize and getAlbumOrderCount build on that result. The query methods return open cursors
 * that the caller must close. The status methods read the map filled by setUrlState rather than
 * the database. getOrCreate keeps a single instance, so every caller shares the same connection.
 */
package app.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.JsonObject
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import org.json.JSONArray
import album.AlbumPageInfo
import album.AlbumPaperList
import album.FileConnector
import album.ImageInfo
import helpers.AppLogger

class DbHelper(private var context: Context?) {

    /**
     * A null context throws here, so a context must be passed even though the parameter type
     * allows null.
     */
    private val dbPath = context!!.getDatabasePath(DATABASE_NAME).path
    /**
     * OPEN_READWRITE opens the file read-write without the create flag, so the file must already
     * exist at the database path.
     */
    private var database: SQLiteDatabase = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READWRITE)
    /**
     * Both handles point to the one connection opened above, so reads and writes go through the
     * same object.
     */
    private var dbWritable: SQLiteDatabase = database
    private var dbReadable: SQLiteDatabase = dbWritable

    /**
     * State 1 records the URL as downloaded (true); any other value, including 0, records it as
     * pending. The map is static, so the entry is seen by every instance and by CurlActivity.
     */
    fun setUrlState(state: Int, url: String) {
        CurlActivity.imageDownloadStatusMap[url] = state == 1
    }

    /**
     * Rows are matched on the name column, so the url passed must equal the stored file name; if
     * no row matches, nothing changes.
     */
    fun updateDownloaded(downloaded: Int, url: String) {
        val values = ContentValues()
        values.put("downloaded", downloaded)
        dbWritable.update("jvt_files", values, "name=?", arrayOf(url))
    }

    /**
     * Writes an album's pages (the orders in data) to its row, and each file of its pages to
     * jvt_files with the state downloaded (any state but 1 has the file downloaded again).
     */
    fun updateAlbumImages(albumId: Int, data: JsonObject?, downloaded: Int) {
        // A null data or a missing orders key returns before any write is made.
        val orders = data?.getAsJsonArray("orders") ?: return
        val values = ContentValues()
        values.put("orders", orders.toString())
        // The whole orders array is stored as JSON text, which getAlbumOrders later parses back
        // through parseOrders.
        dbWritable.update("albums", values, "code=?", arrayOf(albumId.toString()))
        for (page in orders) {
            for (connector in page.asJsonObject.getAsJsonArray("jvt_file_connectors")) {
                val file = connector.asJsonObject.getAsJsonObject("jvt_file")
                val row = ContentValues()
                row.put("code", file.get("code").asInt)
                row.put("album_code", albumId.toString())
                row.put("name", file.get("name").asString)
                row.put("extension", file.get("extension").asString)
                row.put("mode", file.get("mode").asInt)
                row.put("size", file.get("size").asInt)
                row.put("downloaded", downloaded)
                // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and
                // the new one inserted, so running this again resets downloaded for every listed
                // file.
                dbWritable.insertWithOnConflict("jvt_files", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun deleteAlbumMusic(musicId: Int) {
        dbWritable.delete("album_musics", "music_id=?", arrayOf(musicId.toString()))
    }

    /**
     * Returns an open cursor over the albums rows whose code equals albumId; the caller must close
     * it.
     */
    fun queryAlbumInfo(albumId: String): Cursor {
        val query = dbWritable.query("albums", arrayOf("event_code", "size", "type"),
            "code=? ", arrayOf(albumId), null, null, null)
        return query
    }

    fun queryAlbumMusic(albumCode: String): Cursor {
        val query = dbWritable.query("albums", arrayOf("music"),
            "code=? ", arrayOf(albumCode), null, null, null)
        return query
    }

    @SuppressLint("Range")
    fun getAlbumSize(albumCode: String): Int {
        var size = 0
        // Only the first connector of each page adds to the total, and only pages that survive the
        // screen filter in getAlbumOrders are counted.
        getAlbumOrders(albumCode)?.forEach { page ->
            page.jvtFileConnectors?.firstOrNull()?.jvtFile?.size?.let { size += it }
        }
        // Bytes become MiB through two integer divisions: 5,242,880 gives 5, and any total under
        // 1,048,576 gives 0. With no sizes at all, the result is 1.
        return if (size != 0) {
            size /= 1024
            size /= 1024
            size
        } else 1
    }

    @SuppressLint("Range")
    fun getAlbumOrders(albumCode: String): AlbumPaperList {
        val query = "SELECT orders from albums where code = ?"
        var albumOrders: AlbumPaperList
        // use closes the cursor on every path, including when parsing throws. When there is no
        // row, the result is an empty list parsed from JSON_EMPTY_ARRAY.
        dbWritable.rawQuery(query, arrayOf(albumCode)).use { cursor ->
            if (cursor.count != 0) {
                cursor.moveToFirst()
                val albumOrdersString = cursor.getString(cursor.getColumnIndex("orders"))
                AppLogger.log(LOG_TAG, "inside isTemporaryUrlAvailable if $albumOrdersString")
                albumOrders = parseOrders(albumOrdersString)
                // Keeps the connectors whose screenDisplay equals MainActivity.screenDisplay; a
                // missing value counts as false.
                albumOrders.forEach { albumPaper->
                    albumPaper.jvtFileConnectors = albumPaper.jvtFileConnectors?.filter{ currentImageInfo ->
                        (currentImageInfo?.screenDisplay
                            ?: false) == MainActivity.screenDisplay
                    }
                }
                // Drop pages left without a connector for the current screen
                albumOrders.removeAll { it.jvtFileConnectors!!.isEmpty() }
            } else albumOrders = Gson().fromJson(JSON_EMPTY_ARRAY, AlbumPaperList::class.java)
        }

        return albumOrders
    }

    /**
     * The stored JSON is parsed and filtered again on every call, so the count always matches what
     * getAlbumOrders returns at that moment.
     */
    fun getAlbumOrderCount(albumCode: String): Int {
        return getAlbumOrders(albumCode).size
    }

    /**
     * Builds the pages with org.json, turning each connector's nested jvt_file into an ImageInfo.
     * Any missing key or wrong type throws JSONException, which reaches the caller of
     * getAlbumOrders.
     */
    private fun parseOrders(ordersJson: String) : AlbumPaperList {
        val albumOrders = AlbumPaperList()
        JSONArray(ordersJson).let { ordersArray ->
            for (i in 0 until ordersArray.length()) {
                val filesArray = ordersArray.getJSONObject(i).getJSONArray("jvt_file_connectors")
                val currentImageInfoList = mutableListOf<FileConnector>()
                for (j in 0 until filesArray.length()) {
                    val imageInfo = ImageInfo(
                        filesArray.getJSONObject(j).getJSONObject("jvt_file").getString("code"),
                        filesArray.getJSONObject(j).getJSONObject("jvt_file").getString("extension"),
                        filesArray.getJSONObject(j).getJSONObject("jvt_file").getInt("mode"),
                        filesArray.getJSONObject(j).getJSONObject("jvt_file").getString("name"),
                        filesArray.getJSONObject(j).getJSONObject("jvt_file").getInt("size")
                    )
                    currentImageInfoList.add(
                        FileConnector(
                            filesArray.getJSONObject(j).getString("code"),
                            imageInfo,
                            filesArray.getJSONObject(j).getString("name"),
                            filesArray.getJSONObject(j).getInt("screen_display")
                        )
                    )
                }
                albumOrders.add(
                    AlbumPageInfo(
                        ordersArray.getJSONObject(i).getString("code"),
                        ordersArray.getJSONObject(i).getInt("image_type"),
                        currentImageInfoList,
                        ordersArray.getJSONObject(i).getInt("last_updated_at"),
                        ordersArray.getJSONObject(i).getString("original_file_name"),
                        ordersArray.getJSONObject(i).getInt("priority")
                    )
                )
            }
        }
        return albumOrders
    }

    fun queryEventName(eventCode: String): Cursor {
        val query = dbWritable.query("events", arrayOf("name"),
            "code=?", arrayOf(eventCode), null, null, null)
        return query
    }

    @SuppressLint("Range")
    fun getEventName(eventCode: String): String {
        var eventName: String = ""
        // If several rows share the code, the loop keeps the last row's name; if there is no row,
        // the result stays the empty string.
        queryEventName(eventCode).use { eventNameCursor ->
            if (eventNameCursor.count > 0) {
                eventNameCursor.moveToFirst()
                do {
                    eventName = eventNameCursor.getString(eventNameCursor.getColumnIndex("name"))
                } while (eventNameCursor.moveToNext())
            }
        }
        return eventName
    }

    fun queryEventType(eventCode: String): Cursor {
        val query = dbWritable.query("events", arrayOf("type"), "code=?", arrayOf(eventCode), null, null, null)
        return query
    }

    fun queryCoverFiles(): Cursor {
        // The stored files that are not album pages (mode other than 0): covers and logos.
        val query = """SELECT code, name, extension, downloaded FROM jvt_files WHERE mode != 0"""
        // In SQL, NULL != 0 is not true, so rows whose mode is NULL are left out as well.
        val queryCursor = dbReadable.rawQuery(query, null)
        return queryCursor
    }

    fun getPendingUrls(albumCode: String): List<String> {
        // A URL is pending when it maps to false in the shared status map. The result therefore
        // follows the setUrlState calls, not the downloaded column in jvt_files.
        return CurlActivity.imageDownloadStatusMap.filterValues { isDownloaded ->
            isDownloaded.not()
        }.keys.toList()
    }

    fun queryTaggedFiles(): Cursor? {
        // Joins each file to its connectors carrying the tag from TagProvider.TAG; a file with
        // several such connectors appears once per connector.
        val query = "SELECT files.code, " +
                "files.name, " +
                "files.size, " +
                "files.extension, " +
                "files.downloaded " +
                "from jvt_files files " +
                "INNER JOIN jvt_file_connectors " +
                "jvtFileConnectors " +
                "ON files.code = jvtFileConnectors.jvt_file_code " +
                    "AND jvtFileConnectors.tag = \"${TagProvider.TAG}\""
        return dbWritable.rawQuery(query, null)
    }

    fun hasImages(albumCode: String): Boolean {
        // True once any URL has a state in the map, whether it is downloaded or not.
        return try { CurlActivity.imageDownloadStatusMap.count() > 0
        } catch (e: Exception) { false }
    }

    /**
     * An empty map also counts as all downloaded, since no false entry exists.
     */
    fun isAllDownloaded(albumCode: String): Boolean {
        return CurlActivity.imageDownloadStatusMap.filterValues { value ->
            value.not()
        }.isEmpty()
    }

    fun isNothingPending(albumCode: String): Boolean {
        // Gives the same result as isAllDownloaded, here computed through getPendingUrls.
        return getPendingUrls(albumCode).isEmpty()
    }

    @SuppressLint("Range")
    fun isLoginNotRequired(eventCode: String): Boolean {
        val cursor = dbWritable.query(
            "events",
            arrayOf("login_required"),
            "code=?",
            arrayOf(eventCode),
            null,
            null,
            null
        )
        cursor.moveToFirst()
        // True only when login_required is 0; any other value returns false. The cursor is closed
        // after the value is read.
        return (cursor.getInt(cursor.getColumnIndex("login_required")) == 0).also { cursor.close() }
    }

    fun queryEvent(eventId: String): Cursor {
        val query = """SELECT code, name, type FROM events WHERE code = ?"""
        val queryCursor = dbReadable.rawQuery(query, arrayOf(eventId))
        return queryCursor
    }

    fun countDownloaded(albumCode: String): Int {
        // countDownloaded plus countPending always equals the map size. For example, the states
        // true, true, false give 2 here and 1 from countPending.
        return CurlActivity.imageDownloadStatusMap.filterValues { value ->
            value
        }.count()
    }

    fun countPending(albumCode: String): Int {
        return CurlActivity.imageDownloadStatusMap.filterValues { value ->
            value.not()
        }.count()
    }

    fun queryUndownloadedFiles(albumCode: String): Cursor {
        // The album's files that are not downloaded yet.
        val query = """SELECT code, mode FROM jvt_files WHERE album_code = ? AND downloaded != 1"""
        // downloaded != 1 also skips rows where downloaded is NULL, because that comparison is not
        // true in SQL.
        val queryCursor = dbWritable.rawQuery(query, arrayOf(albumCode))
        return queryCursor
    }

    companion object {
        private const val DATABASE_NAME = "pelleviaMobile.db"
        private const val LOG_TAG = "DbHelper: "
        private const val JSON_EMPTY_ARRAY = "[]"
        /**
         * Held in the companion object, so it outlives any single caller; setInstance(null) lets
         * getOrCreate build a fresh one.
         */
        private var instance: DbHelper? = null

        @Synchronized
        fun getOrCreate(context: Context): DbHelper {
            // @Synchronized stops two threads calling this method from both seeing null and
            // opening two connections.
            if (getInstance() == null) {
                DbHelper.setInstance(DbHelper(context))
            }

            return getInstance()!!
        }

        fun getInstance(): DbHelper? {
            return instance
        }

        fun setInstance(db: DbHelper?) {
            instance = db
        }
    }

}
