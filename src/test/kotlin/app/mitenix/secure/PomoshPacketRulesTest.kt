/*
 * Unit checks for the packet-level helpers, none of which touch the network. They cover
 * PomoshAssignedIpv4 parsing an address/prefix string and PomoshMasqueCoreContract built from a
 * runtime config. They also cover PomoshIpPacket reading IPv4 and IPv6 headers, the size and
 * version limits of PomoshConnectIpPacketContract on TUN reads, and the context-id byte of
 * PomoshHttpDatagramCodec.
 */
package app.mitenix.secure

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PomoshPacketRulesTest {
    private fun ipv4(size: Int = 28) = ByteArray(size).also {
        it[0] = 0x45
        it[9] = 1
        byteArrayOf(10, 0, 0, 2, 1, 1, 1, 1).copyInto(it, 12)
    }

    @Test
    fun assignedIpv4ParsesPrefixAndRefusesMalformed() {
        val parsed = PomoshAssignedIpv4.parse(" 10.0.0.7/32 ")!!
        assertEquals("10.0.0.7", parsed.address)
        assertEquals(32, parsed.prefixLength)
        assertArrayEquals(intArrayOf(10, 0, 0, 7), parsed.octets)
        // Each should be refused: null, empty, no prefix, an octet over 255, a prefix over 32, and
        // only three octets; the input doubles as the failure message.
        for (bad in listOf(null, "", "10.0.0.7", "10.0.256.7/32", "10.0.0.7/33", "10.0.0/24")) {
            assertNull(bad, PomoshAssignedIpv4.parse(bad))
        }
    }

    @Test
    fun contractFromConfigIsValidOnlyForMasqueCoreWithHost() {
        val config = PomoshAndroidRuntimeConfig("127.0.0.1", 443, "masquecore", "x")
        val contract = PomoshMasqueCoreContract.fromConfig(config)
        assertEquals("/.well-known/masque/ip", contract.connectIpPath)
        assertEquals(1280, contract.mtu)
        assertTrue(contract.isValidPrimaryMasque())
        // A blank host, a backend other than masquecore, and port 0 each make the contract
        // invalid.
        assertFalse(PomoshMasqueCoreContract.fromConfig(config.copy(serverHost = " ")).isValidPrimaryMasque())
        assertFalse(PomoshMasqueCoreContract.fromConfig(config.copy(backend = "wireguard")).isValidPrimaryMasque())
        assertFalse(PomoshMasqueCoreContract.fromConfig(config.copy(serverPort = 0)).isValidPrimaryMasque())
    }

    @Test
    fun ipPacketsAreReadAndTunContractRefusesOversizeAndUnknownVersion() {
        val v4 = PomoshIpPacket.parse(ipv4(), 28)!!
        assertEquals(PomoshIpPacket(4, 1, "10.0.0.2", "1.1.1.1", 28), v4)
        // IPv6: 0x60 is version 6 and byte 6 is next header 17 (UDP); bytes 8 to 23 are the
        // source, so 0x0d at 9 and 1 at 23 give d::1, and 2 at 39 gives destination ::2, written
        // in Java's uncompressed form.
        val v6bytes = ByteArray(40).also { it[0] = 0x60; it[6] = 17; it[9] = 0x0d; it[23] = 1; it[39] = 2 }
        assertEquals(PomoshIpPacket(6, 17, "d:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:2", 40), PomoshIpPacket.parse(v6bytes, 40))
        // A length of 19 is shorter than the 20-byte IPv4 header, so parse returns null.
        assertNull(PomoshIpPacket.parse(ipv4(), 19))

        // Only the first 28 of the 64 buffer bytes count, and the payload is cut to that length.
        val contract = PomoshConnectIpPacketContract.fromTunPacket(ipv4(64), 28)!!
        assertEquals(28, contract.payload.size)
        assertEquals(v4, contract.ipPacket)
        // 1500 bytes exceeds the 1280 MTU seen above and is expected to be refused; 0x55 claims IP
        // version 5 and is refused too.
        assertNull(PomoshConnectIpPacketContract.fromTunPacket(ipv4(1500), 1500))
        assertNull(PomoshConnectIpPacketContract.fromTunPacket(ipv4().also { it[0] = 0x55 }, 28))
    }

    @Test
    fun httpDatagramsCarryContextZero() {
        val packet = ipv4()
        val datagram = PomoshHttpDatagramCodec.encodeConnectIpDatagram(packet)
        // Context id 0 fits in one byte, so the datagram is a zero byte followed by the packet
        // unchanged.
        assertEquals(0, datagram[0].toInt())
        assertArrayEquals(packet, PomoshHttpDatagramCodec.decodeConnectIpDatagram(datagram))
        // An empty packet encodes to nothing, not a bare context byte; a lone zero byte and a
        // non-zero context id both decode to null.
        assertEquals(0, PomoshHttpDatagramCodec.encodeConnectIpDatagram(byteArrayOf()).size)
        assertNull(PomoshHttpDatagramCodec.decodeConnectIpDatagram(byteArrayOf(0)))
        assertNull(PomoshHttpDatagramCodec.decodeConnectIpDatagram(byteArrayOf(1, 0x45)))
    }
}
