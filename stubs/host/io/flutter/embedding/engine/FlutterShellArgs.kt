// Stand-in for Flutter's io.flutter.embedding.engine.FlutterShellArgs: the engine's command-line
// switches, read from the launch intent the way Flutter reads them.
package io.flutter.embedding.engine

import android.content.Intent

/** The switches an engine starts with. */
class FlutterShellArgs(args: List<String>) {
    private val args = LinkedHashSet(args)

    fun add(arg: String) {
        args.add(arg)
    }

    fun toArray(): Array<String> = args.toTypedArray()

    companion object {
        /** Intent extras that switch an engine flag on: `true` gives `--<name>`. */
        private val FLAGS = listOf(
            "trace-startup", "start-paused", "disable-service-auth-codes", "use-test-fonts",
            "enable-dart-profiling", "enable-software-rendering", "skia-deterministic-rendering",
            "trace-skia", "trace-systrace", "dump-skp-on-shader-compilation", "cache-sksl",
            "purge-persistent-cache", "verbose-logging",
        )

        /** The switches the launch intent asks for; none for a plain launch. */
        @JvmStatic
        fun fromIntent(intent: Intent): FlutterShellArgs {
            val args = FLAGS.filter { intent.getBooleanExtra(it, false) }.mapTo(ArrayList()) { "--$it" }
            if (intent.hasExtra("enable-impeller")) {
                args.add("--enable-impeller=${intent.getBooleanExtra("enable-impeller", false)}")
            }
            intent.getStringExtra("dart-flags")?.let { args.add("--dart-flags=$it") }
            return FlutterShellArgs(args)
        }
    }
}
