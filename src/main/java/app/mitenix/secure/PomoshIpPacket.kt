/*
 * Reads the version, protocol and addresses from a raw IP header, giving text addresses for
 * logging or routing checks. parse picks IPv4 or IPv6 from the high nibble of the first byte, and
 * returns null for any other version or a buffer that is too short.
 */
package app.mitenix.secure

data class PomoshIpPacket(
    val version: Int,
    val protocol: Int,
    val source: String,
    val destination: String,
    val size: Int,
) {
    companion object {
        fun parse(buffer: ByteArray, size: Int): PomoshIpPacket? {
            if (size < 1 || size > buffer.size) return null
            // For example, a first byte of 0x45 gives version 4 with a header length field of 5.
            return when ((buffer[0].toInt() ushr 4) and 0x0f) {
                4 -> parseIpv4(buffer, size)
                6 -> parseIpv6(buffer, size)
                else -> null
            }
        }

        private fun parseIpv4(buffer: ByteArray, size: Int): PomoshIpPacket? {
            if (size < 20) return null
            // The low nibble counts 32-bit words, so 5 gives 20 bytes; values below 5 are rejected
            // as impossible.
            val headerSize = (buffer[0].toInt() and 0x0f) * 4
            if (headerSize < 20 || size < headerSize) return null
            return PomoshIpPacket(
                version = 4,
                protocol = buffer[9].toInt() and 0xff,
                source = ipv4ToString(buffer, offset = 12),
                destination = ipv4ToString(buffer, offset = 16),
                size = size,
            )
        }

        private fun parseIpv6(buffer: ByteArray, size: Int): PomoshIpPacket? {
            if (size < 40) return null
            return PomoshIpPacket(
                version = 6,
                protocol = buffer[6].toInt() and 0xff,
                source = ipv6ToString(buffer, offset = 8),
                destination = ipv6ToString(buffer, offset = 24),
                size = size,
            )
        }

        private fun ipv4ToString(buffer: ByteArray, offset: Int): String {
            return listOf(
                buffer[offset].toInt() and 0xff,
                buffer[offset + 1].toInt() and 0xff,
                buffer[offset + 2].toInt() and 0xff,
                buffer[offset + 3].toInt() and 0xff,
            ).joinToString(".")
        }

        private fun ipv6ToString(buffer: ByteArray, offset: Int): String {
            // Each of the eight groups is printed in hex without leading zeros or zero
            // compression, for example 2001:db8:0:0:0:0:0:1.
            return (0 until 16 step 2).joinToString(":") { index ->
                val high = buffer[offset + index].toInt() and 0xff
                val low = buffer[offset + index + 1].toInt() and 0xff
                ((high shl 8) or low).toString(16)
            }
        }
    }
}
