/*
 * Runs a connect-IP session for a VpnService on a daemon worker thread. start() resets state and
 * launches the worker, which builds the contract from config, sends a protected UDP probe, starts
 * the core driver, polls for its data plane, then hands batches of incoming IP packets to the
 * packet receiver until running clears. Outgoing packets enter through sendPacket once the data
 * plane is ready. The worker and callers share the running and ready flags, stage, error and
 * assigned prefix; failAndNotify and the worker's cleanup take the bridge's monitor and do nothing
 * for a worker a newer start has replaced. The state receiver must be set before readiness to see
 * its single true call.
 */
package app.mitenix.secure

import android.net.VpnService
import android.util.Log
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

internal class PomoshTransportBridge(
    private val vpnService: VpnService,
    private val config: PomoshAndroidRuntimeConfig,
) {
    companion object {
        private const val TAG = "MitenixBridge"
        private const val DIAGNOSTIC_MARKER_FILE = "enable_e2e_capture.flag"
        private const val DIAGNOSTIC_CAPTURE_DIRECTORY = "e2e_capture"
    }

    private val running = AtomicBoolean(false)
    private val dataPlaneReady = AtomicBoolean(false)
    private var worker: Thread? = null
    /**
     * Decided once at construction: the capture path is set only when the marker exists as a
     * regular file in filesDir, otherwise the driver gets null.
     */
    private val diagnosticsDir: String? =
        File(vpnService.filesDir, DIAGNOSTIC_MARKER_FILE)
            .takeIf { it.isFile }
            ?.let { File(vpnService.filesDir, DIAGNOSTIC_CAPTURE_DIRECTORY).absolutePath }
    /**
     * Each socket fd the driver reports is passed to VpnService.protect so its traffic is kept out
     * of the tunnel; the result is logged and returned to the driver.
     */
    private val masqueCoreDriver: PomoshMasqueCoreDriver = PomoshAndroidMasqueCoreDriver(
        diagnosticsDir = diagnosticsDir,
        protectSocketFd = { fd ->
            val protected = vpnService.protect(fd)
            Log.i(TAG, "stage=bridge_android_protect_fd fd=$fd protected=$protected")
            protected
        }
    )
    /**
     * Holds the contract for the current session; the worker's cleanup and stop() both clear it.
     */
    private var coreContract: PomoshMasqueCoreContract? = null

    /**
     * Volatile so the worker sees a receiver set from another thread on its next batch or
     * readiness check without locking.
     */
    @Volatile private var packetReceiver: ((ByteArray) -> Unit)? = null
    @Volatile private var stateReceiver: ((Boolean) -> Unit)? = null
    /**
     * Lets the worker's finally block tell a requested stop from a failure when logging how it
     * ended.
     */
    @Volatile private var stoppedByUser = false

    /**
     * Written by the worker, by waitUntilReady and by failAndNotify, and read by diagnosticSummary
     * from any thread.
     */
    @Volatile var lastStage: String = "not_started"
        private set

    @Volatile var lastError: String = ""
        private set

    @Volatile private var assignedIpv4Prefix: String = ""

    fun setStateReceiver(receiver: ((Boolean) -> Unit)?) {
        stateReceiver = receiver
    }

    fun setPacketReceiver(receiver: ((ByteArray) -> Unit)?) {
        packetReceiver = receiver
    }

    /**
     * Both flags are needed because stop clears running at once, while ready is set only after a
     * valid prefix arrives.
     */
    fun isDataPlaneReady(): Boolean = running.get() && dataPlaneReady.get()

    @Synchronized
    fun start() {
        // getAndSet together with @Synchronized makes a second start during a live session a
        // logged no-op.
        if (running.getAndSet(true)) {
            Log.i(TAG, "stage=bridge_start_ignored already_running=true ready=${dataPlaneReady.get()}")
            return
        }

        // Resets per-session state before the worker exists, so a new session never reads values
        // left by the previous one.
        stoppedByUser = false
        dataPlaneReady.set(false)
        assignedIpv4Prefix = ""
        lastStage = "bridge_start_requested"
        lastError = ""
        Log.i(TAG, "stage=$lastStage")
        diagnosticsDir?.let { directory ->
            Log.i(TAG, "stage=bridge_diagnostics_enabled directory=$directory")
        }

        worker = Thread {
            try {
                runConnectIpSession()
            } catch (t: InterruptedException) {
                // Interrupts come from stop() waking the sleeps in the session loops; only the
                // stage is recorded, and the state receiver is not called.
                lastStage = "bridge_interrupted"
                Log.i(TAG, "stage=$lastStage")
            } catch (t: Throwable) {
                // Any other error ends the session through failAndNotify, which clears the flags
                // and reports false.
                failAndNotify("bridge_exception", "${t.javaClass.name}: ${t.message}", t)
            } finally {
                // This cleanup runs on every worker exit: normal return, failure or interrupt, unless
                // a later start has replaced this worker, whose session it then leaves alone.
                synchronized(this@PomoshTransportBridge) {
                    if (isReplacedWorker()) return@Thread
                    dataPlaneReady.set(false)
                    masqueCoreDriver.stop()
                    coreContract = null
                    assignedIpv4Prefix = ""
                    running.set(false)
                }
                // Outside the lock, so a stop that lands after cleanup may still be logged as a
                // user stop.
                if (stoppedByUser) {
                    lastStage = "bridge_stopped_by_user"
                    Log.i(TAG, "stage=$lastStage")
                } else {
                    Log.e(TAG, "stage=$lastStage finished error=$lastError")
                }
            }
        }.apply {
            name = "MitenixAndroidConnectIpBridge"
            // Daemon so a worker still sleeping or polling does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun runConnectIpSession() {
        lastStage = "bridge_contract_build"
        val contract = PomoshMasqueCoreContract.fromConfig(config)
        coreContract = contract
        Log.i(
            TAG,
            "stage=$lastStage host=${contract.serverHost} port=${contract.serverPort} path=${contract.connectIpPath} mtu=${contract.mtu}",
        )

        // An invalid contract fails before any socket is opened or the driver is started.
        if (!contract.isValidPrimaryMasque()) {
            failAndNotify("bridge_contract_invalid", "invalid primary MASQUE contract")
            return
        }

        // A probe failure only records stage and error; the session goes on, and the next stage
        // overwrites lastStage.
        sendProtectedUdpProbe(contract)

        lastStage = "bridge_driver_start_before_tun"
        Log.i(TAG, "stage=$lastStage")
        val started = masqueCoreDriver.start(contract)
        if (!started) {
            failAndNotify("bridge_driver_start_failed", "MASQUE core driver returned false")
            return
        }

        lastStage = "bridge_wait_data_plane"
        Log.i(TAG, "stage=$lastStage")

        // Polls every 100 ms; leaving early because of stop still reports the elapsed wait as a failure.
        var polls = 0
        // 200 polls of 100 ms give a budget of 20 s, so a full timeout reports 200 * 100 = 20000
        // ms.
        while (running.get() && polls < 200) {
            if (masqueCoreDriver.isDataPlaneReady()) {
                // A null prefix becomes an empty string; if parse yields null, the session fails.
                // The stored value is the trimmed text, not the parsed result.
                val assignedPrefix = masqueCoreDriver.assignedIpv4Prefix()?.trim().orEmpty()
                val parsedPrefix = PomoshAssignedIpv4.parse(assignedPrefix)
                if (parsedPrefix == null) {
                    failAndNotify(
                        "bridge_assigned_ipv4_missing",
                        "CONNECT-IP did not provide a valid IPv4 ADDRESS_ASSIGN prefix: $assignedPrefix"
                    )
                    return
                }
                assignedIpv4Prefix = assignedPrefix
                dataPlaneReady.set(true)
                lastStage = "bridge_data_plane_ready_before_tun"
                Log.i(TAG, "stage=$lastStage assigned_ipv4=$assignedPrefix")
                // Invoked once, on the worker thread, after the ready flag is set, so a receiver
                // that checks isDataPlaneReady sees true.
                stateReceiver?.invoke(true)
                lastStage = "bridge_packet_loop_waiting_tun"
                Log.i(TAG, "stage=$lastStage")

                while (running.get()) {
                    // Up to 64 packets per read. An empty batch sleeps 1 ms to avoid spinning, a
                    // batch with no receiver is logged and dropped, and empty packets inside a
                    // batch are skipped.
                    val batch = masqueCoreDriver.readIncomingIpPackets(maxPackets = 64)
                    val receiver = packetReceiver
                    if (batch.isNotEmpty() && receiver != null) {
                        for (packet in batch) {
                            if (packet.isNotEmpty()) {
                                receiver.invoke(packet)
                            }
                        }
                    } else if (batch.isNotEmpty()) {
                        Log.e(TAG, "stage=bridge_packet_batch_no_tun_receiver count=${batch.size}")
                    } else {
                        Thread.sleep(1)
                    }
                }
                // The packet loop ends only when running clears, so this return reports no
                // failure.
                return
            }

            Thread.sleep(100)
            polls++
        }

        // Reached when 200 polls pass without readiness, or when running clears during the wait.
        failAndNotify("bridge_data_plane_timeout", "data plane not ready after ${polls * 100} ms")
    }

    /**
     * Sends one datagram from a fresh protected socket, such as the payload MITENIX_UDP_PROBE_443
     * for port 443. A failed host lookup or send is caught and recorded.
     */
    private fun sendProtectedUdpProbe(contract: PomoshMasqueCoreContract) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            val protected = vpnService.protect(socket)
            val payload = "MITENIX_UDP_PROBE_${contract.serverPort}".toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(
                payload,
                payload.size,
                InetAddress.getByName(contract.serverHost),
                contract.serverPort
            )
            socket.send(packet)
            Log.i(
                TAG,
                "stage=bridge_protected_udp_probe_sent protected=$protected host=${contract.serverHost} port=${contract.serverPort} bytes=${payload.size}"
            )
        } catch (t: Throwable) {
            lastStage = "bridge_protected_udp_probe_failed"
            lastError = "${t.javaClass.name}: ${t.message}"
            Log.e(TAG, "stage=$lastStage error=$lastError", t)
        } finally {
            // Runs on success and on failure, so the probe socket never outlives this call.
            socket?.close()
        }
    }

    /**
     * A blank stored prefix is reported as null.
     */
    fun assignedIpv4Prefix(): String? = assignedIpv4Prefix.takeIf(String::isNotBlank)

    /**
     * Checks every 100 ms until the data plane is ready, the deadline passes, or the session has
     * ended with an error. An interrupt returns false without changing state.
     */
    fun waitUntilReady(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isDataPlaneReady()) return true
            // A user stop can leave lastError empty, so the wait then runs to the deadline and
            // reports a timeout.
            if (!running.get() && lastError.isNotBlank()) return false
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                return false
            }
        }
        // The error is written before the stage changes so the message keeps the stage the session
        // had reached.
        lastError = "control-plane bootstrap timeout after ${timeoutMs}ms; $lastStage"
        lastStage = "bridge_wait_until_ready_timeout"
        Log.e(TAG, "stage=$lastStage error=$lastError")
        return false
    }

    fun sendPacket(packet: ByteArray, size: Int = packet.size): Boolean {
        // size must lie in 1..packet.size, so 0 or 1501 on a 1500-byte array returns false without
        // reaching the driver.
        if (!running.get() || !dataPlaneReady.get() || size <= 0 || size > packet.size) {
            return false
        }

        return masqueCoreDriver.writeOutgoingIpPacket(ipPacket = packet, size = size)
    }

    /**
     * Clears the flags first so the worker loops exit, interrupts any sleep, and stops the driver
     * directly without waiting. Nulling worker lets the old worker's cleanup still run unless a
     * new start assigns another worker first.
     */
    fun stop() {
        stoppedByUser = true
        running.set(false)
        dataPlaneReady.set(false)
        Log.i(TAG, "stage=bridge_stop_requested")
        try {
            worker?.interrupt()
        } catch (t: Throwable) {
            Log.e(TAG, "stage=bridge_interrupt_failed error=${t.message}", t)
        }
        masqueCoreDriver.stop()
        coreContract = null
        assignedIpv4Prefix = ""
        worker = null
    }

    /**
     * Example output while waiting: stage=bridge_wait_data_plane error= ready=false running=true
     * assigned_ipv4=
     */
    fun diagnosticSummary(): String {
        return buildString {
            append("stage=")
            append(lastStage)
            append(" error=")
            append(lastError)
            append(" ready=")
            append(dataPlaneReady.get())
            append(" running=")
            append(running.get())
            append(" assigned_ipv4=")
            append(assignedIpv4Prefix)
        }
    }

    /** True on a worker that stop() and a later start() have replaced with another. */
    private fun isReplacedWorker(): Boolean = worker != null && worker !== Thread.currentThread()

    /**
     * Shares the bridge's lock with start() and the worker's cleanup. A replaced worker's failure
     * is dropped so it cannot overwrite the state of the newer session.
     */
    @Synchronized
    private fun failAndNotify(stage: String, message: String, throwable: Throwable? = null) {
        if (isReplacedWorker()) return
        lastStage = stage
        lastError = message
        dataPlaneReady.set(false)
        running.set(false)

        if (throwable != null) {
            Log.e(TAG, "stage=$stage error=$message", throwable)
        } else {
            Log.e(TAG, "stage=$stage error=$message")
        }

        // Called after the flags are cleared and while the lock is held, so the receiver runs on
        // the failing thread and sees running as false.
        stateReceiver?.invoke(false)
    }
}
