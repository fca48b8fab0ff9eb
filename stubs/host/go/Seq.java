// Stand-in for gomobile's go.Seq, the Java half of the Go bridge: it loads no native library
// and only counts the references Java holds to Go objects, which the Go side would keep alive.
package go;

import java.util.HashMap;
import java.util.Map;

/** gomobile's reference bookkeeping between Java and Go. */
public final class Seq {
    /** Java's references to each Go object, by its (negative) Go refnum. */
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {
    }

    /** Makes sure the static setup ran; there is none to run here. */
    public static void touch() {
    }

    /** Adds a reference to the Go object {@code refnum}, handed to Go by {@code obj}. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Records {@code obj} as the Java proxy of the Go object {@code refnum}. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        if (refnum > 0) throw new RuntimeException("trackGoRef called with Java refnum " + refnum);
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
