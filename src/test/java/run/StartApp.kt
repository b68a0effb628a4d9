// Runner, not a test of the app's parts: starts the app the way this machine can host it (README,
// "Start the app"). Under Robolectric, MainActivity is launched on the Flutter host stand-in; the
// Dart side stand-in creates the app's database from the schema and the data file app.data; the
// server stand-in serves the folder app.files on loopback (pellevia.api.url is set to it, and
// "$FILES" in a call's arguments becomes its files url); the calls of the JSON list app.calls
// ([{"method": ..., "arguments": {...}}, ...]) are sent one by one and each result is printed; the
// screen the app shows at the end is saved as the PNG app.png. A list of numbers in the arguments
// is sent as a byte array, as Flutter sends a Uint8List. With no properties it runs on example/.
package run

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.database.DbHelper
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dartside.DartSide
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import server.PelleviaServer
import java.io.File
import java.time.Duration

/**
 * NATIVE graphics mode makes the final draw produce real pixels; the qualifiers give a 640x360 dp
 * landscape screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class StartApp {
    /**
     * Without the property, the example path is used, resolved against the working directory.
     */
    private fun setting(name: String, example: String) = File(System.getProperty(name) ?: example)

    /**
     * Each round moves the paused main looper 50 ms on and sleeps 5 ms of real time for work on
     * other threads: 20 rounds is 1 s of looper time.
     */
    private fun settle(times: Int) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }

    /** A JSON value as the method channel hands it to the host. */
    private fun value(json: JsonElement, files: String): Any? = when {
        json.isJsonNull -> null
        json.isJsonObject -> json.asJsonObject.entrySet().associate { (key, value) -> key to value(value, files) }
        // Numbers are truncated to bytes (255 gives -1); an empty array counts as all numbers and
        // becomes an empty byte array.
        json.isJsonArray && json.asJsonArray.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ->
            json.asJsonArray.map { it.asInt.toByte() }.toByteArray()
        json.isJsonArray -> json.asJsonArray.map { value(it, files) }
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        // 3.0 becomes Int 3 and 2.5 stays Double; a whole number beyond Int's range loses its
        // value.
        json.asJsonPrimitive.isNumber -> json.asNumber.let { if (it.toDouble() % 1 == 0.0) it.toInt() else it.toDouble() }
        else -> json.asString.replace("\$FILES", files)
    }

    private fun shown(result: Any?): String =
        if (result is ByteArray) "${result.size} bytes ${result.take(16)}" else result.toString()

    @Test
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // As on a device, a player call in the wrong state (a seek before any track is set) throws.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val server = PelleviaServer(setting("app.files", "example/server")).start()
        System.setProperty("pellevia.api.url", server.baseUrl)
        try {
            val host = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            val dart = DartSide(host)
            DbHelper.setInstance(null)
            dart.createDatabase(host.assets.open("schema.sql").bufferedReader().readText(), setting("app.data", "example/data.json").readText())
            var screen: Activity = host
            for (call in JsonParser.parseString(setting("app.calls", "example/calls.json").readText()).asJsonArray) {
                val method = call.asJsonObject.get("method").asString
                @Suppress("UNCHECKED_CAST")
                val arguments = value(call.asJsonObject.get("arguments") ?: JsonObject(), server.filesUrl) as Map<String, Any?>
                // The reply is read at once, so a handler that answers later prints "no reply".
                var printed = dart.call(host.flutterEngine!!.dartExecutor.binaryMessenger, method, arguments)
                    .let { if (!it.answered) "no reply" else it.error ?: shown(it.result) }
                // One started activity is taken per call; another one is printed after the next
                // call.
                val started = shadowOf(host).nextStartedActivity
                if (started != null) {
                    @Suppress("DEPRECATION")
                    val extras = started.extras!!.keySet().sorted().associateWith { started.extras!!.get(it) }
                    printed += "; started ${started.component!!.shortClassName} $extras"
                    // It becomes the screen saved at the end, while calls still go to the host's
                    // messenger.
                    screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started)
                        .setup().visible().get()
                }
                println("$method -> $printed")
                settle(20)
            }
            settle(600)
            val decor = screen.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val png = setting("app.png", "target/app.png").absoluteFile
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen -> ${png.path} (${screen.javaClass.simpleName}, ${bitmap.width}x${bitmap.height})")
        } finally {
            // Runs even when a call throws, so the property is not left pointing at a stopped
            // server.
            server.stop()
            System.clearProperty("pellevia.api.url")
        }
    }
}
