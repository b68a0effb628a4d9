// Stand-in for the Flutter embedding's host activity (the Flutter engine is not available here).
// On create it makes an engine and hands it to configureFlutterEngine, as the real host does;
// the Dart side is played by whoever calls the engine's binary messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /**
     * Unlike Flutter's activity, no FlutterView becomes the content here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
        FlutterActivityLaunchConfigs.BackgroundMode.opaque

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
