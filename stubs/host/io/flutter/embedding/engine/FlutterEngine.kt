// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart VM and no renderer;
// it holds the in-memory messenger, the plugin registry and the switches it was started with.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

/** One engine: its messenger, its plugins and its [shellArgs]. */
class FlutterEngine(context: Context, val shellArgs: FlutterShellArgs) {
    val dartExecutor = DartExecutor()

    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger),
    )

    /** Ends the engine: its plugins are detached. */
    fun destroy() {
        plugins.removeAll()
    }
}
