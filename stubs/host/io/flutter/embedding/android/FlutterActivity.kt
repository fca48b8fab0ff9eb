// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: an Activity that owns one
// FlutterEngine from onCreate to onDestroy and registers the app's plugins the way Flutter does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

/** An activity that shows Flutter: it makes the engine, configures it, and ends it. */
open class FlutterActivity : Activity() {

    /** The engine this activity owns, null before onCreate and after onDestroy. */
    var flutterEngine: FlutterEngine? = null
        private set

    /** The switches for the engine; none unless the app adds some. */
    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this, getFlutterShellArgs())
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Registers the plugins of the app's `io.flutter.plugins.GeneratedPluginRegistrant`, found by reflection. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getDeclaredMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    /** Called before the engine is ended, for the app's own cleanup; Flutter's does nothing. */
    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) = Unit

    override fun onDestroy() {
        super.onDestroy()
        val engine = flutterEngine ?: return
        cleanUpFlutterEngine(engine)
        engine.destroy()
        flutterEngine = null
    }
}
