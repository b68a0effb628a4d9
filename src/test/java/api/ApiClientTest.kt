/*
 * Runs ApiClient and JsonApiClient against a local MockWebServer under Robolectric. Each listener
 * call is recorded as one line of text. The tests check the fields that are sent and how each
 * status code is reported on each endpoint. They also check dropped connections, overlapping
 * loading dialogs and the offline path. Rx io work runs inline, so a test only has to idle the
 * main looper before it reads the record.
 */
package api

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import config.ApiConfig
import helpers.ImageStorage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The reply type the body is parsed into. Its toString, as in Reply(message=ok), is the text
     * the recorder writes.
     */
    data class Reply(val message: String?)

    /**
     * Turns each callback into one string, so the order and number of calls can be compared as a
     * plain list.
     */
    private class Recorder : ApiResponseListener {
        val calls = mutableListOf<String>()
        override fun onSuccess(requestCode: Int, response: Any) { calls += "success $requestCode $response" }
        override fun onFailure(requestCode: Int) { calls += "failure $requestCode" }
        override fun onError(requestCode: Int, response: Any) { calls += "error $requestCode $response" }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Points ApiConfig.baseUrl at this test's server and port.
        System.setProperty(ApiConfig.BASE_URL_SETTING, server.url("/").toString())
        // The request runs on the calling thread; its reply is posted to the main looper.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // These are the stored credentials the form client is expected to send, as the first test
        // checks.
        ImageStorage.saveString(context, "client_id", "7")
        ImageStorage.saveString(context, "client_secret", "s3cret")
    }

    @After
    fun tearDown() {
        // Puts the real io scheduler back so that later tests do not run inline.
        RxJavaPlugins.reset()
        server.shutdown()
    }

    /**
     * Queues one reply and sends a form request with request code 5 and page_status 0. It then
     * runs the posted callbacks and returns every call the listener got.
     */
    private fun form(url: String, code: Int, body: String = ""): List<String> {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        val recorder = Recorder()
        ApiClient(context).request(url, hashMapOf("page_status" to "0"), Reply::class.java, recorder, 5, "", false)
        shadowOf(Looper.getMainLooper()).idle()
        return recorder.calls
    }

    /**
     * Does the same for the JSON client, with request code 6 and an empty JSON body.
     */
    private fun json(url: String, code: Int, body: String = ""): List<String> {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        val recorder = Recorder()
        JsonApiClient(context).request(url, JsonObject(), Reply::class.java, recorder, 6, false, false)
        shadowOf(Looper.getMainLooper()).idle()
        return recorder.calls
    }

    @Test
    fun formRequestSendsCredentialsAndParsesTheReply() {
        assertEquals(listOf("success 5 Reply(message=ok)"), form("albums/update", 200, """{"message":"ok"}"""))
        val sent = server.takeRequest()
        assertEquals("/albums/update", sent.path)
        // The form body is made of key=value pairs joined by &. Putting them in a set makes the
        // check ignore their order.
        val fields = sent.body.readUtf8().split("&").toSet()
        assertTrue(fields.containsAll(listOf("client_id=7", "client_secret=s3cret", "page_status=0", "app_version_code=183")))

        // The registration call goes without the stored credentials.
        form("app-register", 204)
        assertTrue("client_id" !in server.takeRequest().body.readUtf8())
    }

    @Test
    fun formRequestFollowsTheStatusCodeRules() {
        // A 204 has an empty body, so the recorded line ends in a space after the request code.
        assertEquals(listOf("success 5 "), form("albums/update", 204))
        // The same code is reported differently on each endpoint. A 304 fails on albums/update but
        // reaches no callback on albums/image. A 401, or a 500 on albums/update, reaches no
        // callback at all. pellevia-events reports its 500 as a failure.
        assertEquals(listOf("failure 5"), form("albums/update", 304))
        assertEquals(emptyList<String>(), form("albums/image", 304))
        assertEquals(listOf("error 5 Reply(message=bad)"), form("albums/update", 400, """{"message":"bad"}"""))
        assertEquals(emptyList<String>(), form("albums/update", 401))
        assertEquals(listOf("failure 5"), form("pellevia-events", 500))
        assertEquals(emptyList<String>(), form("albums/update", 500))
    }

    @Test
    fun aDroppedConnectionFailsTheRequestAndOverlappingLoadersAreAllDismissed() {
        // Two replies are queued that drop the connection at once, one for each client. Each
        // request is then reported as a failure with its own code.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val recorder = Recorder()
        ApiClient(context).request("albums/update", hashMapOf(), Reply::class.java, recorder, 1, "", true)
        JsonApiClient(context).request("albums/image", JsonObject(), Reply::class.java, recorder, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failure 1", "failure 2"), recorder.calls)

        // Two requests of each client before their replies: a client's second loader replaces its
        // first, and the replies dismiss both.
        val form = ApiClient(context)
        val json = JsonApiClient(context)
        repeat(2) {
            server.enqueue(MockResponse().setBody("""{"message":"ok"}"""))
            form.request("albums/update", hashMapOf(), Reply::class.java, recorder, 3, "", true)
            server.enqueue(MockResponse().setBody("""{"message":"ok"}"""))
            json.request("albums/image", JsonObject(), Reply::class.java, recorder, 4)
        }
        // Four loaders were shown, but only two are still showing: each client's second loader
        // replaced its first.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it.isShowing })
        shadowOf(Looper.getMainLooper()).idle()
        // Once the replies are processed, no loader is left showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun jsonRequestAddsTheClientIdAndFollowsItsStatusCodeRules() {
        assertEquals(listOf("success 6 Reply(message=ok)"), json("albums/image", 200, """{"message":"ok"}"""))
        // The JSON client adds only client_id to the empty body, and the stored secret is not
        // sent.
        assertEquals("""{"client_id":"7"}""", server.takeRequest().body.readUtf8())
        assertEquals(listOf("error 6 Reply(message=bad)"), json("albums/image", 400, """{"message":"bad"}"""))
        // This endpoint fails on every error code, and a 400 is reported as an error too.
        assertEquals(listOf("failure 6", "error 6 Reply(message=no)"), json("pellevia-events/exist", 400, """{"message":"no"}"""))
        assertEquals(listOf("failure 6"), json("pellevia-events/exist", 503, "{}"))
        // A 500 on albums/image reaches no callback.
        assertEquals(emptyList<String>(), json("albums/image", 500, "{}"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun offlineRequestsFailAtOnceWithoutCallingTheServer() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removes the active network, so both clients see the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        val recorder = Recorder()
        ApiClient(context).request("albums/update", hashMapOf(), Reply::class.java, recorder, 1, "", true)
        JsonApiClient(context).request("albums/image", JsonObject(), Reply::class.java, recorder, 2)
        // The looper was not idled here, so both failures were reported on the calling thread
        // before the calls returned.
        assertEquals(listOf("failure 1", "failure 2"), recorder.calls)
        // Neither request reached the server.
        assertEquals(0, server.requestCount)
    }
}
