// Stand-in for the Flutter engine: it holds the Dart executor whose messenger carries the method
// channels between the Dart side and the host.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's engine, this one runs no Dart code.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
