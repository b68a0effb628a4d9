/*
 * Bridges a Flutter UI to native Android code over a single method channel, dispatching each
 * incoming call by its method name. The album call first stores display settings in companion
 * fields. showAlbum then reads album, music and event rows through DbHelper, refills
 * CurlActivity's static image maps and starts CurlActivity with the collected values as intent
 * extras. Other calls read or write files through FileStorage, open the database, or report
 * developer-mode and emulator checks back to Dart.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.database.DbHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import helpers.AppLogger
import helpers.FileStorage

class MainActivity : FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side, or calls sent from Dart never reach
     * onMethodCall.
     */
    private val channelName = "pelleviaNative"

    /**
     * Held statically, so the values are shared across every instance of this activity. The
     * getters are public, but only this class can assign the fields, and each showCurlAlbum call
     * overwrites all of them; until then they keep these defaults.
     */
    companion object ThemeColors {
        var studioId : String? = ""
            private set
        var publicPath : String = "https://cdn.ptml.in/pellevia/"
            private set
        var screenDisplay : Int = 2
            private set
        var albumViewBackgroundColor : String = ""
            private set
        var iconColor : String = ""
            private set
        var iconBackgroundColor : String = ""
            private set
        var studioLogoBackgroundColor : String = ""
            private set
        var progressBarColor : String = ""
            private set
        /**
         * Private to this class, so it reaches CurlActivity only through the intent extra set in
         * showAlbum.
         */
        private var canTakeScreenshot : Boolean = false
    }

    /**
     * A method name not matched below gets no reply at all, since the when has no else branch.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showCurlAlbum" -> {
                val albumCode = call.argument<String>("albumCode") as String
                // Every argument is force-cast, so a missing or wrongly typed value throws at its
                // cast, and fields assigned on earlier lines keep their new values.
                studioId = call.argument<String>("studioId") as String
                publicPath = call.argument<String>("public_path") as String
                screenDisplay = call.argument<Int>("screen_display") as Int
                albumViewBackgroundColor =
                    call.argument<String>("album_view_background_color") as String
                iconColor = call.argument<String>("icon_color") as String
                iconBackgroundColor = call.argument<String>("icon_background_color") as String
                studioLogoBackgroundColor =
                    call.argument<String>("studio_logo_background_color") as String
                progressBarColor = call.argument<String>("progress_bar_color") as String
                // Assigned before showAlbum runs, so the intent built there carries this call's
                // value.
                canTakeScreenshot = call.argument<Boolean>("can_take_screenshot") as Boolean

                // The Dart side's awaited call completes once the album screen is started.
                showAlbum(albumCode)
                result.success(null)
            }
            "getFile" -> {
                val fileName = call.argument<String>("fileName") as String
                val file = FileStorage.getFile(this@MainActivity, fileName)
                // readBytes loads the whole file into memory and throws if the file does not
                // exist; this branch has no catch, so no reply is sent in that case.
                result.success(file.readBytes())
            }

            "saveFile" -> {
                val fileName = call.argument<String>("fileName") as String
                val fileData = call.argument<ByteArray>("fileData") as ByteArray
                FileStorage.saveFile(this@MainActivity, fileName, fileData)
                // Replies true only after saveFile returns; if saveFile throws, the reply is
                // skipped.
                result.success(true)
            }

            "sample" -> {
                // Only creates or fetches the database helper and replies null.
                DbHelper.getOrCreate(this)
                result.success(null)
            }

            "isDeveloperModeEnabled" -> {
                try {
                    // Check if developer mode is enabled
                    val developmentSettings = Settings.Global.getInt(
                        contentResolver,
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
                    )

                    // Log the raw developer mode setting
                    AppLogger.log("MainActivity", "isDeveloperModeEnabled $developmentSettings")
                    // The setting defaults to 0 when it is absent, so only a stored value of 1
                    // gives true.
                    val isDeveloperModeEnabled = developmentSettings == 1
                    result.success(isDeveloperModeEnabled)
                } catch (e: Exception) {
                    // Handle the exception and return false as a default value
                    result.success(false)
                }
            }

            "isRunningOnEmulator" -> {
                try {
                    // Call the function to check if the app is running on an emulator
                    val isRunningOnEmulator = isRunningOnEmulator()
                    result.success(isRunningOnEmulator)
                } catch (e: Exception) {
                    // Handle the exception and return false as a default value
                    result.success(false)
                }
            }
        }
    }

    /**
     * Suppresses the lint warning that getColumnIndex may return -1, which getString and getInt
     * would reject.
     */
    @SuppressLint("Range")
    private fun showAlbum(albumCode : String) {
        AppLogger.log("MainActivity :: ","showAlbum :: studioId = $studioId")
        AppLogger.log("MainActivity :: ","showAlbum :: publicPath = $publicPath")
        AppLogger.log("MainActivity :: ","showAlbum :: screenDisplay = $screenDisplay")
        AppLogger.log("MainActivity :: ","showAlbum :: albumViewBackgroundColor = $albumViewBackgroundColor")
        AppLogger.log("MainActivity :: ","showAlbum :: iconColor = $iconColor")
        AppLogger.log("MainActivity :: ","showAlbum :: iconBackgroundColor = $iconBackgroundColor")
        AppLogger.log("MainActivity :: ","showAlbum :: studioLogoBackgroundColor = $studioLogoBackgroundColor")

        // Each cursor below is closed right after its first row is read, before the next query is
        // made.
        var dbHelper = DbHelper.getOrCreate(this)
        var album = dbHelper.queryAlbumInfo(albumCode)
        var eventCode: String? = null
        var albumSize: String? = null
        var orientation: String? = null
        var privacy: Int? = null
        var type: Int? = null
        var musicFileName: String? = ""
        // Only the first row is read; when the album has no row, eventCode, type, albumSize and
        // orientation all stay null.
        if (album.count > 0 && album.moveToFirst()) {
            eventCode = album.getString(album.getColumnIndex("event_code")) ?: ""
            type = album.getInt(album.getColumnIndex("type"))

            privacy = 10

            albumSize = album.getString(album.getColumnIndex("size")) ?: ""
            // Size is stored as "<width>x<height>"
            var dimensions = albumSize!!.split('x')
            // Example: "1200x800" splits into 1200 and 800, which gives Landscape, and "800x800"
            // gives Square. A size with no x, or with parts that are not numbers, throws here.
            orientation = if (dimensions[0].toInt() > dimensions[1].toInt()) {
                "Landscape"
            } else if (dimensions[0].toInt() < dimensions[1].toInt()) {
                "Portrait"
            } else {
                "Square"
            }
        }
        album.close()

        var albumMusic = dbHelper.queryAlbumMusic(albumCode)
        // Only the first music row counts; a null music column leaves musicFileName as the empty
        // string.
        if (albumMusic.count > 0 && albumMusic.moveToFirst()) {
            var music = albumMusic.getString(albumMusic.getColumnIndex("music"))
            if (music != null) {
                musicFileName = music
            }
        }
        albumMusic.close()

        var event = dbHelper.queryEventType(eventCode!!)
        // Stays null when the event query returns no row.
        var event_type: Int? = null
        if (event.count > 0) {
            if (event.moveToFirst()) {
                event_type = event.getInt(event.getColumnIndex("type"))
            }
        }
        event.close()

        // Cleared first so that entries from an album opened earlier do not remain in the static
        // maps.
        CurlActivity.imageDownloadStatusMap.clear()
        CurlActivity.imageTypeMap.clear()
        var albumOrders = dbHelper.getAlbumOrders(albumCode)
        for (order in albumOrders) {
            var files = order.jvtFileConnectors
            // Only the first file connector of each order is used.
            var image = files?.firstOrNull()?.jvtFile
            // Both maps share the key name followed by extension; when an order has no files
            // the key becomes the text "nullnull", and later orders with the same key overwrite
            // earlier ones.
            CurlActivity.imageTypeMap.put("${image?.name}${image?.extension}", order.imageType)
            // Records whether that file is already present in FileStorage.
            CurlActivity.imageDownloadStatusMap.put("${image?.name}${image?.extension}",
                FileStorage.getFile(this, "${image?.name}${image?.extension}").exists())
            AppLogger.log("MainActivity :: ","CurlActivity.imageDownloadStatusMap :: Hasmap-> ${image?.name} :: ${image?.extension}")
            AppLogger.log("MainActivity :: ","CurlActivity.imageDownloadStatusMap :: Hasmap-> ${FileStorage.getFile(this, "${image?.name}${image?.extension}").path}")
            AppLogger.log("MainActivity :: ","CurlActivity.imageDownloadStatusMap :: Hasmap-> ${FileStorage.getFile(this, "${image?.name}${image?.extension}").absolutePath}")

        }

        var intent = Intent(applicationContext, CurlActivity::class.java)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("albumCode", albumCode)
        intent.putExtra("albumType", type)
        intent.putExtra("updatedAt", privacy)
        intent.putExtra("musicFileName", musicFileName)
        intent.putExtra("albumSize", albumSize)
        intent.putExtra("eventType", event_type)
        intent.putExtra("orientation", orientation)
        intent.putExtra("isNeedToRefresh", true)
        intent.putExtra("canTakeScreenshot", canTakeScreenshot)
        startActivity(intent)
    }

    /**
     * Transparent mode makes the Flutter view see-through instead of giving it an opaque
     * background.
     */
    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent
    }


    /**
     * Because && binds tighter than ||, the first six checks must all match together. Any one of
     * the later checks returns true on its own, and so does the brand-and-device pair. The
     * QC_Reference_Phone board counts only when the manufacturer is not the one excluded by name,
     * which is compared ignoring case.
     */
    fun isRunningOnEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google"
                && Build.MODEL.startsWith("sdk_gphone_")
                || Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || ("QC_Reference_Phone" == Build.BOARD && !Build.MANUFACTURER.equals(
            "Xiaomi",
            ignoreCase = true
        ))
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith(
            "generic"
        )
                || "google_sdk" == Build.PRODUCT)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The Dart shared_preferences plugin stores its keys in this file with a flutter. prefix,
        // so this reads the Dart key screen_shot, defaulting to false.
        val isFlutterScreenshot = prefs.getBoolean("flutter.screen_shot", false)
        // Register Flutter plugins
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)

        // Replaces any handler set earlier on this channel name for this engine.
        channel.setMethodCallHandler { call, result ->
            // Handle method calls from Flutter
            onMethodCall(call, result)
        }
    }

}
