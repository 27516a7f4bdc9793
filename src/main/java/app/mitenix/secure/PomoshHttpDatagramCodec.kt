/*
 * Wraps an IP packet in a CONNECT-IP datagram by putting a zero context byte in front of it, and
 * unwraps it by removing that byte; datagrams with any other context are rejected.
 */
package app.mitenix.secure

object PomoshHttpDatagramCodec {
    private const val CONNECT_IP_CONTEXT_ID = 0

    fun encodeConnectIpDatagram(ipPacket: ByteArray): ByteArray {
        if (ipPacket.isEmpty()) return byteArrayOf()
        return ByteArray(ipPacket.size + 1).also { datagram ->
            datagram[0] = CONNECT_IP_CONTEXT_ID.toByte()
            ipPacket.copyInto(datagram, destinationOffset = 1)
        }
    }

    fun decodeConnectIpDatagram(datagram: ByteArray): ByteArray? {
        // A lone context byte with no payload decodes to null.
        if (datagram.size < 2) return null
        if (datagram[0].toInt() != CONNECT_IP_CONTEXT_ID) return null
        return datagram.copyOfRange(1, datagram.size)
    }
}
