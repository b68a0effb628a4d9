package `in`.pellevia.pellevia_flutter.worker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import api.ApiResponseListener
import api.JsonApiClient
import app.album.AlbumImageQuery
import app.database.DbHelper
import app.download.TempImageLoader
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import app.model.ImageUrlsResponse
import app.model.AlbumListResponse
import listeners.ImageLoadListener
import helpers.AppLogger

/*
* This class is used to fetch the urls of the not yet downloaded images in a particular album*/
class GetUnDownloadedImageUrlworker(
    context: Context,
    params: WorkerParameters
) : ListenableWorker(context, params), ImageLoadListener {
    private val appContext = context
    private val database = DbHelper.getOrCreate(context)
    /**
     * Returned from startWork and completed later by a callback; every success result carries a
     * code under "update_image".
     */
    private var resultFuture: SettableFuture<ListenableWorker.Result>? =
        null    // for holding the worker result
    private var pageStatus: Int? = null
    private var albumId: String? = null
    private var storageEnabled: Boolean? = null

    /*
    * This function is used to start the worker
    * */
    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<ListenableWorker.Result> {

        // read the required data from the worker input data
        resultFuture = SettableFuture.create()
        // A missing "page_status" becomes 0 and a missing "storage" becomes true, so absent input
        // still fetches.
        pageStatus = inputData.getInt("page_status", 0)
        albumId = inputData.getString("id")
        storageEnabled = inputData.getBoolean("storage", true)
        AppLogger.log(
            "GetUnDownloadedImageUrlworkerStorage ",
            storageEnabled.toString(),
        )
        try {
            // Check if storage is available
            if (storageEnabled == true)
                fetchImageUrls()
            else {
                // With storage disabled the work finishes at once with code 4 and no request is
                // made.
                resultFuture!!.set(
                    ListenableWorker.Result.success(
                        buildResult(
                            4
                        )
                    )
                )
            }
            // Returned still pending when a request was started; a callback completes it.
            return resultFuture!!
        } catch (e: Exception) {
            // Exceptions thrown before the request, such as albumId!! when "id" is absent, end the
            // work as failure.
            resultFuture!!.set(ListenableWorker.Result.failure())
            return resultFuture!!
        }
    }


    /*
   * This function is used to fetch  required inputs for api call and get the imageUrl from server
   * */
    private fun fetchImageUrls() {

        // fetch required data for api call to fetch image urls
        val requestBody = AlbumImageQuery.getAlbumImageIds(
            database,
            albumId!!
        )
        // The request body is parsed back only to check that it lists any albums.
        val albumList = Gson().fromJson(
            requestBody.toString(),
            AlbumListResponse::class.java
        )
        AppLogger.log(
            "GetUnDownloadedImageUrlworker 1 ",
            albumList.toString() + "   " + pageStatus + "  " + albumId + " "
        )
        // Null or empty albums end with code 5 and no network call.
        if (albumList.albums?.isNotEmpty() == true) {
            // fetch image urls
            JsonApiClient(applicationContext)
                .request(
                    "albums/image",
                    requestBody,
                    ImageUrlsResponse::class.java,
                    object : ApiResponseListener {
                        @SuppressLint("RestrictedApi")
                        override fun onSuccess(
                            code: Int,
                            any: Any,
                        ) {
                            handleSuccess(any)
                        }

                        @SuppressLint("RestrictedApi")
                        override fun onFailure(code: Int) {
                            // Errors still produce a success result, so callers must read the code
                            // and not the work state.
                            setResultCode(
                                3
                            )
                        }

                        @SuppressLint("RestrictedApi")
                        override fun onError(
                            code: Int,
                            any: Any,
                        ) {
                            setResultCode(
                                2
                            )
                        }
                    },
                    1,
                    false,
                )
        } else
            setResultCode(
                5
            )


    }

    /*
    * on success response from api call
    * */
    @SuppressLint("Range")
    fun handleSuccess(any: Any) {
        // The request names ImageUrlsResponse as the response class; any other type would throw
        // ClassCastException here.
        val imageUrlsResponse = (any as ImageUrlsResponse)
        AppLogger.log("DownloadImagesActivity :", "inside onSuccess 1")
        // The images come one by one to onImageDownloaded, which ends the work once none is left.
        TempImageLoader.loadImages(appContext, imageUrlsResponse.imageUrls()!!.keys.toList(), this, null)
    }

    /*
 *	Sets the worker result with the given code
 **/
    @SuppressLint("RestrictedApi")
    fun setResultCode(
        code: Int,
    ) {
        // Once the future is completed, later set calls are ignored, so only the first code
        // reported wins.
        resultFuture!!.set(
            ListenableWorker.Result.success(
                buildResult(code)
            )
        )
    }

    /*
   *	 Method to build result
   */
    private fun buildResult(result: Int): Data =
        Data
            .Builder()
            .putInt("update_image", result)
            .build()

    /*
    * This is image load progress
    * */
    @SuppressLint("RestrictedApi")
    override fun onImageDownloaded(
        imageUrl: String,
        bmp: Bitmap,
        status: Int,
    ) {
        // Completes with code 1 only when the album cursor is empty; otherwise it only logs and
        // the future stays pending.
        if (AlbumImageQuery.queryAlbumCursor(database, albumId!!).use { it.count } == 0) {
            AppLogger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if")
            resultFuture!!.set(
                ListenableWorker.Result.success(
                    buildResult(
                        1
                    )
                )
            )
        } else
            AppLogger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if else")
    }
}
