// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the engine's
// plugins, one per class, attached on add and detached on removal.
package io.flutter.embedding.engine.plugins

import android.util.Log

/** The plugins attached to one engine. */
class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    /** Attaches [plugin]; a second plugin of the same class is ignored, as in Flutter. */
    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) {
            Log.w(TAG, "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine")
            return
        }
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
    }

    /** Detaches every plugin, newest first. */
    fun removeAll() {
        plugins.values.reversed().forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    private companion object {
        const val TAG = "FlutterEngineCxnRegstry"
    }
}
