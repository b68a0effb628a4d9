/*
 * Builds the Retrofit implementation of APIInterface that both request clients use, with Gson
 * converting bodies and RxJava 2 adapting calls.
 */
package api

import android.content.Context
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import config.ApiConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitHolder {
    companion object {
        fun createService(mcontext: Context): APIInterface {
            // Each call creates a new OkHttpClient with 300-second connect, read and write
            // timeouts, so a stalled request can keep the dialog open that long before the error
            // handler runs.
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            return Retrofit.Builder()

                .baseUrl(ApiConfig.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(APIInterface::class.java)
        }
    }
}
