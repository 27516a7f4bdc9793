/*
 * Feeds PomoshTunReader from a pipe in place of a TUN descriptor. It checks that the reader's
 * snapshot map counts each 60-byte write as one packet, reports running while started, and reports
 * not running after stop.
 */
package app.mitenix.secure

import android.os.ParcelFileDescriptor
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PomoshTunReaderTest {
    @Test
    fun countsEachPacketRead() {
        val (readSide, writeSide) = ParcelFileDescriptor.createPipe()
        val reader = PomoshTunReader(readSide)
        reader.start()
        FileOutputStream(writeSide.fileDescriptor).use { output ->
            for (expected in 1L..3L) {
                output.write(ByteArray(60) { 0x45 })
                val deadline = System.currentTimeMillis() + 5_000
                // Polls up to 5 seconds for the count to reach this round's number, so each write
                // is seen before the next; on timeout the assertion below fails.
                while (reader.snapshot()["packets_read"] != expected && System.currentTimeMillis() < deadline) Thread.sleep(10)
                assertEquals(mapOf("running" to true, "packets_read" to expected), reader.snapshot())
            }
        }
        reader.stop()
        assertEquals(false, reader.snapshot()["running"])
    }
}
