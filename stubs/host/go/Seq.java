// Stand-in for gomobile's go.Seq, the Java half of the Go bridge: it loads no native library, and
// there is no Go side whose objects Java's references would keep alive.
package go;

/** gomobile's reference bookkeeping between Java and Go. */
public final class Seq {
    private Seq() {
    }

    /** Makes sure the static setup ran; there is none to run here. */
    public static void touch() {
    }

    /** Adds a reference to the Go object {@code refnum}; no Go object exists here. */
    public static void incGoRef(int refnum, Proxy obj) {
    }

    /** Records {@code obj} as the Java proxy of the Go object {@code refnum}; nothing to record. */
    public static void trackGoRef(int refnum, Proxy obj) {
    }

    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
