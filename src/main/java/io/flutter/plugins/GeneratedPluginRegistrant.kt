package io.flutter.plugins

import com.torrezo.lama_core.LamaCorePlugin
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's plugins with the engine; FlutterActivity finds it by reflection. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(LamaCorePlugin())
    }
}
