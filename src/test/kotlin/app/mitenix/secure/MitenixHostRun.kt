/*
 * Drives PomoshVpnService end to end under Robolectric and prints each step rather than asserting
 * much. It starts the host and a proof endpoints listener, then sends ACTION_START and waits for
 * the protected status. Next it pushes one ICMP echo request into the TUN and reads what comes
 * back. Finally it queries status, stops and waits for disconnected, printing the ">>>" markers to
 * standard out alongside the service's own log lines.
 */
package app.mitenix.secure

import app.mitenix.secure.host.ProofEndpointsStandIn
import app.mitenix.secure.host.ShadowVpnBuilderStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command: runs PomoshVpnService in its host (Robolectric) against the server and proof endpoints stand-ins and
 * prints what it logs and broadcasts. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class MitenixHostRun {
    @Test
    fun run() {
        // Sends Robolectric's captured android.util.Log output to the console as it is written, so
        // the service's log lines appear between the printed steps.
        ShadowLog.stream = System.out
        val host = PomoshVpnServiceHost { println(">>> status broadcast: $it") }
        println(">>> MASQUE server stand-in on 127.0.0.1:${host.server.port()}")
        val proofEndpoints = ProofEndpointsStandIn.start()
        println(">>> proof endpoints stand-in (HTTPS proxy) on 127.0.0.1:${proofEndpoints.port()}")
        try {
            host.command(PomoshVpnActions.ACTION_START)
            host.awaitStatus(PomoshVpnActions.STATUS_PROTECTED)
            // Takes the most recent address given to the VPN builder and drops its /prefix, so the
            // request's source matches the address the tunnel was built with.
            val address = ShadowVpnBuilderStandIn.addresses.last().substringBefore('/')
            val request = echoRequest(address, "10.0.0.1")
            println(">>> echo request into the TUN: $address -> 10.0.0.1, ${request.size} bytes")
            ShadowVpnBuilderStandIn.sendFromApps(request)
            // Waits up to 5 seconds; null means nothing arrived, and that is printed rather than
            // failing the run.
            val reply = ShadowVpnBuilderStandIn.receiveForApps(5_000)
            if (reply == null) {
                println(">>> no echo reply came back from the tunnel")
            } else {
                val parsed = PomoshIpPacket.parse(reply, reply.size)!!
                // reply[20] is the ICMP type byte right after the 20-byte IPv4 header: 0 for an
                // echo reply, 8 if the request came back unchanged.
                println(">>> echo reply from the TUN: ${parsed.source} -> ${parsed.destination}, ${reply.size} bytes, ICMP type ${reply[20]}")
            }
            host.command(PomoshVpnActions.ACTION_QUERY_STATUS)
            host.command(PomoshVpnActions.ACTION_STOP)
            host.awaitStatus(PomoshVpnActions.STATUS_DISCONNECTED)
            println(">>> last status: ${host.statuses.last()}")
        } finally {
            host.close()
            proofEndpoints.close()
        }
    }
}
