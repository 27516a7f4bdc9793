/*
 * Relays IPv4 packets in both directions between an Android TUN descriptor and a
 * PomoshTransportBridge. start() opens an output stream on the descriptor, registers
 * writePacketToTun as the bridge's packet receiver, starts the bridge, and launches a daemon
 * thread. That thread reads the descriptor, keeps only well-formed IPv4, and passes each packet to
 * sendPacket. Packets from the bridge are written back only if they are well-formed IPv4 addressed
 * to the assigned client address. Both directions share the running flag, which stop() clears, and
 * snapshot() exposes the atomic counters that record each outcome, with logging sampled by count.
 */
package app.mitenix.secure

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class PomoshAndroidPacketForwarder(
    private val tunInterface: ParcelFileDescriptor,
    private val transportBridge: PomoshTransportBridge,
    assignedIpv4: PomoshAssignedIpv4,
) {
    /**
     * Copied so later changes to the caller's octet array cannot change which destination address
     * inbound packets must match.
     */
    private val vpnClientIpv4Octets = assignedIpv4.octets.copyOf()

    /**
     * Set true by start() and cleared by stop() or by a reader failure; both the reader loop and
     * writePacketToTun check it.
     */
    private val running = AtomicBoolean(false)
    private var readerWorker: Thread? = null
    private var tunOutput: FileOutputStream? = null
    private val packetsFromTun = AtomicLong(0)
    private val packetsToTun = AtomicLong(0)
    /**
     * Shared by both directions: invalid reads, failed sends, rejected inbound packets and failed
     * TUN writes all add to it.
     */
    private val packetsDropped = AtomicLong(0)
    private val rawReadsFromTun = AtomicLong(0)
    private val sendOkToCore = AtomicLong(0)
    private val sendFailedToCore = AtomicLong(0)
    /**
     * Counts every rejected read whose version nibble is not 6, including malformed version-4
     * packets.
     */
    private val dropNotIp = AtomicLong(0)
    private val dropIpv6 = AtomicLong(0)

    fun start() {
        // getAndSet turns a second call into a no-op even when two threads race; after a reader
        // failure the flag is false again, so start() can run once more.
        if (running.getAndSet(true)) {
            Log.i(TAG, "stage=packet_forwarder_start_ignored already_running=true")
            return
        }
        Log.i(TAG, "stage=packet_forwarder_start")
        // Created before the receiver is registered because writePacketToTun writes through this
        // stream.
        tunOutput = FileOutputStream(tunInterface.fileDescriptor)
        // Installed before transportBridge.start() is called, so the receiver is already in place
        // when the bridge starts.
        transportBridge.setPacketReceiver { packet ->
            writePacketToTun(packet)
        }
        transportBridge.start()
        readerWorker = Thread {
            Log.i(TAG, "stage=packet_forwarder_reader_thread_started")
            // One buffer is reused for every read, so each step below works only on its first size
            // bytes.
            val buffer = ByteArray(MAX_TUN_PACKET_SIZE)
            try {
                FileInputStream(tunInterface.fileDescriptor).use { input ->
                    while (running.get()) {
                        val size = input.read(buffer)
                        // A zero or negative result is skipped and the loop simply reads again.
                        if (size <= 0) {
                            continue
                        }
                        val rawReadCount = rawReadsFromTun.incrementAndGet()
                        if (shouldSamplePacketLog(rawReadCount)) {
                            Log.i(
                                TAG,
                                "stage=packet_forwarder_read_from_tun count=$rawReadCount size=$size",
                            )
                        }
                        if (!isValidOutgoingIpv4Packet(buffer, size)) {
                            packetsDropped.incrementAndGet()
                            // The version nibble is read again only to pick a drop counter; for a
                            // first byte of 0x60 it gives 6 and counts as IPv6.
                            val version = if (size > 0) (buffer[0].toInt() ushr 4) and 0x0f else 0
                            val dropCount =
                                when (version) {
                                    6 -> dropIpv6.incrementAndGet()
                                    else -> dropNotIp.incrementAndGet()
                                }
                            if (shouldSamplePacketLog(dropCount)) {
                                Log.e(
                                    TAG,
                                    "stage=packet_forwarder_drop_invalid_ip count=$dropCount version=$version size=$size",
                                )
                            }
                            continue
                        }
                        // size, not the buffer length, bounds what is passed on, because bytes
                        // beyond it may be left over from earlier, longer reads.
                        val sent = transportBridge.sendPacket(buffer, size)
                        if (sent) {
                            val total = packetsFromTun.incrementAndGet()
                            val ok = sendOkToCore.incrementAndGet()
                            if (shouldSamplePacketLog(ok)) {
                                Log.i(
                                    TAG,
                                    "stage=packet_forwarder_send_to_core_ok count=$ok packets_from_tun=$total size=$size",
                                )
                            }
                        } else {
                            packetsDropped.incrementAndGet()
                            val failed = sendFailedToCore.incrementAndGet()
                            if (shouldSamplePacketLog(failed)) {
                                Log.e(
                                    TAG,
                                    "stage=packet_forwarder_send_to_core_failed count=$failed size=$size bridge=${transportBridge.diagnosticSummary()}",
                                )
                            }
                        }
                    }
                }
            } catch (interrupted: InterruptedException) {
                Log.i(TAG, "stage=packet_forwarder_interrupted")
            } catch (error: Throwable) {
                Log.e(
                    TAG,
                    "stage=packet_forwarder_exception error=${error::class.java.name}: ${error.message}",
                    error,
                )
                // Any other error ends the reader and clears the flag, so writePacketToTun also
                // starts dropping inbound packets.
                running.set(false)
            }
        }.apply {
            name = "MitenixPacketForwarder"
            // Being a daemon, the thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
    }

    /**
     * Can be called whether or not start() ran; each risky step has its own try, so a failure in
     * one still lets the rest run.
     */
    fun stop() {
        Log.i(TAG, "stage=packet_forwarder_stop")
        running.set(false)
        try {
            readerWorker?.interrupt()
        } catch (error: Throwable) {
            Log.e(TAG, "stage=packet_forwarder_interrupt_failed error=${error.message}", error)
        }
        try {
            tunOutput?.close()
        } catch (error: Throwable) {
            Log.e(TAG, "stage=packet_forwarder_tun_output_close_failed error=${error.message}", error)
        }
        transportBridge.setPacketReceiver(null)
        tunOutput = null
        readerWorker = null
    }

    /**
     * Each counter is read separately, so values taken while traffic flows may not match each
     * other exactly.
     */
    fun snapshot(): Map<String, Any?> {
        return mapOf(
            "running" to running.get(),
            "packets_from_tun" to packetsFromTun.get(),
            "packets_to_tun" to packetsToTun.get(),
            "packets_dropped" to packetsDropped.get(),
            "raw_reads_from_tun" to rawReadsFromTun.get(),
            "send_ok_to_core" to sendOkToCore.get(),
            "send_failed_to_core" to sendFailedToCore.get(),
            "drop_not_ip" to dropNotIp.get(),
            "drop_ipv6" to dropIpv6.get(),
        )
    }

    /**
     * Receives packets from the bridge; a packet is written only while running and only if it
     * passes the inbound checks.
     */
    private fun writePacketToTun(packet: ByteArray) {
        if (!running.get()) {
            return
        }
        if (!isValidInboundIpv4Packet(packet)) {
            packetsDropped.incrementAndGet()
            return
        }
        try {
            // After validation this lies between the header length and packet.size, so only the IP
            // datagram is written: a 1500-byte array whose header says 60 writes 60 bytes.
            val totalLength = ipv4TotalLength(packet, packet.size)
            tunOutput?.write(packet, 0, totalLength)
            val total = packetsToTun.incrementAndGet()
            if (shouldSamplePacketLog(total)) {
                Log.i(
                    TAG,
                    "stage=packet_forwarder_write_tun_ok count=$total size=$totalLength",
                )
            }
        } catch (error: Throwable) {
            packetsDropped.incrementAndGet()
            Log.e(
                TAG,
                "stage=packet_forwarder_write_tun_failed error=${error::class.java.name}: ${error.message}",
                error,
            )
        }
    }

    /**
     * Requires 20 to 1280 bytes, version 4, a header length of at least 20 that fits in the read,
     * and a total length between the header length and the read size.
     */
    private fun isValidOutgoingIpv4Packet(buffer: ByteArray, size: Int): Boolean {
        if (size < IPV4_MIN_HEADER || size > MAX_TUN_PACKET_SIZE) {
            return false
        }
        val version = (buffer[0].toInt() ushr 4) and 0x0f
        if (version != 4) {
            return false
        }
        // IHL counts 32-bit words: a first byte of 0x45 gives 5 * 4 = 20 bytes, and 0x4F gives 60.
        val headerLengthBytes = (buffer[0].toInt() and 0x0f) * 4
        if (headerLengthBytes < IPV4_MIN_HEADER || headerLengthBytes > size) {
            return false
        }
        // A total-length field of zero falls back to size and so passes the final check.
        val totalLength = ipv4TotalLength(buffer, size)
        return headerLengthBytes <= totalLength && totalLength <= size
    }

    /**
     * Applies the same structural checks as the outgoing path with no upper size limit, and also
     * requires the destination address in bytes 16-19 to equal the assigned client address.
     */
    private fun isValidInboundIpv4Packet(packet: ByteArray): Boolean {
        if (packet.size < IPV4_MIN_HEADER) {
            return false
        }
        val version = (packet[0].toInt() ushr 4) and 0x0f
        if (version != 4) {
            return false
        }
        val headerLengthBytes = (packet[0].toInt() and 0x0f) * 4
        if (headerLengthBytes < IPV4_MIN_HEADER || headerLengthBytes > packet.size) {
            return false
        }
        val totalLength = ipv4TotalLength(packet, packet.size)
        if (headerLengthBytes > totalLength || totalLength > packet.size) {
            return false
        }
        return (packet[16].toInt() and 0xff) == vpnClientIpv4Octets[0] &&
            (packet[17].toInt() and 0xff) == vpnClientIpv4Octets[1] &&
            (packet[18].toInt() and 0xff) == vpnClientIpv4Octets[2] &&
            (packet[19].toInt() and 0xff) == vpnClientIpv4Octets[3]
    }

    /**
     * Reads bytes 2-3 big-endian: 0x05 and 0xDC give 1500, and a zero field yields fallback
     * instead.
     */
    private fun ipv4TotalLength(packet: ByteArray, fallback: Int): Int {
        return (((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff))
            .takeIf { it > 0 }
            ?: fallback
    }

    /**
     * Returns a copy with total length, IPv4 header checksum and UDP or TCP checksum rewritten,
     * trimmed to the total length; a packet that is too short, not version 4 or with a bad header
     * length comes back as the same array.
     */
    private fun normalizeIpv4PacketForTun(packet: ByteArray): ByteArray {
        if (packet.size < IPV4_MIN_HEADER) {
            return packet
        }
        val normalized = packet.copyOf()
        val version = (normalized[0].toInt() ushr 4) and 0x0f
        if (version != 4) {
            return packet
        }
        val headerLengthBytes = (normalized[0].toInt() and 0x0f) * 4
        if (headerLengthBytes < IPV4_MIN_HEADER || normalized.size < headerLengthBytes) {
            return packet
        }
        // An out-of-range field is replaced by the array size: 0 or 2000 in a 100-byte array
        // becomes 100.
        val totalLength =
            (((normalized[2].toInt() and 0xff) shl 8) or (normalized[3].toInt() and 0xff))
                .takeIf { it in headerLengthBytes..normalized.size }
                ?: normalized.size
        normalized[2] = ((totalLength ushr 8) and 0xff).toByte()
        normalized[3] = (totalLength and 0xff).toByte()

        // The checksum field must be zero while summing, because the header checksum is defined
        // over the header with that field cleared.
        normalized[10] = 0
        normalized[11] = 0
        val headerChecksum = checksum16(normalized, 0, headerLengthBytes)
        normalized[10] = ((headerChecksum ushr 8) and 0xff).toByte()
        normalized[11] = (headerChecksum and 0xff).toByte()

        val protocol = normalized[9].toInt() and 0xff
        val transportLength = totalLength - headerLengthBytes
        when {
            // The UDP checksum sits at offset 6; a computed 0 is stored as 0xFFFF because in UDP a
            // zero checksum means none was sent.
            protocol == 17 && transportLength >= 8 -> {
                normalized[headerLengthBytes + 6] = 0
                normalized[headerLengthBytes + 7] = 0
                val transportChecksum =
                    transportChecksumIpv4(normalized, headerLengthBytes, totalLength, protocol)
                        .takeIf { it != 0 }
                        ?: 0xFFFF
                normalized[headerLengthBytes + 6] = ((transportChecksum ushr 8) and 0xff).toByte()
                normalized[headerLengthBytes + 7] = (transportChecksum and 0xff).toByte()
            }
            // The TCP checksum sits at offset 16, so a full 20-byte TCP header is required before
            // touching it.
            protocol == 6 && transportLength >= 20 -> {
                normalized[headerLengthBytes + 16] = 0
                normalized[headerLengthBytes + 17] = 0
                val transportChecksum =
                    transportChecksumIpv4(normalized, headerLengthBytes, totalLength, protocol)
                normalized[headerLengthBytes + 16] = ((transportChecksum ushr 8) and 0xff).toByte()
                normalized[headerLengthBytes + 17] = (transportChecksum and 0xff).toByte()
            }
        }
        return if (totalLength == normalized.size) normalized else normalized.copyOf(totalLength)
    }

    /**
     * Computes the ones'-complement sum of the pseudo-header plus the segment from offset to
     * totalLength; an odd last byte is padded with zero as the low byte.
     */
    private fun transportChecksumIpv4(
        data: ByteArray,
        offset: Int,
        totalLength: Int,
        protocol: Int,
    ): Int {
        // Pseudo-header: IPv4 source and destination addresses, protocol and transport length.
        var sum = 0
        sum = add16(sum, data, 12, 4)
        sum = add16(sum, data, 16, 4)
        sum = fold16(sum + protocol)
        sum = fold16(sum + (totalLength - offset))
        var index = offset
        while (index + 1 < totalLength) {
            sum = fold16(sum + (((data[index].toInt() and 0xff) shl 8) or (data[index + 1].toInt() and 0xff)))
            index += 2
        }
        if (index < totalLength) {
            sum = fold16(sum + ((data[index].toInt() and 0xff) shl 8))
        }
        return sum.inv() and 0xffff
    }

    /**
     * Computes the Internet checksum over length bytes starting at offset, padding an odd last
     * byte the same way.
     */
    private fun checksum16(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var index = offset
        val end = offset + length
        while (index + 1 < end) {
            sum = fold16(sum + (((data[index].toInt() and 0xff) shl 8) or (data[index + 1].toInt() and 0xff)))
            index += 2
        }
        if (index < end) {
            sum = fold16(sum + ((data[index].toInt() and 0xff) shl 8))
        }
        return sum.inv() and 0xffff
    }

    /**
     * Adds whole 16-bit words to a running sum without complementing it; a trailing odd byte is
     * not added, and the callers here pass length 4.
     */
    private fun add16(sumStart: Int, data: ByteArray, offset: Int, length: Int): Int {
        var sum = sumStart
        var index = offset
        val end = offset + length
        while (index + 1 < end) {
            sum = fold16(sum + (((data[index].toInt() and 0xff) shl 8) or (data[index + 1].toInt() and 0xff)))
            index += 2
        }
        return sum
    }

    /**
     * Folds carries back into the low 16 bits: 0x1FFFE becomes 0xFFFE + 0x1 = 0xFFFF.
     */
    private fun fold16(value: Int): Int {
        var sum = value
        while ((sum ushr 16) != 0) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        return sum
    }

    private fun logTcpPacketFromTun(packet: ByteArray) {
        logTcpPacket("packet_forwarder_tcp_from_tun", packet)
    }

    private fun logTcpPacketBeforeTunWrite(packet: ByteArray) {
        logTcpPacket("packet_forwarder_tcp_before_tun", packet)
    }

    /**
     * Logs only IPv4 TCP packets that have a full 20-byte TCP header and at least one of SYN, ACK,
     * RST, FIN or PSH set; all other packets return silently.
     */
    private fun logTcpPacket(stage: String, packet: ByteArray) {
        if (packet.size < IPV4_MIN_HEADER + 20) {
            return
        }
        val version = (packet[0].toInt() ushr 4) and 0x0f
        if (version != 4) {
            return
        }
        val headerLengthBytes = (packet[0].toInt() and 0x0f) * 4
        if (headerLengthBytes < IPV4_MIN_HEADER || packet.size < headerLengthBytes + 20) {
            return
        }
        if ((packet[9].toInt() and 0xff) != 6) {
            return
        }
        val srcPort =
            ((packet[headerLengthBytes].toInt() and 0xff) shl 8) or
                (packet[headerLengthBytes + 1].toInt() and 0xff)
        val dstPort =
            ((packet[headerLengthBytes + 2].toInt() and 0xff) shl 8) or
                (packet[headerLengthBytes + 3].toInt() and 0xff)
        // The flags byte is at offset 13 of the TCP header; the masks below test single bits of
        // it.
        val flags = packet[headerLengthBytes + 13].toInt()
        val syn = (flags and 0x02) != 0
        val ack = (flags and 0x10) != 0
        val rst = (flags and 0x04) != 0
        val fin = (flags and 0x01) != 0
        val psh = (flags and 0x08) != 0
        if (!syn && !ack && !rst && !fin && !psh) {
            return
        }
        val src =
            "${packet[12].toInt() and 0xff}.${packet[13].toInt() and 0xff}." +
                "${packet[14].toInt() and 0xff}.${packet[15].toInt() and 0xff}"
        val dst =
            "${packet[16].toInt() and 0xff}.${packet[17].toInt() and 0xff}." +
                "${packet[18].toInt() and 0xff}.${packet[19].toInt() and 0xff}"
        Log.i(
            TAG,
            "stage=$stage src=$src:$srcPort dst=$dst:$dstPort syn=$syn ack=$ack rst=$rst fin=$fin psh=$psh size=${packet.size}",
        )
    }

    /**
     * Logs the first eight events of each counter, then every 4096th: counts 1 to 8, 4096, 8192
     * and so on.
     */
    private fun shouldSamplePacketLog(count: Long): Boolean {
        return count <= 8 || count % PACKET_LOG_SAMPLE_INTERVAL == 0L
    }

    companion object {
        private const val TAG = "MitenixPacketForwarder"
        /**
         * Sets the reader buffer size and the upper bound that outgoing packets must not exceed.
         */
        private const val MAX_TUN_PACKET_SIZE = 1280
        private const val IPV4_MIN_HEADER = 20
        private const val PACKET_LOG_SAMPLE_INTERVAL = 4096L
    }
}
