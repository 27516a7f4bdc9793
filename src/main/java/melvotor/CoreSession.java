/*
 * Wraps a native session object known to Seq by an integer reference number, which Seq tracks so
 * the native object stays reachable while this wrapper lives. Instances come from the public
 * constructor, which allocates a new native object, or from the package-private one, which adopts
 * an existing number. After that, every public call goes straight to native code to start or stop
 * the session, move packets in and out, or read its state.
 */
package melvotor;

import go.Seq;

import java.util.Arrays;

public final class CoreSession implements Seq.Proxy {
    /**
     * Fixed for the wrapper's lifetime and the only link to the native object.
     */
    private final int refnum;

    static {
        // Forces Melvotor's static initializer to run, so the native library is set up before any
        // native method here is called.
        Melvotor.touch();
    }

    /**
     * Registers one more native-side reference for this wrapper, then returns the same number so
     * it can be handed across the bridge.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    public CoreSession() {
        this.refnum = __NewCoreSession();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Adopts a native object that already exists instead of allocating one.
     */
    CoreSession(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void startSession(String serverHost, long serverPort, String connectIpPath, long mtu) throws Exception;
    public native long prepareSocket(String serverHost, long serverPort, String connectIpPath, long mtu) throws Exception;
    public native void configureDiagnostics(String directory) throws Exception;
    public native void startPreparedSession() throws Exception;
    public native void stopSession();
    public native boolean isRunning();
    public native boolean isDataPlaneReady();
    public native String assignedIPv4();
    public native String stage();
    public native String lastError();

    public native byte[] encodePacket(byte[] packet) throws Exception;
    public native byte[] decodePacket(byte[] packet) throws Exception;
    public native boolean writePacket(byte[] packet);
    /**
     * Passes a payload length separately, so it need not equal packet.length.
     */
    public native boolean writePacketSized(byte[] packet, long declaredPayloadLen);
    public native byte[] readPacket();
    /**
     * Bounded by both a packet count and a byte total.
     */
    public native byte[] drainPackets(long maxPackets, long maxBytes);
    public native String readDiagnostics();
    private static native int __NewCoreSession();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CoreSession)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CoreSession").append("{");
        return b.append("}").toString();
    }
}
