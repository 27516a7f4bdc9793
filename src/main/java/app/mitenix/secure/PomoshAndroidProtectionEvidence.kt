/*
 * Holds five readiness flags for Android protection, treats protection as proven only when all of
 * them hold, and names those still missing.
 */
package app.mitenix.secure

data class PomoshAndroidProtectionEvidence(
    val controlPlaneReady: Boolean,
    val tunEstablished: Boolean,
    val packetSentToTunnel: Boolean,
    val packetReceivedFromTunnel: Boolean,
    val vpnNetworkValidated: Boolean,
) {
    val isProtectionProven: Boolean
        get() =
            controlPlaneReady &&
                tunEstablished &&
                packetSentToTunnel &&
                packetReceivedFromTunnel &&
                vpnNetworkValidated

    /**
     * Labels follow field order, and the list is empty exactly when isProtectionProven is true.
     */
    fun missingEvidence(): List<String> =
        buildList {
            if (!controlPlaneReady) add("control_plane")
            if (!tunEstablished) add("tun")
            if (!packetSentToTunnel) add("packet_sent")
            if (!packetReceivedFromTunnel) add("packet_received")
            if (!vpnNetworkValidated) add("vpn_validated")
        }
}
