// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: a named event stream on the
// in-memory BinaryMessenger; the Dart side's listen and cancel reach its StreamHandler.
package io.flutter.plugin.common;

/** A named channel that streams events from the platform to the Dart side. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Serves the Dart side's listen and cancel on this channel; null removes the handler. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Starts and stops the stream when the Dart side listens and cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the platform puts the stream's events. */
    public interface EventSink {
        void success(Object event);
    }
}
