/*
 * Entry point to the native library; its static block readies Seq, then runs native setup.
 */
package melvotor;

import go.Seq;

public abstract class Melvotor {
    private Melvotor() {}

    public static native String providerName();
    public static native String protocolFamily();
    public static native CoreSession newCoreSession();
    private static native void _init();
    static {
        Seq.touch();
        _init();
    }
    /**
     * Empty; calling it forces the static block to run first.
     */
    public static void touch() {}
}
