// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: a named channel on the
// in-memory BinaryMessenger; Dart calls reach its handler, invokeMethod reaches the Dart side.
package io.flutter.plugin.common;

/** A named channel for method calls between the platform and the Dart side. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Answers the Dart side's calls on this channel; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Calls {@code method} on the Dart side, which records it. */
    public void invokeMethod(String method, Object arguments) {
        messenger.invokeOnDart(name, new MethodCall(method, arguments));
    }

    /** Handles the Dart side's calls; replies through the result, now or later. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The one reply to a method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
