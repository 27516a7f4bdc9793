/*
 * Runs PomoshVpnService through PomoshVpnServiceHost, with ShadowVpnBuilderStandIn recording the
 * builder's settings and carrying packets between test and service, and MasqueServerStandIn
 * serving addresses and echo replies. Tests drive it with start, stop, query and null actions and
 * observe statuses, logs, notifications and files. One test drives PomoshTransportBridge directly
 * to check a restart while the old worker is still in the packet receiver. Without
 * ProofEndpointsStandIn the internet proof is expected to fail, which the query and give-up tests
 * rely on.
 */
package app.mitenix.secure

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.VpnService
import app.mitenix.secure.PomoshVpnActions.ACTION_QUERY_STATUS
import app.mitenix.secure.PomoshVpnActions.ACTION_START
import app.mitenix.secure.PomoshVpnActions.ACTION_STOP
import app.mitenix.secure.host.ProofEndpointsStandIn
import app.mitenix.secure.host.ShadowVpnBuilderStandIn
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PomoshVpnServiceTest {
    /**
     * A fresh host per test, so each test has its own service, server port and status list; closed
     * in stopService.
     */
    private val host = PomoshVpnServiceHost()

    @After
    fun stopService() = host.close()

    /**
     * Message text of the service's lines under tag MitenixVpnService, used to wait for and count
     * stages.
     */
    private fun serviceLogs() = ShadowLog.getLogsForTag("MitenixVpnService").map { it.msg }

    private fun assignedAddress() = ShadowVpnBuilderStandIn.addresses.last().substringBefore('/')

    @Test
    fun startWithoutActionBuildsTheTunFromTheAssignedAddress() {
        // The service must be the only one in the package that answers the VpnService interface
        // intent.
        val services = host.app.packageManager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE).setPackage("app.mitenix.secure"), 0)
        assertEquals(listOf(PomoshVpnService::class.java.name), services.map { it.serviceInfo.name })
        host.app.getSharedPreferences("mitenix_runtime_config", Context.MODE_PRIVATE).edit()
            .putString("protection_phrase", "Щит Добряша").commit()

        // A null action, as a restart by the system brings, is expected to connect just as
        // ACTION_START does.
        host.command(null)
        waitFor { ShadowVpnBuilderStandIn.isUp() }
        host.deliverBroadcasts()
        assertEquals("connecting", host.statuses.first())
        assertEquals(listOf("10.0.0.2/32"), ShadowVpnBuilderStandIn.addresses)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), ShadowVpnBuilderStandIn.dnsServers)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilderStandIn.routes)
        assertEquals(1280, ShadowVpnBuilderStandIn.mtu)
        // The stored protection phrase is expected as the foreground notification's title.
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("Щит Добряша", notification.extras.getString(Notification.EXTRA_TITLE))
        host.command(ACTION_STOP)
    }

    @Test
    fun forwardsPacketsForTheAssignedAddressOnly() {
        host.command(ACTION_START)
        waitFor { ShadowVpnBuilderStandIn.isUp() }
        val request = echoRequest(assignedAddress(), "10.0.0.1")
        ShadowVpnBuilderStandIn.sendFromApps(request)
        // An echo request from the assigned address is expected back as a valid reply within five
        // seconds.
        assertEchoReplyTo(request, ShadowVpnBuilderStandIn.receiveForApps(5_000)!!)

        // A request from an address other than the assigned one, and a 48-byte IPv6 packet with
        // next header 58 (ICMPv6) and payload length 8, should both be dropped, so nothing comes
        // back within a second.
        ShadowVpnBuilderStandIn.sendFromApps(echoRequest("10.0.0.99", "10.0.0.1"))
        ShadowVpnBuilderStandIn.sendFromApps(ByteArray(48).also { it[0] = 0x60; it[5] = 8; it[6] = 58 })
        assertNull(ShadowVpnBuilderStandIn.receiveForApps(1_000))
        host.command(ACTION_STOP)
    }

    @Test
    fun queryRebroadcastsTheStatusAndStopDisconnects() {
        host.command(ACTION_START)
        // Waits for the first failed internet proof; the status is then expected still to be
        // connecting.
        waitFor { serviceLogs().any { it.startsWith("stage=vpn_internet_proof_failed") } }
        host.deliverBroadcasts()
        // Clears earlier broadcasts so that whatever the query sends is the only entry.
        host.statuses.clear()
        host.command(ACTION_QUERY_STATUS)
        // The query's broadcast is expected to be delivered by the command call itself, without
        // awaitStatus.
        assertEquals(listOf("connecting"), host.statuses)

        host.command(ACTION_STOP)
        host.awaitStatus("disconnected")
        // Stop is expected to add only disconnected after the re-broadcast connecting, take the
        // TUN down and end with stopSelf.
        assertEquals(listOf("connecting", "disconnected"), host.statuses)
        assertFalse(ShadowVpnBuilderStandIn.isUp())
        waitFor { shadowOf(host.service).isStoppedBySelf }
    }

    @Test
    fun startReturnsAtOnceWhileTheServerIsSlowToAnswer() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { slowServer ->
            pointConfigAt(slowServer.localPort, host.app)
            val began = System.currentTimeMillis()
            host.command(ACTION_START)
            assertTrue(System.currentTimeMillis() - began < 5_000)
            slowServer.soTimeout = 5_000
            val request = DatagramPacket(ByteArray(1500), 1500)
            // Skips datagrams until a CONNECT-IP request arrives; after 5 seconds of silence
            // receive throws SocketTimeoutException and the test fails.
            do slowServer.receive(request) while (!String(request.data, 0, request.length).startsWith("CONNECT-IP"))
            val assign = "ADDRESS_ASSIGN 10.0.0.7/32".toByteArray()
            slowServer.send(DatagramPacket(assign, assign.size, request.socketAddress))
            waitFor { ShadowVpnBuilderStandIn.isUp() }
            assertEquals(listOf("10.0.0.7/32"), ShadowVpnBuilderStandIn.addresses)
        }
        host.command(ACTION_STOP)
    }

    @Test
    fun bridgeRestartedAtOnceKeepsItsNewSession() {
        // Builds a bridge on the service instance without going through the service's own start
        // command.
        val bridge = PomoshTransportBridge(host.service, PomoshAndroidRuntimeConfig.load(host.app))
        val inReceiver = CountDownLatch(1)
        val restarted = CountDownLatch(1)
        // A receiver busy with a packet, so that the old worker is still unwinding when the bridge restarts.
        bridge.setPacketReceiver { inReceiver.countDown(); while (restarted.count > 0) Thread.onSpinWait() }
        bridge.start()
        assertTrue(bridge.waitUntilReady(5_000))
        // The echo reply enters the receiver, which signals inReceiver and then spins until
        // restarted is counted down, holding the old worker there.
        assertTrue(bridge.sendPacket(echoRequest(bridge.assignedIpv4Prefix()!!.substringBefore('/'), "10.0.0.1")))
        assertTrue(inReceiver.await(5, TimeUnit.SECONDS))
        // stop and start run while the old worker is still blocked in the receiver; restarted is
        // released only after the new session has begun.
        bridge.stop()
        bridge.start()
        restarted.countDown()
        assertTrue(bridge.waitUntilReady(5_000))
        // Leaves the old worker half a second to finish unwinding; the new session must still
        // report its data plane ready, with the diagnostic summary as failure message.
        Thread.sleep(500)
        assertTrue(bridge.diagnosticSummary(), bridge.isDataPlaneReady())
        bridge.stop()
    }

    @Test
    fun captureFlagMakesTheCoreWriteCaptureLines() {
        // An empty flag file in filesDir is expected to make the core write capture lines under
        // e2e_capture.
        File(host.app.filesDir, "enable_e2e_capture.flag").writeText("")
        host.command(ACTION_START)
        waitFor { ShadowVpnBuilderStandIn.isUp() }
        val request = echoRequest(assignedAddress(), "10.0.0.1")
        ShadowVpnBuilderStandIn.sendFromApps(request)
        ShadowVpnBuilderStandIn.receiveForApps(5_000)!!
        val lines = File(host.app.filesDir, "e2e_capture/core_capture.log").readLines()
        // The expected lines carry byte counts: 32 for the echo request sent and 32 for the reply
        // received.
        assertTrue(lines.toString(), lines.containsAll(listOf("sent 32", "received 32")))
        host.command(ACTION_STOP)
    }

    @Test
    fun provenInternetMakesTheTunnelProtected() {
        // use closes the proof endpoints listener when the block ends, even on failure.
        ProofEndpointsStandIn.start().use {
            host.command(ACTION_START)
            host.awaitStatus("protected")
            // The notification is updated just after the broadcast, on the service's thread.
            waitFor { shadowOf(host.service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) == "Добряш защищает соединение" }
            // VPN_READY is expected through MitenixLogger, which logs at info level under tag
            // MitenixLogger.
            assertTrue(ShadowLog.getLogsForTag("MitenixLogger").any { it.msg == "VPN_READY" })
            host.command(ACTION_STOP)
        }
    }

    @Test
    fun failedProofsRestartTheTunnelThenGiveUp() {
        host.command(ACTION_START)
        // The long timeout leaves room for every round of failed proofs and restarts before error
        // arrives.
        host.awaitStatus("error", timeoutMs = 120_000)
        val logs = serviceLogs()
        assertTrue(logs.any { it.contains("detail=https_generate_204_failed") })
        // Three restarts then one give-up, as the policy allows; each restart builds the TUN
        // again, so four addresses are recorded counting the first.
        assertEquals(3, logs.count { it.startsWith("stage=vpn_recovery_start") })
        assertEquals(1, logs.count { it.startsWith("stage=vpn_recovery_give_up") })
        assertEquals(4, ShadowVpnBuilderStandIn.addresses.size)
        // After giving up, the TUN is down and the service stops itself.
        assertFalse(ShadowVpnBuilderStandIn.isUp())
        waitFor { shadowOf(host.service).isStoppedBySelf }
    }
}
