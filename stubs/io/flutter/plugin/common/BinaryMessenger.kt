// Stand-in for the Flutter messenger: the host registers a handler per channel name, and the Dart
// side (a test or the run's script) invokes a method on a channel and gets its result back. Calls
// are handed over as objects, without the message codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * What the Dart side does: calls method on channel; a channel with no handler is not implemented,
     * and an exception thrown by the handler is answered as an error reply, as Flutter's channel does.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }
}
