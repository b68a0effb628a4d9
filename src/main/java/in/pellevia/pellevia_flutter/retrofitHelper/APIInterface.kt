package `in`.pellevia.pellevia_flutter.retrofitHelper

import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/** The app's server: a form POST and a JSON POST to a path under the base url. */
interface APIInterface {
    /**
     * url is a path under the base url; fields are sent form-encoded.
     */
    @FormUrlEncoded
    @POST
    fun postRequest(@Url url: String, @FieldMap fields: HashMap<String?, String?>): Observable<Response<ResponseBody?>>

    /**
     * The body is sent as JSON; the reply body here is non-null.
     */
    @POST
    fun postJson(@Url url: String, @Body body: JsonObject): Observable<Response<ResponseBody>>
}
