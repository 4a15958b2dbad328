// Stand-in for the Go mobile binding runtime (go.Seq), which is outside code. Like the real runtime it loads
// the native engine library (gojni) when first touched; that library is not part of this project, so here the
// load fails and Rules falls back to the server's legal turns.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
        init();
    }

    /** A Java object whose Go side is counted by reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {}

    private static native void init();

    public static native void incGoRef(int refnum, Proxy obj);

    public static native void trackGoRef(int refnum, Proxy obj);
}
