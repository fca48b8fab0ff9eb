// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: one call from the Dart side,
// its method name and its arguments (already decoded: no codec runs in memory).
package io.flutter.plugin.common;

import java.util.Map;

/** A method call from the Dart side: the method's name and its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The arguments, cast to the type the caller expects. */
    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /**
     * The value under {@code key} when the arguments are a map, null when they are null;
     * any other arguments are a ClassCastException, as in Flutter.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        throw new ClassCastException();
    }
}
