/*
 * Runs a native core session for a CONNECT-IP tunnel and reports progress through lastStage and
 * lastError. start creates the session, optionally turns on diagnostics and prepares a socket. It
 * then has the caller's callback protect that socket's fd, and only after that starts the session.
 * A failure at any step stops the session and clears it. Once started, callers write outbound IP
 * packets and read inbound ones singly or in batches; a batch arrives as one length-prefixed frame
 * that is split here. Every I/O method returns false, null or empty when there is no session, and
 * stop clears the session and the empty-poll counter.
 */
package app.mitenix.secure

import android.util.Log
import melvotor.CoreSession
import melvotor.Melvotor

class PomoshGoMasqueCoreBridge {
    /**
     * Set during start before the socket is prepared, so that each failure path can stop the
     * session; it is cleared on every failure and on stop.
     */
    private var session: CoreSession? = null
    /**
     * Counts consecutive batch reads that returned nothing; it is reset by any non-empty batch and
     * by stop.
     */
    private var emptyReadPolls = 0L

    /**
     * Marked volatile so other threads read the latest stage; only this class sets it.
     */
    @Volatile
    var lastStage: String = "not_started"
        private set

    @Volatile
    var lastError: String = ""
        private set

    fun start(
        contract: PomoshMasqueCoreContract,
        diagnosticsDir: String?,
        protectSocketFd: (Int) -> Boolean,
    ): Boolean {
        lastStage = "go_core_start_requested"
        lastError = ""
        return runCatching {
            Log.i(
                TAG,
                "stage=$lastStage host=${contract.serverHost} port=${contract.serverPort} path=${contract.connectIpPath} mtu=${contract.mtu}",
            )
            lastStage = "go_core_session_create"
            // A null result returns false from start at once and stores no session, so nothing
            // needs stopping.
            val nextSession = Melvotor.newCoreSession()
                ?: return fail("go_core_session_null", "newCoreSession returned null")
            session = nextSession
            Log.i(TAG, "stage=$lastStage ok session=${nextSession.javaClass.name}")

            val diagnosticsPath = diagnosticsDir?.trim().orEmpty()
            if (diagnosticsPath.isNotEmpty()) {
                nextSession.configureDiagnostics(diagnosticsPath)
                Log.i(TAG, "stage=go_core_diagnostics_enabled directory=$diagnosticsPath")
            }

            lastStage = "go_core_prepare_socket"
            // The port and mtu are widened to Long for the native call, and the returned fd is
            // narrowed back to Int.
            val fd = nextSession.prepareSocket(
                contract.serverHost,
                contract.serverPort.toLong(),
                contract.connectIpPath,
                contract.mtu.toLong(),
            ).toInt()
            if (fd < 0) {
                nextSession.stopSession()
                session = null
                return fail("go_core_prepare_socket_bad_fd", "prepareSocket returned $fd")
            }
            Log.i(TAG, "stage=go_core_prepare_socket_fd fd=$fd")

            // The callback must protect the fd before startPreparedSession is called, so the order
            // of these steps must stay as it is.
            lastStage = "go_core_android_protect_fd"
            val protected = protectSocketFd(fd)
            Log.i(TAG, "stage=$lastStage fd=$fd protected=$protected")
            if (!protected) {
                nextSession.stopSession()
                session = null
                return fail("go_core_android_protect_fd_failed", "VpnService.protect(fd=$fd) returned false")
            }

            lastStage = "go_core_start_prepared_session"
            nextSession.startPreparedSession()
            Log.i(TAG, "stage=$lastStage result=ok")
            lastStage = "go_core_started"
            true
        }.getOrElse { throwable ->
            runCatching { session?.stopSession() }
            session = null
            fail("go_core_exception", "${throwable.javaClass.name}: ${throwable.message}", throwable)
        }
    }

    fun stop() {
        val local = session ?: return
        try {
            lastStage = "go_core_stop_session"
            local.stopSession()
            Log.i(TAG, "stage=$lastStage ok")
        } catch (throwable: Throwable) {
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=$lastStage failed error=$lastError", throwable)
        } finally {
            session = null
            emptyReadPolls = 0L
            lastStage = "go_core_stopped"
        }
    }

    fun isDataPlaneReady(): Boolean {
        val local = session ?: return false
        return runCatching {
            // The stage moves to ready only on a true result; a false result leaves the stage
            // unchanged.
            local.isDataPlaneReady().also { ready ->
                if (ready) lastStage = "go_core_data_plane_ready"
            }
        }.getOrElse { throwable ->
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=go_core_data_plane_check_failed error=$lastError", throwable)
            false
        }
    }

    fun assignedIpv4Prefix(): String? {
        val local = session ?: return null
        return runCatching {
            // A blank or all-whitespace answer becomes null, so callers get either a trimmed
            // prefix or null.
            local.assignedIPv4()?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrElse { throwable ->
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=go_core_assigned_ipv4_failed error=$lastError", throwable)
            null
        }
    }

    fun writePacket(ipPacket: ByteArray, size: Int = ipPacket.size): Boolean {
        val local = session ?: return false
        // A larger reused buffer can be sent by giving its filled length: size 60 with a 2048-byte
        // buffer passes, while 0 or 2049 returns false without calling the session.
        if (size <= 0 || size > ipPacket.size) return false
        return runCatching {
            local.writePacketSized(ipPacket, size.toLong()).also { accepted ->
                if (!accepted) {
                    // Uses the session's own error text when it is not blank, and otherwise falls
                    // back to a fixed message.
                    lastError = local.lastError().orEmpty().ifBlank { "writePacket returned false" }
                    Log.e(TAG, "stage=go_core_write_packet_false size=$size error=$lastError")
                }
            }
        }.getOrElse { throwable ->
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=go_core_write_packet_failed error=$lastError", throwable)
            false
        }
    }

    fun readPacket(): ByteArray? {
        val local = session ?: return null
        return runCatching {
            local.readPacket()
        }.getOrElse { throwable ->
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=go_core_read_packet_failed error=$lastError", throwable)
            null
        }
    }

    fun readPacketBatch(maxPackets: Int = 64): List<ByteArray> {
        val local = session ?: return emptyList()
        return runCatching {
            parseDrainedPackets(
                local.drainPackets(
                    maxPackets.toLong(),
                    MAX_DRAIN_BYTES,
                ),
            ).also { packets ->
                if (packets.isNotEmpty()) {
                    emptyReadPolls = 0L
                } else {
                    emptyReadPolls += 1L
                    // Logs on the first empty poll and then on every 10,000th, for example at
                    // polls 1, 10000 and 20000, which keeps idle polling from flooding the log.
                    if (emptyReadPolls == 1L || emptyReadPolls % EMPTY_POLL_LOG_INTERVAL == 0L) {
                        Log.i(
                            TAG,
                            "stage=go_core_read_packet_batch_empty polls=$emptyReadPolls diagnostics=${local.readDiagnostics()}",
                        )
                    }
                }
            }
        }.getOrElse { throwable ->
            lastError = "${throwable.javaClass.name}: ${throwable.message}"
            Log.e(TAG, "stage=go_core_read_packet_batch_failed error=$lastError", throwable)
            emptyList()
        }
    }

    // Frame is a sequence of packets, each prefixed with a 2-byte big-endian length.
    private fun parseDrainedPackets(frame: ByteArray?): List<ByteArray> {
        if (frame == null || frame.isEmpty()) return emptyList()
        val packets = mutableListOf<ByteArray>()
        var offset = 0
        // A single trailing byte cannot hold a length, so it is ignored.
        while (offset + 2 <= frame.size) {
            // For example, bytes 0x01 0x2C give a length of 300.
            val packetSize = ((frame[offset].toInt() and 0xFF) shl 8) or
                (frame[offset + 1].toInt() and 0xFF)
            offset += 2
            // A zero length or a packet that runs past the end stops parsing, and the rest of the
            // frame is dropped; the packets parsed before that point are kept.
            if (packetSize <= 0 || offset + packetSize > frame.size) break
            // Each packet is copied out of the frame into its own array.
            packets += frame.copyOfRange(offset, offset + packetSize)
            offset += packetSize
        }
        return packets
    }

    /**
     * Records the stage and the message, logs them, and always returns false, so callers can write
     * return fail(...).
     */
    private fun fail(stage: String, message: String, throwable: Throwable? = null): Boolean {
        lastStage = stage
        lastError = message
        if (throwable == null) Log.e(TAG, "stage=$stage error=$message") else Log.e(TAG, "stage=$stage error=$message", throwable)
        return false
    }

    companion object {
        private const val TAG = "MitenixGoCore"
        private const val EMPTY_POLL_LOG_INTERVAL = 10_000L
        private const val MAX_DRAIN_BYTES = 256L * 1024L
    }
}
