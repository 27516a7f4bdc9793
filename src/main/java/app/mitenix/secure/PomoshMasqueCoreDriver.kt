/*
 * Declares the operations a MASQUE core driver offers: start from a contract, exchange IP packets,
 * report readiness and assigned IPv4 prefix, stop, and summarize diagnostics.
 */
package app.mitenix.secure

internal interface PomoshMasqueCoreDriver {
    fun start(contract: PomoshMasqueCoreContract): Boolean
    fun readIncomingIpPacket(): ByteArray?
    fun readIncomingIpPackets(maxPackets: Int = 64): List<ByteArray>
    fun writeOutgoingIpPacket(
        ipPacket: ByteArray,
        size: Int = ipPacket.size
    ): Boolean
    fun isDataPlaneReady(): Boolean
    fun assignedIpv4Prefix(): String?
    fun stop()
    fun diagnosticSummary(): String = "stage=unknown error=unknown"
}
