// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: instead of encoded messages
// to a Dart isolate, it routes calls in memory by channel name; DartSide plays the Dart end.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The engine's messenger. The platform side registers its handlers here through
 * [MethodChannel] and [EventChannel]; [DartSide] calls them and reads what the platform
 * invoked on Dart.
 */
class BinaryMessenger {
    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** The stream each event channel is feeding, while the Dart side listens. */
    private val streams = ConcurrentHashMap<String, DartSide.Stream>()

    /** Every method the platform invoked on the Dart side, oldest first. */
    val invokedOnDart: MutableList<DartSide.Invoked> = CopyOnWriteArrayList()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Records a call the platform made on the Dart side. */
    fun invokeOnDart(channel: String, call: MethodCall) {
        invokedOnDart.add(DartSide.Invoked(channel, call.method, call.arguments))
    }

    /** Runs the channel's handler on the calling thread; a channel without one answers notImplemented. */
    fun dispatch(channel: String, call: MethodCall, reply: DartSide.Reply) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(call, reply)
    }

    /** Starts a stream on the channel; a channel without a handler gives a stream that stays empty. */
    fun listen(channel: String, arguments: Any?): DartSide.Stream {
        val stream = DartSide.Stream()
        val handler = streamHandlers[channel] ?: return stream
        streams[channel] = stream
        handler.onListen(arguments, stream)
        return stream
    }

    /** Stops the channel's stream; its later events are dropped. False when none was running. */
    fun cancel(channel: String, arguments: Any?): Boolean {
        val stream = streams.remove(channel) ?: return false
        stream.active = false
        streamHandlers[channel]?.onCancel(arguments)
        return true
    }
}
