/*
 * Posts a JsonObject body instead of a string map, following the same path as the map-based
 * client: connectivity check, optional dialog, client id added, request on the IO scheduler,
 * result on the main thread. A success body is parsed with Gson into responseModel and passed to
 * onSuccess. Error statuses go to onError, a log line, a toast or a maintenance message, and
 * transport errors go to onFailure. Requests share one CompositeDisposable that dispose() clears.
 */
package api

import android.content.Context
import android.widget.Toast
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import config.ApiConstants
import okhttp3.ResponseBody
import retrofit2.Response
import helpers.AppLogger
import helpers.ImageStorage
import utils.LoadingDialog
import utils.Network

class JsonApiClient(mContext: Context) {

    private var progressDialog: LoadingDialog? = null
    val context: Context = mContext
    private val disposable = CompositeDisposable()
    /**
     * Created lazily, separately from the map-based client's service.
     */
    private val apiService: APIInterface by lazy {
        RetrofitHolder.createService(context)
    }


    /**
     * showLoader and showMaintenanceMessage both default to true. jObject is changed in place,
     * because the client id is added to it.
     */
    fun request(
        url: String,
        jObject: JsonObject,
        responseModel: Class<*>,
        apiResponseListener: ApiResponseListener,
        requestCode: Int,
        showLoader: Boolean = true,
        showMaintenanceMessage: Boolean = true
    ) {

            if (Network.isConnected(context)) {

                if (showLoader) {
                    showProgress()
                }
                // Only the client id is added here, for every URL; no secret and no fixed fields
                // are added, unlike the map-based client.
                jObject.addProperty(ApiConstants.clientIdKey(), ImageStorage.getValue(context, "client_id"))
                logRequest(url, jObject)
                // Every subscription is kept, so dispose() cancels each request still running.
                disposable.add(apiService.postJson(url, jObject)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ r: Response<ResponseBody> ->
                        if (showLoader) {
                            dismissProgress()
                        }
                        if (r.isSuccessful) {
                            // There is no separate 204 branch; every successful response goes
                            // through body parsing.
                            val s = r.body()!!.string()
                            logResponseDetails(s, r.code(), url)
                            // A parse failure is logged and reported as a failure.
                            try {
                                apiResponseListener.onSuccess(
                                    requestCode,
                                    Gson().fromJson(s, responseModel)
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                logErrorMessage(e.message)
                                apiResponseListener.onFailure(requestCode)
                            }
                        } else {

                            // This URL gets onFailure for every error status, ahead of the status
                            // handling below.
                            if(url == "pellevia-events/exist"){
                                apiResponseListener.onFailure(requestCode)
                            }

                            val s = r.errorBody()!!.string()
                            logResponseDetails(s, r.code(), url)
                            // For example, a 400 gives onError with the parsed body, a 401 is
                            // logged, a 500 shows a toast, and a 503 shows a message. Any other
                            // code, such as 404, calls no listener method.
                            when (r.code()) {
                                400 -> apiResponseListener.onError(
                                    requestCode,
                                    Gson().fromJson(s, responseModel)
                                )

                                401 -> AppLogger.log("messagesss 401 :", url)
                                500 -> Toast.makeText(context, "Try again later,", Toast.LENGTH_LONG)
                                    .show()
                                // The flag only suppresses the message; the listener is not called
                                // for 503 either way.
                                503 -> if (showMaintenanceMessage) AppLogger.showMessage(
                                    context,
                                    "Server Under Maintenance"
                                )
                            }
                        }
                    }) { t: Throwable ->
                        if (showLoader) {
                            dismissProgress()
                        }
                        t.printStackTrace()
                        AppLogger.log("JSON response error", t.toString())
                        // A timeout or a dropped connection fails the request.
                        apiResponseListener.onFailure(requestCode)
                    })
            } else {
                showOfflineMessage()
                apiResponseListener.onFailure(requestCode)
            }
    }

    fun dispose() {
        disposable.dispose()
    }

    private fun showProgress() {
        // An earlier dialog that is still showing is dismissed before it is replaced.
        dismissProgress()
        // The dialog is given an empty URL string.
        progressDialog = LoadingDialog(context,"")
        progressDialog!!.show()
    }

    private fun dismissProgress() {
        if (progressDialog != null) progressDialog!!.dismiss()
    }

    private fun logRequest(url: String, hmap: JsonObject) {
        // Unlike the map-based client, the body is logged as it is, client id included.
        AppLogger.log("JSON api $url ", "Hasmap-> $hmap")
    }

    private fun logErrorMessage(errorString: String?) {
        AppLogger.log("JSON Api Response GsonConverter error message", errorString.toString())
    }

    /**
     * The third parameter receives the URL.
     */
    private fun logResponseDetails(rawResult: String, responseCode: Int, requestCode: String) {
        AppLogger.log("JSON raw_result for $requestCode", " Response code-> $responseCode , Json-> $rawResult")
    }

    fun showOfflineMessage() {
        AppLogger.showMessage(context, "You are offline")
    }

}
