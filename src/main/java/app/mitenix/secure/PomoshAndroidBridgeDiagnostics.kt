/*
 * Holds process-wide diagnostic state for the Android adapter in volatile fields and renders it as
 * a text report. Callers push changes through the update methods as the connection moves along.
 * snapshotText reads whatever values are current when it runs, so one report can mix values from
 * different updates.
 */
package app.mitenix.secure

object PomoshAndroidBridgeDiagnostics {
    @Volatile
    private var stage: String = "idle"

    @Volatile
    private var lastError: String = "none"

    @Volatile
    private var backend: String = "unknown"

    @Volatile
    private var running: Boolean = false

    @Volatile
    private var dataPlaneReady: Boolean = false

    @Volatile
    private var serverHost: String = "unknown"

    @Volatile
    private var serverPort: Int = 0

    @Volatile
    private var packetsSent: Long = 0

    @Volatile
    private var lastPacketBytes: Int = 0

    @Volatile
    private var datagramsReceived: Long = 0

    @Volatile
    private var lastDatagramBytes: Int = 0

    @Volatile
    private var nativeStage: String = "unknown"

    @Volatile
    private var nativeCapabilities: String = "unknown"

    fun updateStage(
        newStage: String,
        isRunning: Boolean,
        currentBackend: String,
        currentHost: String,
        currentPort: Int
    ) {
        stage = newStage
        lastError = "none"
        running = isRunning
        // dataPlaneReady comes only from the stage name: it is true only for
        // "connect_ip_dataplane_ready", and any other stage passed here sets it back to false.
        dataPlaneReady = newStage == "connect_ip_dataplane_ready"
        backend = currentBackend
        serverHost = currentHost
        serverPort = currentPort
    }

    /**
     * Records a failed stage and marks the adapter as not running, but leaves dataPlaneReady,
     * backend, host, port and the counters as they were.
     */
    fun updateFailure(newStage: String, error: Throwable?) {
        stage = newStage
        // Only the exception's simple class name is kept, never its message, so an IOException is
        // recorded as "IOException"; a null error records "none".
        lastError = error?.javaClass?.simpleName ?: "none"
        running = false
    }

    fun updateNativeStage(stage: String) {
        nativeStage = stage
    }

    fun updateNativeCapabilities(capabilities: String) {
        nativeCapabilities = capabilities
    }

    /**
     * Counts every packet but keeps only the size of the most recent one; updateDatagramReceived
     * does the same for incoming datagrams.
     */
    fun updatePacketSent(bytes: Int) {
        packetsSent += 1
        lastPacketBytes = bytes
    }

    fun updateDatagramReceived(bytes: Int) {
        datagramsReceived += 1
        lastDatagramBytes = bytes
    }

    fun snapshotText(): String =
        """
Android Adapter Diagnostics

Backend: $backend
Transport family: MASQUE / HTTP3 / QUIC / CONNECT-IP
Android role: platform-adapter

Stage: $stage
Running: $running
CONNECT-IP data-plane ready: $dataPlaneReady
Native core stage: $nativeStage
Native core capabilities:
$nativeCapabilities
Last error: $lastError

Server host: $serverHost
Server port: $serverPort

Packets sent to bridge: $packetsSent
Last packet bytes: $lastPacketBytes

Datagrams received: $datagramsReceived
Last datagram bytes: $lastDatagramBytes

User-visible status:
Обычный пользователь эту диагностику не видит.
Пользователь видит только простые состояния защиты.
        """.trimIndent()
}
