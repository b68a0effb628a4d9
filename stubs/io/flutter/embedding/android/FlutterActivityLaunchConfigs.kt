// Stand-in for the Flutter embedding's launch settings: the host's background mode.
package io.flutter.embedding.android

object FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}
