// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: only the members that
// melvotor/*.java call. Like the real one it loads the native library "gojni" when first used.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** Java references held on each Go object, by its refnum. */
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /** A Java proxy of an object that lives on the native side, known there by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Empty; calling it only forces the static block above to run. */
    public static void touch() {}

    /** Counts one more reference to the native object before its refnum is handed out. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Ties a new proxy to its native object. */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.putIfAbsent(refnum, 1);
    }
}
