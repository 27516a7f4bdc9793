/*
 * Wraps the native MASQUE core library behind JNI calls. The library load is tried once, and every
 * method checks that flag before calling its native counterpart, returning false, null or a fixed
 * text when the library is absent. Session start and stop, data-plane readiness, UDP datagram
 * exchange and packet encode/decode all act on state held in native code. Encode and decode also
 * require the data plane to be ready.
 */
package app.mitenix.secure

internal class PomoshNativeMasqueCoreBridge {
    companion object {
        /**
         * runCatching turns any load failure into false instead of letting it escape from
         * companion initialization, so a missing library never crashes the caller.
         */
        private val nativeLibraryLoaded: Boolean =
            runCatching {
                System.loadLibrary("mitenix_masque_core")
                true
            }.getOrDefault(false)
    }

    /**
     * The loaded flag is tested first so the native function is never called when its symbols
     * cannot resolve.
     */
    fun isAvailable(): Boolean =
        nativeLibraryLoaded && nativeIsAvailable()

    /**
     * The contract is passed as four separate values, and no native call is made unless the
     * library is available.
     */
    fun startSession(contract: PomoshMasqueCoreContract): Boolean {
        if (!isAvailable()) {
            return false
        }

        return nativeStartSession(
            serverHost = contract.serverHost,
            serverPort = contract.serverPort,
            connectIpPath = contract.connectIpPath,
            mtu = contract.mtu
        )
    }

    /**
     * Guarded only by the load flag, not by isAvailable, so a stop request reaches native code
     * even when the core reports itself unavailable.
     */
    fun stopSession() {
        if (nativeLibraryLoaded) {
            nativeStopSession()
        }
    }

    fun isDataPlaneReady(): Boolean =
        nativeLibraryLoaded && nativeIsDataPlaneReady()

    fun nativeStage(): String {
        if (!nativeLibraryLoaded) {
            return "native_library_not_loaded"
        }
        return nativeGetStage()
    }

    fun nativeCapabilities(): String {
        if (!nativeLibraryLoaded) {
            return "native_library=not_loaded"
        }
        return nativeGetCapabilities()
    }

    /**
     * Empty datagrams are rejected here without crossing into native code.
     */
    fun handleIncomingUdpDatagram(datagram: ByteArray): Boolean {
        if (!nativeLibraryLoaded || datagram.isEmpty()) {
            return false
        }
        return nativeHandleIncomingUdpDatagram(datagram)
    }

    fun nextOutgoingUdpDatagram(): ByteArray? {
        if (!nativeLibraryLoaded) {
            return null
        }
        return nativeNextOutgoingUdpDatagram()
    }

    /**
     * A null from the readiness check looks the same to callers as a null returned by the native
     * call.
     */
    fun encodeOutgoingIpPacket(ipPacket: ByteArray): ByteArray? {
        if (!isDataPlaneReady()) {
            return null
        }
        return nativeEncodeOutgoingIpPacket(ipPacket)
    }

    fun decodeIncomingDatagram(datagram: ByteArray): ByteArray? {
        if (!isDataPlaneReady()) {
            return null
        }
        return nativeDecodeIncomingDatagram(datagram)
    }

    /**
     * Chosen only from the load flag: once loaded, the waiting text is returned whatever the
     * native state is.
     */
    fun unavailableReason(): String {
        if (!nativeLibraryLoaded) {
            return "native_quic_http3_connect_ip_core_not_loaded"
        }
        return "native_quic_http3_connect_ip_core_waiting_for_real_handshake"
    }

    private external fun nativeIsAvailable(): Boolean
    private external fun nativeStartSession(
        serverHost: String,
        serverPort: Int,
        connectIpPath: String,
        mtu: Int
    ): Boolean
    private external fun nativeStopSession()
    private external fun nativeIsDataPlaneReady(): Boolean
    private external fun nativeGetStage(): String
    private external fun nativeGetCapabilities(): String
    private external fun nativeHandleIncomingUdpDatagram(datagram: ByteArray): Boolean
    private external fun nativeNextOutgoingUdpDatagram(): ByteArray?
    private external fun nativeEncodeOutgoingIpPacket(ipPacket: ByteArray): ByteArray?
    private external fun nativeDecodeIncomingDatagram(datagram: ByteArray): ByteArray?
}
