/*
 * Reads a page status, an album id and a storage flag from the work input, then completes a
 * settable future with a success whose data holds one "update_image" code. With storage disabled
 * the code is 4, and page status 0 only dumps the cover-file rows to the log and returns 5. Any
 * other status builds image ids through TempImageLoader: a non-empty album list is posted to
 * "albums/image" and the returned URLs are downloaded, while an empty list falls back to a local
 * query that ends in 5. The worker is its own download listener and completes with 1 once the
 * image query comes back empty.
 */
package `in`.pellevia.pellevia_flutter.asyncTask

import android.annotation.SuppressLint
import android.content.Context
import android.database.DatabaseUtils
import android.graphics.Bitmap
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import api.ApiResponseListener
import api.JsonApiClient
import app.database.DbHelper
import listeners.ImageLoadListener
import app.download.TempImageLoader
import app.model.AlbumListResponse
import app.model.ImageUrlsResponse
import helpers.AppLogger
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson

class GetUnDownloadedImageUrlWorker(private val context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams), ImageLoadListener {
    /**
     * Created at the start of startWork; every result path and every later callback dereferences
     * it with !!, so none of them may run before startWork.
     */
    private var resultFuture: SettableFuture<Result>? = null
    private var pageStatus: Int? = null
    private var albumId: String? = null
    private var storageEnabled: Boolean? = null
    private val dbHelper =  DbHelper(context)

    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<Result> {
        resultFuture = SettableFuture.create()
        // A missing key reads as 0, which takes the cover-image branch.
        pageStatus = getInputData().getInt("page_status", 0)
        albumId = getInputData().getString("id")
        // A missing key counts as enabled, so only an explicit false gives code 4.
        storageEnabled = getInputData().getBoolean("storage", true)

        AppLogger.log("GetUnDownloadedImageUrlworkerStorage ", storageEnabled.toString())

        try {
            if (storageEnabled!!) {
                // Page status 0 only logs the stored cover images, and so has nothing to download (5)
                if (pageStatus != 0) {
                    fetchRemoteImages()
                } else {

                    logCoverImages()
                    setResult(5)


                }
            } else {
                resultFuture!!.set(Result.success(buildResult(4)))

            }
        } catch (e: Exception) {
            // A synchronous exception from the fetch or logging steps turns into a failure with no
            // output data.
            resultFuture!!.set(Result.failure())
        }

        return resultFuture!!
    }

    private fun fetchRemoteImages() {
        // The same ids object is used twice: its string form is parsed to check for albums, and it
        // is sent unchanged as the request body.
        val imageIds = TempImageLoader.loadImageIds(this.pageStatus!!, this.albumId!!, dbHelper,context)
        val albumList = Gson().fromJson(imageIds.toString(), AlbumListResponse::class.java)
        AppLogger.log("GetUnDownloadedImageUrlworker 1 ", "$albumList   $pageStatus  $albumId ")

        // A null or empty album list skips the network and takes the local path.
        if (!albumList.albums.isNullOrEmpty()) {
            // Fetch images from server
            val loader = JsonApiClient(applicationContext)
            loader.request(
                "albums/image",
                imageIds,
                ImageUrlsResponse::class.java, object : ApiResponseListener {
                    @SuppressLint("RestrictedApi")
                    override fun onSuccess(code: Int, response: Any) {
                        handleRemoteResponse(response)
                    }

                    @SuppressLint("RestrictedApi")
                    override fun onFailure(code: Int) {
                        // Request failure maps to code 3 and error maps to code 2, both reported
                        // as success with that code.
                        setResult(3)
                    }

                    @SuppressLint("RestrictedApi")
                    override fun onError(code: Int, response: Any) {
                        setResult(2)
                    }
                },
                1,
                false,
                false
            )
        } else {
            processLocalImages()
        }
    }

    /**
     * Only the keys of the returned map are used as download URLs; the map values are ignored.
     * Each finished download calls back into onImageDownloaded.
     */
    fun handleRemoteResponse(response: Any) {
        val images = response as ImageUrlsResponse
        AppLogger.log("DownloadImagesActivity :", "inside onSuccess 1")

        val imageUrls = images.imageUrls()
        val urls = ArrayList<String?>()
        for (key in imageUrls!!.keys) {
            urls.add(key)
        }
        // Launch the download process

        TempImageLoader.loadImages(context,
            urls, this@GetUnDownloadedImageUrlWorker,
            null
        )
    }

    @SuppressLint("Range")
    private fun processLocalImages() {
        AppLogger.log("DownloadImagesActivity :", "inside onSuccess 2")
        val cursor =
            TempImageLoader.queryImageCursor(this.pageStatus!!, this.albumId!!, dbHelper)

        // Pages 6 and 2 report 5 when the query returns no rows; rows that no request fetched, or
        // another page status, leave nothing to download either, and end with 5 below.
        if (pageStatus == 0 || pageStatus == 6) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                } while (cursor.moveToNext())
            } else {
                setResult(5)
            }
        }

        if (pageStatus == 2) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                } while (cursor.moveToNext())
            } else {
                setResult(5)
            }
        }
        cursor.close()
        // Ends every local pass with 5; if an earlier setResult already completed the future, this
        // later set has no effect.
        setResult(5)
    }

    @SuppressLint("Range")
    private fun logCoverImages() {
        // The cursor is dumped whole to the log and then closed, with no other use.
        val cursor = dbHelper.queryCoverFiles()
        AppLogger.log(
            "GetUnDownloadedImageUrlworker :",
            "startEventCoverImages() :: " + DatabaseUtils.dumpCursorToString(cursor)
        )
        cursor.close()
    }

    @SuppressLint("RestrictedApi")
    override fun onImageDownloaded(imageUrl: String, bmp: Bitmap, status: Int) {

        // For each finished download under any status except 4 or 8, the image query runs again. A
        // query that returned 3 rows before the downloads and returns 0 afterwards completes the
        // work with code 1; while rows remain, the worker keeps waiting.
        if (pageStatus != 8 && pageStatus != 4) {
            val cursor =
                TempImageLoader.queryImageCursor(this.pageStatus!!, this.albumId!!, dbHelper)

            val count = cursor.getCount()
            cursor.close()
            if (count == 0) {
                AppLogger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if")
                resultFuture!!.set(Result.success(buildResult(1)))

            } else {
                AppLogger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if else")
            }
        }
    }

    @SuppressLint("RestrictedApi")
    fun setResult(result: Int) {
        resultFuture!!.set(Result.success(buildResult(result)))
    }

    /**
     * The caller reads one integer under "update_image": 1, 2, 3, 4 or 5, depending on the path
     * above.
     */
    private fun buildResult(result: Int): Data {
        return Data.Builder().putInt("update_image", result).build()
    }
}
