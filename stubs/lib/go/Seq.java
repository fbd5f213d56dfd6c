// Stand-in for gomobile's runtime class go.Seq, which the generated valviza binding calls. The
// real one pairs Java objects with native ones by refnum; with no native library here it keeps
// the same pairing in Java: a tracked proxy stays reachable under its refnum while the other
// side holds references to it.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    private static final Map<Integer, Object> refs = new HashMap<>();
    private static final Map<Integer, Integer> counts = new HashMap<>();

    /** Loads the class; the binding calls it before its own static setup. */
    public static void touch() {}

    /** Counts one more reference to refnum held by the other side. */
    public static synchronized void incGoRef(int refnum, Object obj) {
        refs.put(refnum, obj);
        counts.merge(refnum, 1, Integer::sum);
    }

    /** Remembers the Java object that stands for refnum. */
    public static synchronized void trackGoRef(int refnum, Object obj) {
        refs.putIfAbsent(refnum, obj);
    }

    /** A Java object that stands for an object of the other side. */
    public interface Proxy {
        int incRefnum();
    }
}
