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

    /** The attached plugin of [pluginClass], or null. */
    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    /** Detaches and drops the plugin of [pluginClass]. */
    fun remove(pluginClass: Class<out FlutterPlugin>) {
        plugins.remove(pluginClass)?.onDetachedFromEngine(binding)
    }

    /** Detaches every plugin, newest first. */
    fun removeAll() {
        plugins.keys.reversed().forEach(::remove)
    }

    private companion object {
        const val TAG = "FlutterEngineCxnRegstry"
    }
}
