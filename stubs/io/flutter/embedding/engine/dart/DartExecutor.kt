// Stand-in for the Flutter engine's Dart executor: the messenger between the Dart side and the host.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
