// Stand-in for Flutter's io.flutter.embedding.engine.FlutterShellArgs: the engine's command-line
// switches.
package io.flutter.embedding.engine

/** The switches an engine starts with. */
class FlutterShellArgs {
    private val args = LinkedHashSet<String>()

    fun add(arg: String) {
        args.add(arg)
    }

    fun toArray(): Array<String> = args.toTypedArray()
}
