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
    private val host = PomoshVpnServiceHost()

    @After
    fun stopService() = host.close()

    private fun serviceLogs() = ShadowLog.getLogsForTag("MitenixVpnService").map { it.msg }

    private fun assignedAddress() = ShadowVpnBuilderStandIn.addresses.last().substringBefore('/')

    @Test
    fun startWithoutActionBuildsTheTunFromTheAssignedAddress() {
        val services = host.app.packageManager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE).setPackage("app.mitenix.secure"), 0)
        assertEquals(listOf(PomoshVpnService::class.java.name), services.map { it.serviceInfo.name })
        host.app.getSharedPreferences("mitenix_runtime_config", Context.MODE_PRIVATE).edit()
            .putString("protection_phrase", "Щит Добряша").commit()

        host.command(null)
        assertEquals("connecting", host.statuses.first())
        assertTrue(ShadowVpnBuilderStandIn.isUp())
        assertEquals(listOf("10.0.0.2/32"), ShadowVpnBuilderStandIn.addresses)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), ShadowVpnBuilderStandIn.dnsServers)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilderStandIn.routes)
        assertEquals(1280, ShadowVpnBuilderStandIn.mtu)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("Щит Добряша", notification.extras.getString(Notification.EXTRA_TITLE))
        host.command(ACTION_STOP)
    }

    @Test
    fun forwardsPacketsForTheAssignedAddressOnly() {
        host.command(ACTION_START)
        val request = echoRequest(assignedAddress(), "10.0.0.1")
        ShadowVpnBuilderStandIn.sendFromApps(request)
        assertEchoReplyTo(request, ShadowVpnBuilderStandIn.receiveForApps(5_000)!!)

        ShadowVpnBuilderStandIn.sendFromApps(echoRequest("10.0.0.99", "10.0.0.1"))
        ShadowVpnBuilderStandIn.sendFromApps(ByteArray(48).also { it[0] = 0x60; it[5] = 8; it[6] = 58 })
        assertNull(ShadowVpnBuilderStandIn.receiveForApps(1_000))
        host.command(ACTION_STOP)
    }

    @Test
    fun queryRebroadcastsTheStatusAndStopDisconnects() {
        host.command(ACTION_START)
        waitFor { serviceLogs().any { it.startsWith("stage=vpn_internet_proof_failed") } }
        host.deliverBroadcasts()
        host.statuses.clear()
        host.command(ACTION_QUERY_STATUS)
        assertEquals(listOf("connecting"), host.statuses)

        host.command(ACTION_STOP)
        assertEquals(listOf("connecting", "disconnected"), host.statuses)
        assertFalse(ShadowVpnBuilderStandIn.isUp())
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun captureFlagMakesTheCoreWriteCaptureLines() {
        File(host.app.filesDir, "enable_e2e_capture.flag").writeText("")
        host.command(ACTION_START)
        val request = echoRequest(assignedAddress(), "10.0.0.1")
        ShadowVpnBuilderStandIn.sendFromApps(request)
        ShadowVpnBuilderStandIn.receiveForApps(5_000)!!
        val lines = File(host.app.filesDir, "e2e_capture/core_capture.log").readLines()
        assertTrue(lines.toString(), lines.containsAll(listOf("sent 32", "received 32")))
        host.command(ACTION_STOP)
    }

    @Test
    fun provenInternetMakesTheTunnelProtected() {
        ProofEndpointsStandIn.start().use {
            host.command(ACTION_START)
            host.awaitStatus("protected")
            // The notification is updated just after the broadcast, on the service's thread.
            waitFor { shadowOf(host.service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) == "Добряш защищает соединение" }
            assertTrue(ShadowLog.getLogsForTag("MitenixLogger").any { it.msg == "VPN_READY" })
            host.command(ACTION_STOP)
        }
    }

    @Test
    fun failedProofsRestartTheTunnelThenGiveUp() {
        host.command(ACTION_START)
        host.awaitStatus("error", timeoutMs = 120_000)
        val logs = serviceLogs()
        assertTrue(logs.any { it.contains("detail=https_generate_204_failed") })
        assertEquals(3, logs.count { it.startsWith("stage=vpn_recovery_start") })
        assertEquals(1, logs.count { it.startsWith("stage=vpn_recovery_give_up") })
        assertEquals(4, ShadowVpnBuilderStandIn.addresses.size)
        assertFalse(ShadowVpnBuilderStandIn.isUp())
        waitFor { shadowOf(host.service).isStoppedBySelf }
    }
}
