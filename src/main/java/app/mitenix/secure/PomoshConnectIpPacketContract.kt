/*
 * Wraps a packet read from the TUN device as a CONNECT-IP datagram with context 0 and a 1280-byte
 * limit. fromTunPacket parses the first size bytes, copies them into the payload, and returns the
 * contract only if isValidForConnectIp holds.
 */
package app.mitenix.secure

data class PomoshConnectIpPacketContract(
  val datagramContextId: Int,
  val mtu: Int,
  val payload: ByteArray,
  val ipPacket: PomoshIpPacket,
) {
  /**
   * A 1300-byte payload fails here because it exceeds the mtu, so fromTunPacket returns null for
   * it.
   */
  val isValidForConnectIp: Boolean
    get() =
      datagramContextId == CONNECT_IP_DATAGRAM_CONTEXT_ID &&
        payload.isNotEmpty() &&
        payload.size <= mtu &&
        ipPacket.size == payload.size &&
        (ipPacket.version == 4 || ipPacket.version == 6)

  companion object {
    private const val CONNECT_IP_MTU = 1280
    private const val CONNECT_IP_DATAGRAM_CONTEXT_ID = 0

    fun fromTunPacket(buffer: ByteArray, size: Int): PomoshConnectIpPacketContract? {
      val packet = PomoshIpPacket.parse(buffer, size) ?: return null
      val contract =
        PomoshConnectIpPacketContract(
          datagramContextId = CONNECT_IP_DATAGRAM_CONTEXT_ID,
          mtu = CONNECT_IP_MTU,
          payload = buffer.copyOf(size),
          ipPacket = packet,
        )
      return contract.takeIf { it.isValidForConnectIp }
    }
  }
}
