/*
 * Asks the server for an album's updated content and, when the device can load images of the
 * reported size, writes the albums and images into the database and the app_flutter data folder.
 * startWork creates the result future, builds the request from the page status and album id in the
 * input data, and hands a listener to ApiClient. That listener finishes the work later through
 * setResultCode. Each listener outcome ends as a success result whose "update_album" value tells
 * what happened: 1 updated, 4 skipped for size, 3 failure, 2 error.
 */
package `in`.pellevia.pellevia_flutter.worker

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import api.ApiClient
import api.ApiResponseListener
import app.album.AlbumUpdater
import app.database.DbHelper
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import model.AlbumEntity
import config.ApiConstants
import helpers.AppLogger
import java.io.File

/*
* This Worker is used to update Albums and Images*/
class UpdateAlbumImagesWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    // declare the database and resultFuture
    private val database = DbHelper.getOrCreate(appContext)
    /**
     * Created afresh in each startWork call and later completed by setResultCode or the catch
     * block; it is null until startWork runs, so setResultCode must not be called before that.
     */
    private var resultFuture: SettableFuture<ListenableWorker.Result>? =
        null    // for holding the worker result

    /*
   * This function is used to start the worker
   * */
    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // Folder under the app's private data directory that updateAlbumImages receives as the
        // place for the album files.
        val path = applicationContext.applicationInfo.dataDir + "/app_flutter"
        val dir = File(path)

        // Must exist before the request is sent, because a callback may call setResultCode, which
        // dereferences it.
        resultFuture = SettableFuture.create()
        try {
            AppLogger.log(
                "UpdateEventDetailsWorker 1",
                "UpdateEventDetailsWorker",
            )
            val requestParams = HashMap<String?, String?>()
            requestParams[ApiConstants.pageStatusKey()] =
                inputData.getInt(ApiConstants.pageStatusKey(), 0).toString()
            // When the album id is absent, getString gives null and toString sends the text "null"
            // instead of failing; a missing page status is sent as "0".
            requestParams[ApiConstants.albumIdKey()] =
                inputData.getString(ApiConstants.albumIdInputKey()).toString()

            ApiClient(applicationContext)
                .request(
                    "albums/update",
                    requestParams,
                    AlbumEntity::class.java,
                    object : ApiResponseListener {
                        override fun onSuccess(
                            code: Int,
                            any: Any,
                        ) {
                            // The parsed response is turned back into JSON text, which both
                            // AlbumUpdater calls read.
                            val mResponse = Gson().toJson(any)

                            val size = AlbumUpdater.getAlbumSize(mResponse)
                            // For example, if canLoadImages rejects the reported size, nothing is
                            // written and the result code is 4.
                            if (AppLogger.canLoadImages(applicationContext, size)) {
                                AlbumUpdater.updateAlbumImages(mResponse, database, dir)
                                setResultCode(1)
                            } else setResultCode(
                                4,
                            )
                        }

                        // Failures give code 3 and API errors give code 2, both as success
                        // results.
                        override fun onFailure(code: Int) {
                            setResultCode(
                                3,
                            )
                        }

                        override fun onError(
                            code: Int,
                            any: Any,
                        ) {
                            setResultCode(
                                2,
                            )
                        }
                    },
                    1,
                    "",
                    false,
                )
            // May still be pending here; WorkManager waits until a callback completes it.
            return resultFuture!!
        } catch (e: Exception) {
            AppLogger.log("UpdateEventDetailsWorker 2", e.message.toString())
            // Any exception while building or sending the request ends the work as a failure with
            // no output data.
            resultFuture!!.set(ListenableWorker.Result.failure())
            return resultFuture!!
        }
    }

    /*
 *	 Method to build result
 */
    fun buildResult(result: Int): Data =
        Data
            .Builder()
            .putInt("update_album", result)
            .build()

    /*
* Method to get database
* */
    fun getDatabase(): DbHelper = database

    /*
  *	Sets the worker result with the given code
  **/
    @SuppressLint("RestrictedApi")
    fun setResultCode(
        code: Int,
    ) {
        // Every code is sent as a success result, so WorkManager does not retry, and callers read
        // the outcome from the "update_album" key.
        resultFuture!!.set(
            ListenableWorker.Result.success(
                buildResult(code),
            ),
        )
    }
}
