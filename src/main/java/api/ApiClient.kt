/*
 * Sends POST requests whose fields come from a string map and routes each outcome to an
 * ApiResponseListener, tagged with the caller's requestCode. request first checks connectivity and
 * can show a LoadingDialog. It then writes the client credentials and fixed fields into the map,
 * logs it, subscribes on the IO scheduler and handles the response on the main thread. Successful
 * bodies are parsed with Gson into responseModel, while error statuses are sorted by code and URL
 * into onFailure, onError, a toast, a log line or no callback at all. All subscriptions share one
 * CompositeDisposable, so once dispose() has run, RxJava disposes any later request added to this
 * instance at once.
 */
package api

import android.content.Context
import android.widget.Toast
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import com.google.gson.Gson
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
import java.util.HashMap

class ApiClient(mContext: Context) {

    /**
     * Holds only the most recent dialog, which showProgress replaces and dismissProgress closes.
     */
    private var progressDialog: LoadingDialog? = null
    private val context: Context = mContext
    private val disposable = CompositeDisposable()
    /**
     * Built on first use, so constructing an ApiClient creates no Retrofit instance; each
     * ApiClient gets its own service and OkHttp client.
     */
    val apiService: APIInterface by lazy {
        RetrofitHolder.createService(context)
    }

    /**
     * The caller's hmap is modified in place, since the credentials and fixed fields are written
     * straight into it. requestCode is passed back in every callback so one listener can tell
     * requests apart.
     */
    fun request(
        url: String,
        hmap: HashMap<String?, String?>,
        responseModel: Class<*>,
        apiResponseListener: ApiResponseListener,
        requestCode: Int,
        message: String,
        showLoader: Boolean
    ) {
        if (Network.isConnected(context)) {

            if (showLoader) {
                showProgress(message, url)
            }
            // Every URL except the registration one gets the stored client id, under the key from
            // ApiConstants, and the stored client secret.
            if (url != "app-register") {
                hmap[ApiConstants.clientIdKey()] = ImageStorage.getValue(context, "client_id").toString()
                hmap["client_secret"] =
                    ImageStorage.getString(context, "client_secret", "").toString()
            }
            // These two fields are added to every request, the registration one included.
            hmap["app_version_code"] = "183"
            hmap["studio_random_id"] = "stage"

            logRequest(url, hmap)
            // Every subscription is kept, so dispose() cancels each request still running.
            disposable.add(apiService.postRequest(url, hmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: Response<ResponseBody?> ->

                    if (showLoader) {
                        dismissProgress()
                    }

                    // Retrofit counts 200 to 299 as successful. A 204 carries no content, so
                    // onSuccess receives an empty String instead of a parsed model, and listeners
                    // have to accept either type.
                    if (r.isSuccessful) {
                        if (r.code() == 204) {
                            apiResponseListener.onSuccess(requestCode, "")
                        } else {
                            // string() consumes the body, so the single copy in s is used both for
                            // logging and for parsing.
                            val s = r.body()!!.string()
                            logResponseDetails(s, r.code(), url)
                            // A body that does not match responseModel is logged and reported as
                            // a failure.
                            try {
                                apiResponseListener.onSuccess(
                                    requestCode,
                                    Gson().fromJson(
                                        s,
                                        responseModel
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                logErrorMessage(e.message, url)
                                apiResponseListener.onFailure(requestCode)
                            }
                        }
                    } else {

                        val s = r.errorBody()!!.string()
                        logResponseDetails(s, r.code(), url)
                        // For example, a 304 on one of the three listed URLs gives onFailure. A
                        // 304 on any other URL, or an unlisted code such as 403, returns without
                        // calling the listener.
                        when (r.code()) {
                            304 -> {
                                when (url) {
                                    "albums/pre-designed",
                                    "albums/update",
                                    "pellevia-events/update" -> {
                                        apiResponseListener.onFailure(requestCode)
                                    }

                                    else -> {
                                        return@subscribe
                                    }
                                }
                            }

                            // The 400 body is parsed into the same responseModel; if that parse
                            // throws, RxJava routes the exception to the error handler below,
                            // which reports onFailure.
                            400 -> apiResponseListener.onError(
                                requestCode,
                                Gson().fromJson(s, responseModel)
                            )

                            // A 401 is only logged, and the listener is not called.
                            401 -> AppLogger.log("messagesss 401 :", url)
                            // A 500 on the events URL is reported as a failure; on any other URL
                            // the user sees a toast and the listener is not called.
                            500 -> {
                                when (url) {
                                    "pellevia-events" -> {
                                        apiResponseListener.onFailure(requestCode)
                                    }

                                    else -> {
                                        Toast.makeText(context, "Try again later", Toast.LENGTH_LONG)
                                            .show()
                                    }
                                }
                            }

                            else -> return@subscribe
                        }
                    }
                }) { e ->
                    if (showLoader) {
                        dismissProgress()
                    }
                    e.printStackTrace()
                    AppLogger.log("response error", e.toString())
                    // A timeout or a dropped connection fails the request.
                    apiResponseListener.onFailure(requestCode)
                })
        } else {
            // When offline, no request is made, and the listener gets onFailure immediately on the
            // calling thread.
            showOfflineMessage()
            apiResponseListener.onFailure(requestCode)
        }
    }

    /**
     * Cancels every request still running, and their callbacks never fire.
     */
    fun dispose() {
        disposable.dispose()
    }

    private fun showProgress(message: String, getUrl: String) {
        // Each call builds a new dialog; an earlier one that is still showing is dismissed first,
        // as it would no longer be referenced.
        dismissProgress()
        progressDialog = LoadingDialog(context, getUrl)
        progressDialog!!.show()

    }

    /**
     * Does nothing before the first showProgress; the reference is kept after dismissal.
     */
    private fun dismissProgress() {
        if (progressDialog != null) progressDialog!!.dismiss()
    }


    private fun logRequest(url: String, hmap: HashMap<String?, String?>) {
        // the client secret is masked before the request is logged
        val loggedMap = HashMap(hmap)
        // Masking a copy keeps the real secret in hmap, which is the map actually sent.
        if (loggedMap.containsKey("client_secret")) loggedMap["client_secret"] = "***"
        AppLogger.log("api $url ", "Hasmap-> " + Gson().toJson(loggedMap))
    }

    private fun logErrorMessage(errorString: String?, url: String) {
        AppLogger.log("Api Response GsonConverter error message ($url)", errorString.toString())
    }

    /**
     * The third parameter receives the URL, not the numeric request code.
     */
    private fun logResponseDetails(rawResult: String, responseCode: Int, requestCode: String) {
        AppLogger.log("raw_result for $requestCode", " Response code-> $responseCode , Json-> $rawResult")
    }

    fun showOfflineMessage() {
        AppLogger.showMessage(context, "You are offline")
    }

}
