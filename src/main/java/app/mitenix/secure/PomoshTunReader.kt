/*
 * Counts packets read from a VPN tunnel descriptor on a daemon thread, and reports the count and
 * the running flag as a map. start() ties its worker to the current flag. stop() clears that flag,
 * swaps in a new one and interrupts the worker.
 */
package app.mitenix.secure

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class PomoshTunReader(
    private val tunInterface: ParcelFileDescriptor,
) {
    /** Each start gets its own flag, so a worker that stop() left blocked in read exits on its own. */
    @Volatile private var running = AtomicBoolean(false)
    private val packetsRead = AtomicLong(0)
    private var worker: Thread? = null

    fun start() {
        // A start while a worker is running returns here, so each flag has at most one worker.
        if (running.getAndSet(true)) return
        val active = running
        worker = Thread {
            val buffer = ByteArray(32767)
            try {
                FileInputStream(tunInterface.fileDescriptor).use { input ->
                    while (active.get()) {
                        val read = input.read(buffer)
                        // Zero or negative reads are not counted, and the loop keeps going while
                        // its flag holds.
                        if (read <= 0) continue
                        packetsRead.incrementAndGet()
                    }
                }
            } catch (_: Exception) {
                active.set(false)
            }
        }.also {
            it.name = "MitenixTunReader"
            it.isDaemon = true
            it.start()
        }
    }

    fun stop() {
        running.set(false)
        running = AtomicBoolean(false)
        try {
            worker?.interrupt()
        } catch (_: Exception) {
        }
        worker = null
    }

    fun snapshot(): Map<String, Any> = mapOf(
        "running" to running.get(),
        "packets_read" to packetsRead.get(),
    )
}
