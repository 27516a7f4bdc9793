package app.mitenix.secure

import app.mitenix.secure.host.MasqueServerStandIn
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PomoshAndroidMasqueCoreDriverTest {
    /**
     * Port 0 binds a free port; JUnit makes a new instance for each test, so each test gets its
     * own server, closed in closeServer.
     */
    private val server = MasqueServerStandIn.start(0)

    @After
    fun closeServer() = server.close()

    private fun contractFor(port: Int): PomoshMasqueCoreContract {
        pointConfigAt(port)
        return PomoshMasqueCoreContract.fromConfig(PomoshAndroidRuntimeConfig.load(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun startsThroughTheServerAndCarriesAnEchoRequest() {
        val protectedFds = mutableListOf<Int>()
        // The protect callback records each descriptor it is handed and reports success; the test
        // then expects exactly one, numbered above the standard streams 0 to 2.
        val driver = PomoshAndroidMasqueCoreDriver(diagnosticsDir = null) { protectedFds += it; true }
        assertTrue(driver.start(contractFor(server.port())))
        assertEquals(1, protectedFds.size)
        assertTrue(protectedFds[0] > 2)
        waitFor { driver.isDataPlaneReady() }
        // A fresh server numbers addresses from .2 by the count of clients already assigned, so
        // its first client socket gets 10.0.0.2.
        assertEquals("10.0.0.2/32", driver.assignedIpv4Prefix())

        val request = echoRequest("10.0.0.2", "10.0.0.1")
        assertTrue(driver.writeOutgoingIpPacket(request))
        // singleOrNull gives null for zero or several packets, so waitFor keeps polling until the
        // driver hands back exactly one.
        assertEchoReplyTo(request, waitFor { driver.readIncomingIpPackets().singleOrNull() })

        driver.stop()
        assertFalse(driver.isDataPlaneReady())
        assertFalse(driver.writeOutgoingIpPacket(request))
    }

    @Test
    fun refusedProtectAndSilentServerLeaveTheDriverNotReady() {
        val refused = PomoshAndroidMasqueCoreDriver(diagnosticsDir = null) { false }
        assertFalse(refused.start(contractFor(server.port())))
        assertEquals("go_core_android_protect_fd_failed", refused.lastStage)
        assertFalse(refused.isDataPlaneReady())

        // A bound socket that never replies: start itself is expected to succeed, but with no
        // ADDRESS_ASSIGN the data plane stays unready and no prefix is known.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { silent ->
            val driver = PomoshAndroidMasqueCoreDriver(diagnosticsDir = null) { true }
            assertTrue(driver.start(contractFor(silent.localPort)))
            // Leaves 300 ms for any reply to take effect before checking that readiness is still
            // false.
            Thread.sleep(300)
            assertFalse(driver.isDataPlaneReady())
            assertEquals("go_core_started", driver.lastStage)
            assertEquals(null, driver.assignedIpv4Prefix())
            driver.stop()
        }
    }
}
