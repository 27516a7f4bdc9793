/*
 * Runs a foreground VPN service that starts a transport bridge and waits for it to be ready. It
 * then establishes an IPv4 full-tunnel TUN from the address the bridge assigns, starts packet
 * forwarding and keeps checking that the internet can be reached. Start and stop intents run in
 * order on one command thread, while the reachability checks, recovery and give-up each run on
 * their own daemon thread. A session generation counter ties each worker to one session, and
 * teardown bumps it so stale workers exit. After each failure the recovery policy chooses to wait,
 * restart the tunnel or fall back to the ordinary network.
 */
package app.mitenix.secure

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PomoshVpnService : VpnService() {
    /**
     * Lets only one start attempt run at a time; the finally block in startMitenixVpn always
     * clears it.
     */
    private val startInProgress = AtomicBoolean(false)
    /**
     * Shared by requestRecovery and failToOrdinaryInternet, so at most one restart or give-up
     * thread runs at a time. Each clears it in its finally block.
     */
    private val recoveryInProgress = AtomicBoolean(false)
    private val recoveryPolicy = PomoshAndroidRecoveryPolicy()
    /**
     * Taken only by teardownRuntime, so teardowns from the stop, recovery, give-up and destroy
     * paths run one at a time.
     */
    private val runtimeLock = Any()
    /**
     * One daemon thread runs start and stop commands in the order they arrive, and it does not
     * keep the process alive.
     */
    private val commandExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MitenixAndroidCommands").apply { isDaemon = true }
    }

    /**
     * These are the runtime pieces of the live session. startMitenixVpn sets them, and
     * teardownRuntime clears them together.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private var packetForwarder: PomoshAndroidPacketForwarder? = null
    private var transportBridge: PomoshTransportBridge? = null
    private var proofWorker: Thread? = null
    /**
     * Bumped once when a start begins and once per teardown. Workers compare the value they
     * captured with it to tell whether their session is still live.
     */
    @Volatile
    private var sessionGeneration: Long = 0
    /**
     * Set by a stop command or by onDestroy, and cleared only by a new start command. While it is
     * set, starts, recovery and give-up do nothing.
     */
    @Volatile
    private var stoppedByUser: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without an action, is treated as a start.
        when (intent?.action ?: PomoshVpnActions.ACTION_START) {
            PomoshVpnActions.ACTION_START -> {
                Log.i(TAG, "stage=vpn_action_start")
                MitenixLogger.i("VPN_ACTION_START")
                // The notification goes up on the calling thread before the queued start runs.
                startForeground(NOTIFICATION_ID, buildNotification("Добряш подключается"))
                // The start can wait up to CONTROL_PLANE_TIMEOUT_MS, so it runs off the main thread;
                // starts and stops share one thread and keep the order they came in.
                commandExecutor.execute {
                    // A start command clears the stop flag and resets the recovery counters here,
                    // so it calls startMitenixVpn with resetRecovery false.
                    stoppedByUser = false
                    recoveryPolicy.reset()
                    startMitenixVpn(resetRecovery = false)
                }
            }
            // A stop is queued behind any pending start, so a start that is already running
            // finishes before the teardown.
            PomoshVpnActions.ACTION_STOP -> commandExecutor.execute { stopMitenixVpn() }
            // Status queries are answered at once from the last broadcast value and are not
            // queued.
            PomoshVpnActions.ACTION_QUERY_STATUS -> broadcastMitenixStatus(currentStatus)
        }
        // With START_NOT_STICKY, Android does not recreate the service by itself if the process is
        // killed.
        return START_NOT_STICKY
    }

    /**
     * Builds one session in order: bridge ready, assigned IPv4 parsed, TUN established, forwarder
     * started, then the reachability monitor. Each failing step reports to handleTransportFailure
     * with this start's generation and returns, and the finally block releases startInProgress on
     * every path. When resetRecovery is true, the recovery counters are cleared first.
     */
    private fun startMitenixVpn(resetRecovery: Boolean) {
        // A start that arrives while another is running, such as a recovery restart overlapping a
        // command start, is dropped and not queued.
        if (!startInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "stage=vpn_start_ignored start_in_progress=true")
            return
        }
        try {
            if (resetRecovery) recoveryPolicy.reset()
            if (stoppedByUser) {
                Log.i(TAG, "stage=vpn_start_ignored stopped_by_user=true")
                return
            }
            // An existing TUN means a session is already up, so the current status is sent again
            // instead of building a second session.
            if (tunInterface != null) {
                Log.i(TAG, "stage=vpn_already_has_tun status=$currentStatus")
                broadcastMitenixStatus(currentStatus)
                return
            }
            // The old monitor is interrupted and the generation is bumped, so workers from an
            // earlier session now see themselves as stale.
            stopProofWorker()
            val generation = nextSessionGeneration()
            broadcastMitenixStatus(PomoshVpnActions.STATUS_CONNECTING)
            updateForegroundNotification("Добряш проверяет соединение")
            PomoshAndroidRuntimeConfig.saveDefaultIfEmpty(this)
            val runtimeConfig = PomoshAndroidRuntimeConfig.load(this)
            Log.i(TAG, "stage=vpn_runtime_config host=${runtimeConfig.serverHost} port=${runtimeConfig.serverPort} backend=${runtimeConfig.backend}")

            // The bridge starts before the TUN exists, so its control-plane traffic is not routed
            // into a tunnel that is not up yet. A bridge left by a failed start is stopped first.
            transportBridge?.stop()
            transportBridge = PomoshTransportBridge(this, runtimeConfig).also {
                Log.i(TAG, "stage=vpn_bridge_start_before_tun")
                it.start()
            }
            // A false result and a null bridge both count as not ready. The 25 second timeout is
            // the longest wait in a start.
            if (transportBridge?.waitUntilReady(CONTROL_PLANE_TIMEOUT_MS) != true) {
                val summary = "control_plane_not_ready ${transportBridge?.diagnosticSummary()}"
                Log.e(TAG, "stage=vpn_bridge_not_ready_before_tun $summary")
                handleTransportFailure(generation, summary)
                return
            }

            // If parse yields null, the start ends as a transport failure before any TUN exists.
            val assignedIpv4 = PomoshAssignedIpv4.parse(transportBridge?.assignedIpv4Prefix())
            if (assignedIpv4 == null) {
                val summary = "assigned_ipv4_invalid ${transportBridge?.diagnosticSummary()}"
                Log.e(TAG, "stage=vpn_assigned_ipv4_invalid $summary")
                handleTransportFailure(generation, summary)
                return
            }
            Log.i(TAG, "stage=vpn_bridge_ready_before_tun assigned_ipv4=${assignedIpv4.address}/${assignedIpv4.prefixLength}")

            val builder = Builder()
                .setSession("Добряш")
                .addAddress(assignedIpv4.address, assignedIpv4.prefixLength)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .allowFamily(OsConstants.AF_INET)
                .setMtu(1280)
            Log.i(TAG, "stage=vpn_full_tunnel_enforced bypass=false disallowed_apps=0")
            // establish returns null when the app is not prepared for VPN and can throw on bad
            // builder settings. Both cases end as a transport failure.
            tunInterface = try {
                Log.i(TAG, "stage=vpn_builder_establish_start")
                MitenixLogger.i("TUN_ESTABLISH_START")
                builder.establish()
            } catch (throwable: Throwable) {
                val summary = "${throwable.javaClass.name}: ${throwable.message}"
                Log.e(TAG, "stage=vpn_builder_establish_exception error=$summary", throwable)
                handleTransportFailure(generation, summary)
                return
            }
            val established = tunInterface
            if (established == null) {
                handleTransportFailure(generation, "vpn_builder_establish_null")
                return
            }
            Log.i(TAG, "stage=vpn_tun_established ipv4_only=true")
            // The forwarder is given the TUN, the bridge and the assigned address, and it starts
            // only after establish has succeeded.
            packetForwarder = PomoshAndroidPacketForwarder(established, transportBridge!!, assignedIpv4).also {
                Log.i(TAG, "stage=vpn_packet_forwarder_start_after_tun")
                it.start()
            }
            MitenixLogger.i("VPN_DATA_PLANE_READY")
            // The configured server host is passed as the egress address that the reachability
            // check expects to see.
            startInternetProofMonitor(generation, expectedEgressIp = runtimeConfig.serverHost)
        } finally {
            startInProgress.set(false)
        }
    }

    /**
     * Loops on its own thread while the session is current and still has a TUN. Each pass checks
     * the bridge's data plane, then runs a reachability check against the expected egress IP. On
     * success it reports protected and checks again after 30 s. On failure it asks the policy,
     * which may retry after 3 s, restart the tunnel or give up. MARK_PROTECTED does not sleep, so
     * the loop runs its checks again at once.
     */
    private fun startInternetProofMonitor(generation: Long, expectedEgressIp: String) {
        stopProofWorker()
        proofWorker = Thread {
            Log.i(TAG, "stage=vpn_internet_proof_monitor_started generation=$generation")
            while (isSessionCurrentWithTun(generation)) {
                val bridge = transportBridge
                // A missing bridge or a lost data plane skips the check and goes straight to the
                // transport failure path.
                if (bridge == null || !bridge.isDataPlaneReady()) {
                    handleTransportFailure(generation, "data_plane_lost")
                    return@Thread
                }

                val result = PomoshAndroidInternetProof.prove(this, expectedEgressIp)
                // The check can take a while, so the session is checked again before its result is
                // acted on.
                if (!isSessionCurrentWithTun(generation)) return@Thread
                if (result.isProven) {
                    recoveryPolicy.onProofSuccess()
                    Log.i(TAG, "stage=vpn_internet_proven egress=${result.observedEgressIp} generation=$generation")
                    MitenixLogger.i("VPN_READY")
                    broadcastMitenixStatus(PomoshVpnActions.STATUS_PROTECTED)
                    updateForegroundNotification("Добряш защищает соединение")
                    // Ends the monitor when the sleep is interrupted or when the session ended
                    // during the sleep.
                    if (!sleepWhileActive(generation, PROTECTED_RECHECK_MS)) return@Thread
                } else {
                    broadcastMitenixStatus(PomoshVpnActions.STATUS_CONNECTING)
                    updateForegroundNotification("Добряш восстанавливает соединение")
                    val action = recoveryPolicy.onProofFailure()
                    Log.e(
                        TAG,
                        "stage=vpn_internet_proof_failed detail=${result.detail} vpn=${result.vpnDefaultNetwork} dns=${result.dnsOk} https=${result.httpsOk} egress=${result.observedEgressIp} failures=${recoveryPolicy.consecutiveFailures()} action=$action generation=$generation",
                    )
                    when (action) {
                        PomoshAndroidRecoveryAction.NONE -> {
                            if (!sleepWhileActive(generation, FAILED_PROOF_RETRY_MS)) return@Thread
                        }
                        PomoshAndroidRecoveryAction.RESTART_TUNNEL -> {
                            requestRecovery(generation, result.detail)
                            return@Thread
                        }
                        PomoshAndroidRecoveryAction.GIVE_UP -> {
                            failToOrdinaryInternet(generation, result.detail)
                            return@Thread
                        }
                        PomoshAndroidRecoveryAction.MARK_PROTECTED -> Unit
                    }
                }
            }
        }.also {
            it.name = "MitenixAndroidInternetProof"
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Asks the policy what to do after a bridge or TUN failure. Any action other than restart or
     * give up leaves everything as it is.
     */
    private fun handleTransportFailure(generation: Long, reason: String) {
        when (recoveryPolicy.onTransportFailure()) {
            PomoshAndroidRecoveryAction.RESTART_TUNNEL -> requestRecovery(generation, reason)
            PomoshAndroidRecoveryAction.GIVE_UP -> failToOrdinaryInternet(generation, reason)
            else -> Unit
        }
    }

    /**
     * Does nothing when the generation is stale, the user stopped, or another recovery or give-up
     * thread is running. The thread tears the session down and waits by attempt: attempt 1 waits 2
     * s, attempt 2 waits 4 s and later attempts wait 8 s. It then starts again unless a stop came
     * in.
     */
    private fun requestRecovery(generation: Long, reason: String) {
        if (!isGenerationCurrent(generation) || stoppedByUser) return
        if (!recoveryInProgress.compareAndSet(false, true)) return
        Thread {
            var shouldRestart = false
            try {
                val attempt = recoveryPolicy.restartAttempts()
                Log.e(TAG, "stage=vpn_recovery_start attempt=$attempt reason=$reason generation=$generation")
                broadcastMitenixStatus(PomoshVpnActions.STATUS_CONNECTING)
                updateForegroundNotification("Добряш восстанавливает соединение")
                teardownRuntime(generation)
                Thread.sleep(recoveryDelayMs(attempt))
                // A stop that arrives during the sleep cancels the restart.
                shouldRestart = !stoppedByUser
            } catch (_: InterruptedException) {
                Log.i(TAG, "stage=vpn_recovery_interrupted")
            } finally {
                // The flag is cleared before the restart, so a failure during that restart can
                // trigger the next recovery.
                recoveryInProgress.set(false)
            }
            // With resetRecovery false, the policy's counters carry over, so later restarts wait
            // longer.
            if (shouldRestart) startMitenixVpn(resetRecovery = false)
        }.also {
            it.name = "MitenixAndroidRecovery"
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Tears the session down, broadcasts an error and stops the service. With the TUN closed, the
     * device is back on its normal network.
     */
    private fun failToOrdinaryInternet(generation: Long, reason: String) {
        if (!isGenerationCurrent(generation) || stoppedByUser) return
        if (!recoveryInProgress.compareAndSet(false, true)) return
        Thread {
            try {
                Log.e(TAG, "stage=vpn_recovery_give_up reason=$reason generation=$generation")
                teardownRuntime(generation)
                broadcastMitenixStatus(PomoshVpnActions.STATUS_ERROR)
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            } finally {
                recoveryInProgress.set(false)
            }
        }.also {
            it.name = "MitenixAndroidRecoveryGiveUp"
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Runs on the command thread. The stop flag is set before teardown, so proof and recovery
     * threads see it and stop.
     */
    private fun stopMitenixVpn() {
        Log.i(TAG, "stage=vpn_stop_requested")
        stoppedByUser = true
        recoveryPolicy.reset()
        // Passing the live generation lets the teardown go ahead whichever session is up.
        teardownRuntime(sessionGeneration)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        broadcastMitenixStatus(PomoshVpnActions.STATUS_DISCONNECTED)
        stopSelf()
    }

    /**
     * Runs only when expectedGeneration equals the live value or is 0. A stale caller returns
     * without touching a newer session. For example, recovery for generation 3 tears down and
     * bumps the counter to 4, so a later failure report for 3 finds 3 != 4 and returns. Bumping
     * first makes the monitor's checks fail.
     */
    private fun teardownRuntime(expectedGeneration: Long) {
        synchronized(runtimeLock) {
            if (expectedGeneration != sessionGeneration && expectedGeneration != 0L) return
            nextSessionGeneration()
            stopProofWorker()
            packetForwarder?.stop()
            packetForwarder = null
            transportBridge?.stop()
            transportBridge = null
            try {
                // A failed close is logged and the field is still cleared, so the next start
                // builds a new TUN.
                tunInterface?.close()
            } catch (throwable: Throwable) {
                Log.e(TAG, "stage=vpn_tun_close_failed error=${throwable.message}", throwable)
            }
            tunInterface = null
        }
    }

    /**
     * Clears the field and interrupts the old thread, unless the caller is that thread itself.
     */
    private fun stopProofWorker() {
        val worker = proofWorker
        proofWorker = null
        if (worker != null && worker !== Thread.currentThread()) {
            try {
                worker.interrupt()
            } catch (_: Throwable) {
            }
        }
    }

    private fun isGenerationCurrent(generation: Long): Boolean = generation == sessionGeneration

    /**
     * The monitor loop and its sleeps use this to notice a stop, a teardown or a missing TUN.
     */
    private fun isSessionCurrentWithTun(generation: Long): Boolean =
        !stoppedByUser && generation == sessionGeneration && tunInterface != null

    /**
     * Returns false when interrupted, which is how stopProofWorker ends a sleeping monitor, or
     * when the session ended during the sleep.
     */
    private fun sleepWhileActive(generation: Long, durationMs: Long): Boolean {
        return try {
            Thread.sleep(durationMs)
            isSessionCurrentWithTun(generation)
        } catch (_: InterruptedException) {
            false
        }
    }

    /**
     * Returns the new value, which a start keeps as its session's generation.
     */
    private fun nextSessionGeneration(): Long {
        sessionGeneration += 1
        return sessionGeneration
    }

    /**
     * Attempt numbers come from the recovery policy, and any value other than 1 or 2 waits 8 s.
     */
    private fun recoveryDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 2_000L
        2 -> 4_000L
        else -> 8_000L
    }

    /**
     * The cached status lives in the companion object, so it outlives this instance and answers
     * QUERY_STATUS. The broadcast goes only to this app's package.
     */
    private fun broadcastMitenixStatus(status: String) {
        currentStatus = status
        sendBroadcast(Intent(PomoshVpnActions.ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(PomoshVpnActions.EXTRA_STATUS, status)
        })
        Log.i(TAG, "stage=vpn_status_broadcast status=$status")
    }

    /**
     * Calling startForeground again with the same id replaces the text of the notification already
     * shown.
     */
    private fun updateForegroundNotification(text: String) {
        startForeground(NOTIFICATION_ID, buildNotification(text))
        Log.i(TAG, "stage=vpn_foreground_notification_updated")
    }

    /**
     * The channel is created on each build, and creating an existing channel again does not add a
     * second one. Channels are needed only on API 26 and later.
     */
    private fun buildNotification(text: String): Notification {
        val runtimeConfig = PomoshAndroidRuntimeConfig.load(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                "mitenix_vpn",
                "Добряш",
                NotificationManager.IMPORTANCE_LOW,
            )
            manager.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, "mitenix_vpn")
            .setContentTitle(runtimeConfig.protectionPhrase)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setOngoing(true)
            .build()
    }

    /**
     * Marks the service stopped first, so running monitor and recovery threads wind down, and then
     * tears down whichever session is live.
     */
    override fun onDestroy() {
        Log.i(TAG, "stage=vpn_destroy")
        stoppedByUser = true
        // Starts and stops still queued for this instance are dropped.
        commandExecutor.shutdownNow()
        teardownRuntime(sessionGeneration)
        // Reset here because the companion status outlives this instance and would otherwise
        // answer later queries with a stale value.
        currentStatus = PomoshVpnActions.STATUS_DISCONNECTED
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MitenixVpnService"
        private const val NOTIFICATION_ID = 1001
        /**
         * Bounds the wait for the bridge before the TUN. The next two constants set the monitor's
         * sleep after a success and after a failure that can be retried.
         */
        private const val CONTROL_PLANE_TIMEOUT_MS = 25_000L
        private const val PROTECTED_RECHECK_MS = 30_000L
        private const val FAILED_PROOF_RETRY_MS = 3_000L

        @Volatile
        private var currentStatus: String = PomoshVpnActions.STATUS_DISCONNECTED
    }
}
