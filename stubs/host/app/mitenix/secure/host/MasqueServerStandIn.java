// Stand-in for the MASQUE server: plain UDP on 127.0.0.1 instead of QUIC/HTTP3 CONNECT-IP. It assigns each
// client socket an address from 10.0.0.0/24 (from .2 up) and answers IPv4 ICMP echo requests; nothing else.
// Run on its own with `java stubs/host/app/mitenix/secure/host/MasqueServerStandIn.java PORT`, or in-process
// with start(port) (port 0 takes a free one).
//
// Wire format, shared with stubs/gojni/gojni.c; one UDP datagram each:
//   client -> server   "CONNECT-IP <path>"             asks for a tunnel address
//   server -> client   "ADDRESS_ASSIGN <a.b.c.d>/32"   the address assigned to this client socket
//   both ways          0x00 <IP packet>                an HTTP Datagram with context id 0
// Anything else is logged and dropped.
package app.mitenix.secure.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MasqueServerStandIn implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<SocketAddress, String> assigned = new HashMap<>();
    private final Thread worker;

    private MasqueServerStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        worker = new Thread(this::serve, "MasqueServerStandIn");
        worker.setDaemon(true);
        worker.start();
    }

    public static MasqueServerStandIn start(int port) throws IOException {
        return new MasqueServerStandIn(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket received = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(received);
                handle(received.getSocketAddress(), Arrays.copyOf(buffer, received.getLength()));
            } catch (IOException e) {
                if (!socket.isClosed()) log("stage=server_receive_failed error=" + e);
            }
        }
    }

    private void handle(SocketAddress client, byte[] datagram) throws IOException {
        String text = new String(datagram, StandardCharsets.ISO_8859_1);
        if (text.startsWith("CONNECT-IP ")) {
            String address = assigned.get(client);
            if (address == null) {
                if (assigned.size() >= 253) {
                    log("stage=server_pool_exhausted client=" + client);
                    return;
                }
                address = "10.0.0." + (assigned.size() + 2) + "/32";
                assigned.put(client, address);
            }
            log("stage=server_address_assign client=" + client + " path=" + text.substring(11) + " address=" + address);
            send(client, ("ADDRESS_ASSIGN " + address).getBytes(StandardCharsets.ISO_8859_1));
        } else if (datagram.length > 1 && datagram[0] == 0 && assigned.containsKey(client) && isEchoRequest(datagram)) {
            byte[] reply = echoReply(datagram);
            log("stage=server_echo_reply client=" + client + " bytes=" + (reply.length - 1));
            send(client, reply);
        } else {
            log("stage=server_datagram_dropped client=" + client + " bytes=" + datagram.length);
        }
    }

    /** An IPv4 ICMP echo request behind the context id byte at offset 0. */
    private static boolean isEchoRequest(byte[] d) {
        int headerLength = (d[1] & 0x0f) * 4;
        return d.length >= 21 && (d[1] & 0xf0) == 0x40 && headerLength >= 20 && d.length >= 1 + headerLength + 8
                && d[10] == 1 && d[1 + headerLength] == 8;
    }

    /** The request with source and destination swapped, type 0 and both checksums computed again. */
    private static byte[] echoReply(byte[] request) {
        byte[] d = request.clone();
        int headerLength = (d[1] & 0x0f) * 4;
        int totalLength = Math.min(((d[3] & 0xff) << 8) | (d[4] & 0xff), d.length - 1);
        for (int i = 0; i < 4; i++) {
            byte source = d[13 + i];
            d[13 + i] = d[17 + i];
            d[17 + i] = source;
        }
        d[1 + headerLength] = 0;
        putChecksum(d, 1 + headerLength + 2, 1 + headerLength, totalLength - headerLength);
        putChecksum(d, 11, 1, headerLength);
        return d;
    }

    private static void putChecksum(byte[] d, int at, int offset, int length) {
        d[at] = 0;
        d[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((d[offset + i] & 0xff) << 8) | (i + 1 < length ? d[offset + i + 1] & 0xff : 0);
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        d[at] = (byte) (~sum >>> 8);
        d[at + 1] = (byte) ~sum;
    }

    private void send(SocketAddress client, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, client));
    }

    private static void log(String line) {
        System.out.println("MasqueServerStandIn " + line);
    }

    public static void main(String[] args) throws Exception {
        MasqueServerStandIn server = start(Integer.parseInt(args[0]));
        log("stage=server_listening address=127.0.0.1:" + server.port());
        server.worker.join();
    }
}
