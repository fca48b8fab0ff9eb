// Stand-in for the Dart UI at the far end of Flutter's channels: the start and the tests call
// the platform's method channels, listen to its event channels and read what it invoked on Dart.
package io.flutter.plugin.common

import java.util.concurrent.CopyOnWriteArrayList

/** The Dart end of [messenger]. */
class DartSide(private val messenger: BinaryMessenger) {

    /** A call the platform made on the Dart side through [MethodChannel.invokeMethod]. */
    data class Invoked(val channel: String, val method: String, val arguments: Any?)

    /** An error reply. */
    data class Error(val code: String, val message: String?, val details: Any?)

    /** The reply to one call; the handler may give it later, from any thread. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var error: Error? = null
            private set
        @Volatile var notImplemented = false
            private set

        override fun success(result: Any?) = reply { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            reply { error = Error(errorCode, errorMessage, errorDetails) }

        override fun notImplemented() = reply { notImplemented = true }

        /** A method call is answered once; a second answer is the handler's fault. */
        @Synchronized
        private fun reply(set: () -> Unit) {
            check(!done) { "answered twice" }
            set()
            done = true
        }

        /**
         * Waits up to [timeoutMs] for the reply, running [pump] between looks (e.g. idling the
         * main looper, where the replies are posted). Answers this reply, done or not.
         */
        fun await(timeoutMs: Long = 5_000, pump: () -> Unit = {}): Reply {
            until(timeoutMs, pump) { done }
            return this
        }
    }

    /** What one listen receives, until cancelled. */
    class Stream : EventChannel.EventSink {
        val events: MutableList<Any?> = CopyOnWriteArrayList()

        /** False once cancelled: the sink then drops events. */
        @Volatile var active = true
            internal set

        override fun success(event: Any?) {
            if (active) events.add(event)
        }
    }

    /** Calls [method] on [channel]; the reply may still be pending when this returns. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.dispatch(channel, MethodCall(method, arguments), it) }

    /** Listens to the event channel [channel]. */
    fun listen(channel: String, arguments: Any? = null): Stream = messenger.listen(channel, arguments)

    /** Cancels the listen on [channel]; false when nothing listened. */
    fun cancel(channel: String, arguments: Any? = null): Boolean = messenger.cancel(channel, arguments)

    /** What the platform invoked on the Dart side, oldest first. */
    val invoked: List<Invoked> get() = messenger.invokedOnDart

    companion object {
        /**
         * Runs [pump] and looks at [condition] until it holds or [timeoutMs] passes; answers
         * whether it held.
         */
        fun until(timeoutMs: Long, pump: () -> Unit = {}, condition: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                pump()
                if (condition()) return true
                if (System.currentTimeMillis() >= deadline) return false
                Thread.sleep(5)
            }
        }
    }
}
