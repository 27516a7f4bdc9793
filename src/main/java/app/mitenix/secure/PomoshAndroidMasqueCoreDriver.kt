/*
 * Adapts goCore to the PomoshMasqueCoreDriver interface on Android. start checks the contract,
 * then hands it to goCore together with the diagnostics directory and the socket-protect callback.
 * Packet reads and writes pass through only while started is true; otherwise they return null, an
 * empty list or false. After a failure, and after every isDataPlaneReady poll that is not ready,
 * lastStage and lastError are copied from goCore.
 */
package app.mitenix.secure

import android.util.Log

class PomoshAndroidMasqueCoreDriver(
    private val diagnosticsDir: String?,
    private val protectSocketFd: (Int) -> Boolean
) : PomoshMasqueCoreDriver {
    private val goCore = PomoshGoMasqueCoreBridge()

    @Volatile
    private var started: Boolean = false

    @Volatile
    var lastStage: String = "not_started"
        private set

    @Volatile
    var lastError: String = ""
        private set

    override fun start(contract: PomoshMasqueCoreContract): Boolean {
        lastStage = "android_masque_driver_start"
        lastError = ""

        // An invalid contract never reaches goCore; started is cleared so every packet method
        // below does nothing.
        if (!contract.isValidPrimaryMasque()) {
            started = false
            lastStage = "android_masque_contract_invalid"
            lastError = "invalid MASQUE contract: host=${contract.serverHost}, port=${contract.serverPort}, path=${contract.connectIpPath}"
            Log.e(TAG, "stage=$lastStage error=$lastError")
            return false
        }

        Log.i(
            TAG,
            "stage=$lastStage host=${contract.serverHost} port=${contract.serverPort} path=${contract.connectIpPath}"
        )

        // started takes goCore's result directly. On failure, goCore's stage and error are copied
        // so diagnosticSummary reports the core's reason rather than this driver's.
        started = goCore.start(contract, diagnosticsDir, protectSocketFd)
        if (!started) {
            lastStage = goCore.lastStage
            lastError = goCore.lastError
            Log.e(TAG, "stage=$lastStage error=$lastError")
            return false
        }

        lastStage = "android_masque_driver_started"
        Log.i(TAG, "stage=$lastStage")
        return true
    }

    /**
     * lastError is not cleared here, so the last failure stays visible in diagnosticSummary after
     * stopping.
     */
    override fun stop() {
        Log.i(TAG, "stage=android_masque_driver_stop")
        goCore.stop()
        started = false
        lastStage = "android_masque_driver_stopped"
    }

    /**
     * Each poll overwrites lastStage. When not ready, it also overwrites lastError with goCore's
     * values, even if the driver was never started.
     */
    override fun isDataPlaneReady(): Boolean {
        val ready = started && goCore.isDataPlaneReady()
        if (ready) {
            lastStage = "android_masque_data_plane_ready"
        } else {
            lastStage = goCore.lastStage
            lastError = goCore.lastError
        }
        return ready
    }

    override fun assignedIpv4Prefix(): String? {
        return if (started) goCore.assignedIpv4Prefix() else null
    }

    override fun writeOutgoingIpPacket(ipPacket: ByteArray, size: Int): Boolean {
        return started && goCore.writePacket(ipPacket, size)
    }

    override fun readIncomingIpPacket(): ByteArray? {
        return if (started) goCore.readPacket() else null
    }

    override fun readIncomingIpPackets(maxPackets: Int): List<ByteArray> {
        return if (started) goCore.readPacketBatch(maxPackets) else emptyList()
    }

    override fun diagnosticSummary(): String {
        return "stage=$lastStage error=$lastError"
    }

    companion object {
        private const val TAG = "MitenixMasqueDriver"
    }
}
