/*
 * Covers two diagnostics pieces. PomoshAndroidProtectionEvidence is a five-flag record that is
 * proven with all flags set and names the cleared ones. PomoshAndroidBridgeDiagnostics is called
 * without an instance, and its snapshotText lines follow the update calls made on it. The second
 * test matches lines by exact text, so a changed label or value format in the snapshot breaks it.
 */
package app.mitenix.secure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PomoshDiagnosticsTest {
    @Test
    fun protectionEvidenceNamesWhatIsMissing() {
        val all = PomoshAndroidProtectionEvidence(true, true, true, true, true)
        assertTrue(all.isProtectionProven)
        assertEquals(emptyList<String>(), all.missingEvidence())
        // copy clears two flags; missingEvidence is expected to list their short names, tun then
        // vpn_validated.
        val partial = all.copy(tunEstablished = false, vpnNetworkValidated = false)
        assertFalse(partial.isProtectionProven)
        assertEquals(listOf("tun", "vpn_validated"), partial.missingEvidence())
    }

    @Test
    fun bridgeDiagnosticsSnapshotFollowsUpdates() {
        PomoshAndroidBridgeDiagnostics.updateStage("connect_ip_dataplane_ready", true, "masquecore", "127.0.0.1", 7443)
        PomoshAndroidBridgeDiagnostics.updateNativeStage("go_core_started")
        PomoshAndroidBridgeDiagnostics.updateNativeCapabilities("udp")
        PomoshAndroidBridgeDiagnostics.updatePacketSent(84)
        PomoshAndroidBridgeDiagnostics.updateDatagramReceived(85)
        var text = PomoshAndroidBridgeDiagnostics.snapshotText()
        for (line in listOf("Stage: connect_ip_dataplane_ready", "Running: true", "CONNECT-IP data-plane ready: true",
                "Native core stage: go_core_started", "Server host: 127.0.0.1", "Server port: 7443",
                "Last packet bytes: 84", "Last datagram bytes: 85", "Last error: none")) {
            // The expected line is also the assertion message, so a failure names the line that
            // was absent.
            assertTrue(line, text.lines().contains(line))
        }
        // A failure is expected to show the exception's simple class name, switch Running to
        // false, and leave the data-plane ready flag as it was.
        PomoshAndroidBridgeDiagnostics.updateFailure("bridge_failed", IllegalStateException("boom"))
        text = PomoshAndroidBridgeDiagnostics.snapshotText()
        assertTrue(text.contains("Last error: IllegalStateException\n"))
        assertTrue(text.contains("Running: false\n"))
        assertTrue(text.contains("CONNECT-IP data-plane ready: true\n"))
    }
}
