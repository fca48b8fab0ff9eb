// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin: a plugin the engine
// attaches and detaches, with the binding it hands over.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/** A plugin of the engine: attached when added to its registry, detached when removed. */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine gives a plugin: the application context and the engine's messenger. */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
    )
}
