/*
 * Shared helpers for the Robolectric tests. pointConfigAt writes the loopback host and a port into
 * the preferences PomoshAndroidRuntimeConfig loads, and waitFor polls a probe until it yields a
 * value. echoRequest and assertEchoReplyTo build and check a 32-byte ICMP echo with its two
 * Internet checksums. PomoshVpnServiceHost creates the service through Robolectric, starts a
 * MasqueServerStandIn on a free port, points the config at it and gathers every status broadcast.
 * Callers use command, then awaitStatus, and must call close to destroy the service and free the
 * port.
 */
package app.mitenix.secure

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.mitenix.secure.host.MasqueServerStandIn
import app.mitenix.secure.host.ShadowVpnBuilderStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app's runtime config at the server stand-in on 127.0.0.1. */
fun pointConfigAt(port: Int, context: Context = RuntimeEnvironment.getApplication()) {
    // commit rather than apply, so the values are written before the code under test loads them.
    context.getSharedPreferences("mitenix_runtime_config", Context.MODE_PRIVATE).edit()
        .putString("server_host", "127.0.0.1").putInt("server_port", port).commit()
}

/**
 * Polls every 20 ms and returns the first probe result that is neither null nor false; after
 * timeoutMs it throws IllegalStateException. Example: a probe giving false, false, true returns
 * true on the third poll, about 40 ms in.
 */
fun <T : Any> waitFor(timeoutMs: Long = 10_000, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Only false is rejected, so a Boolean probe works as a condition, and any other value,
        // including 0 or an empty list, counts as met.
        probe()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Dotted quad to four bytes; toByte turns 200 into -56, which has the same bit pattern.
 */
private fun ipv4Bytes(address: String) = address.split(".").map { it.toInt().toByte() }.toByteArray()

/** An IPv4 ICMP echo request with valid checksums. */
fun echoRequest(source: String, destination: String): ByteArray = ByteArray(32).also {
    // First ten header bytes: version 4 with a 20-byte header, total length 32, identification 1,
    // TTL 64, protocol 1 (ICMP); the addresses and checksum follow.
    byteArrayOf(0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1).copyInto(it)
    ipv4Bytes(source).copyInto(it, 12)
    ipv4Bytes(destination).copyInto(it, 16)
    // ICMP part at offset 20: type 8, code 0, checksum placeholder, identifier 0x1234, sequence 1,
    // then the four data bytes "ping".
    byteArrayOf(8, 0, 0, 0, 0x12, 0x34, 0, 1, 'p'.code.toByte(), 'i'.code.toByte(), 'n'.code.toByte(), 'g'.code.toByte()).copyInto(it, 20)
    // Each checksum field is still zero when its own sum is taken: ICMP over bytes 20 to 31, then
    // the header over bytes 0 to 19.
    putChecksum(it, 22, 20, 12)
    putChecksum(it, 10, 0, 20)
}

/**
 * One's-complement sum of big-endian 16-bit words, folding the carry back after each add, then
 * inverted. length must be even, since each step reads i + 1. Over a block that already holds its
 * correct checksum the result is 0, which assertEchoReplyTo relies on.
 */
fun checksum(data: ByteArray, offset: Int, length: Int): Int {
    var sum = 0
    for (i in offset until offset + length step 2) {
        sum += ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
        sum = (sum and 0xffff) + (sum ushr 16)
    }
    return sum.inv() and 0xffff
}

private fun putChecksum(data: ByteArray, at: Int, offset: Int, length: Int) {
    val sum = checksum(data, offset, length)
    // High byte first, in network order.
    data[at] = (sum ushr 8).toByte()
    data[at + 1] = sum.toByte()
}

/** The reply that an echo request must come back as: addresses swapped, type 0, both checksums valid. */
fun assertEchoReplyTo(request: ByteArray, reply: ByteArray) {
    check(reply.size == request.size) { "reply size ${reply.size}" }
    check(reply.copyOfRange(12, 16).contentEquals(request.copyOfRange(16, 20))) { "reply source" }
    check(reply.copyOfRange(16, 20).contentEquals(request.copyOfRange(12, 16))) { "reply destination" }
    check(reply[20].toInt() == 0) { "reply type ${reply[20]}" }
    // Bytes 22 and 23, the ICMP checksum, are skipped because the type change alters it;
    // identifier, sequence and data must match exactly.
    check(reply.copyOfRange(24, 32).contentEquals(request.copyOfRange(24, 32))) { "reply id, sequence and data" }
    // A block that carries its own correct checksum sums to zero under checksum().
    check(checksum(reply, 0, 20) == 0 && checksum(reply, 20, 12) == 0) { "reply checksums" }
}

/**
 * Runs PomoshVpnService as Android does, against the server stand-in, and collects its status broadcasts.
 */
class PomoshVpnServiceHost(onStatus: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    // Port 0 takes a free loopback port, which init passes to pointConfigAt through server.port().
    val server: MasqueServerStandIn = MasqueServerStandIn.start(0)
    // Appended by the receiver on the main looper while tests read it from the test thread, so a
    // copy-on-write list avoids concurrent modification.
    val statuses = CopyOnWriteArrayList<String>()
    // create() runs the service's onCreate once; each command then goes through onStartCommand on
    // this same instance.
    private val controller = Robolectric.buildService(PomoshVpnService::class.java).create()
    val service: PomoshVpnService get() = controller.get()
    private var startId = 0

    init {
        // The builder shadow's recorded values are read statically, so they are cleared before
        // this host's service runs.
        ShadowVpnBuilderStandIn.reset()
        pointConfigAt(server.port(), app)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = intent.getStringExtra(PomoshVpnActions.EXTRA_STATUS)!!
                statuses += status
                onStatus(status)
            }
        }
        // The receiver runs only when the main looper is idled, which deliverBroadcasts does.
        app.registerReceiver(receiver, IntentFilter(PomoshVpnActions.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
    }

    /** Delivers a start command as Android does; a null action is what a restart by the system brings. */
    fun command(action: String?) {
        // startId rises with each command, as the system numbers them; flags 0 is an ordinary
        // delivery.
        controller.withIntent(Intent(action)).startCommand(0, ++startId)
    }

    /** Delivers the broadcasts that the service's threads have sent so far. */
    fun deliverBroadcasts() = shadowOf(Looper.getMainLooper()).idle()

    fun awaitStatus(status: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { deliverBroadcasts(); statuses.lastOrNull() == status }

    fun close() {
        // Runs the service's onDestroy, then frees the server's port.
        controller.destroy()
        server.close()
    }
}
