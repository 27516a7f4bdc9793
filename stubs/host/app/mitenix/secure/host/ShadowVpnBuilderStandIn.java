// Stand-in for the device's VPN facility under Robolectric: VpnService.Builder. It records what the builder gets,
// and establish() hands out a TUN stand-in: one end of a pair of connected loopback UDP channels, so that each
// read or write is one packet, as on a TUN. The other end is "the apps": sendFromApps and receiveForApps.
package app.mitenix.secure.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilderStandIn {
    /** What the builders got, in order: "address/prefix", DNS servers, "route/prefix". */
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    /** The MTU of the last TUN established. */
    public static volatile int mtu;

    private static DatagramChannel tunEnd;
    private static DatagramChannel appsEnd;
    private static FileDescriptor tunDescriptor;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected synchronized ParcelFileDescriptor establish() throws IOException {
        closeTun();
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        tunEnd = DatagramChannel.open().bind(loopback);
        appsEnd = DatagramChannel.open().bind(loopback);
        tunEnd.connect(appsEnd.getLocalAddress());
        appsEnd.connect(tunEnd.getLocalAddress());
        appsEnd.configureBlocking(false);
        mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "mtu");
        tunDescriptor = ReflectionHelpers.getField(tunEnd, "fd");
        return ReflectionHelpers.callConstructor(
                ParcelFileDescriptor.class, ClassParameter.from(FileDescriptor.class, tunDescriptor));
    }

    /** True while the last TUN established is open. */
    public static boolean isUp() {
        FileDescriptor descriptor = tunDescriptor;
        return descriptor != null && descriptor.valid();
    }

    /** Sends an IP packet into the tunnel, as an app on the device would. */
    public static void sendFromApps(byte[] packet) throws IOException {
        appsEnd.write(ByteBuffer.wrap(packet));
    }

    /** The next packet that the tunnel delivers to the apps, or null when none comes within timeoutMs. */
    public static byte[] receiveForApps(long timeoutMs) throws IOException, InterruptedException {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (appsEnd.receive(buffer) == null) {
            if (System.currentTimeMillis() >= deadline) return null;
            Thread.sleep(5);
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /** Forgets what earlier builders got and closes their TUN, before a new run of the service. */
    public static synchronized void reset() {
        addresses.clear();
        dnsServers.clear();
        routes.clear();
        mtu = 0;
        closeTun();
    }

    private static void closeTun() {
        for (DatagramChannel channel : new DatagramChannel[] {tunEnd, appsEnd}) {
            try {
                if (channel != null) channel.close();
            } catch (IOException ignored) {
                // already closed by the service through the TUN's descriptor
            }
        }
        tunEnd = null;
        appsEnd = null;
        tunDescriptor = null;
    }
}
