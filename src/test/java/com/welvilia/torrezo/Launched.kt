package com.welvilia.torrezo

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.flutter.plugin.common.DartSide
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched with [intent], and its Dart side. */
class Launched(intent: Intent) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)

    /** The answer of [method] on `torrezo/[channel]`, pumping the main looper until it comes. */
    fun ask(channel: String, method: String, args: Any? = null): Any? {
        val reply = dart.call("torrezo/$channel", method, args).await(5_000, ::idle)
        check(reply.done && reply.error == null && !reply.notImplemented) { "$channel.$method: ${reply.error}" }
        return reply.value
    }

    fun close() = controller.pause().stop().destroy()
}

/** The app's tests that launch MainActivity: each launch is closed after the test. */
abstract class Launches {
    protected val app = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<Launched>()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = Launched(intent).also { launched += it }

    @After fun closeLaunched() = launched.forEach { it.close() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
