// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the engine's
// plugins, attached on add and detached on removal.
package io.flutter.embedding.engine.plugins

/** The plugins attached to one engine. */
class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()

    /** Attaches [plugin]. */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    /** Detaches every plugin, newest first. */
    fun removeAll() {
        plugins.reversed().forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
