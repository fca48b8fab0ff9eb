// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: no Dart VM runs; it only
// holds the engine's in-memory messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/** The engine's Dart executor: here just the way to its [binaryMessenger]. */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
