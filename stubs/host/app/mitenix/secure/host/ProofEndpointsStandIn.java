// Stand-in for the public endpoints that PomoshAndroidInternetProof checks (cp.cloudflare.com,
// connectivitycheck.gstatic.com, 1.1.1.1, checkip.amazonaws.com), which these machines can't reach. An HTTPS proxy on
// 127.0.0.1: it takes each `CONNECT host:port`, then serves TLS on that socket itself with the keystore that the build
// makes (the JVM's javax.net.ssl.trustStore, so the client trusts it) and answers by path:
//   /generate_204    204 No Content
//   /cdn-cgi/trace   200, text lines with ip=<address>
//   /                200, <address>
//   anything else    404
// <address> is the address that the connection came from. start() points https.proxyHost/https.proxyPort at it and
// close() clears them. The names resolve to 127.0.0.1 through the hosts file beside this one (jdk.net.hosts.file).
package app.mitenix.secure.host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ProofEndpointsStandIn implements AutoCloseable {
    private final ServerSocket listener;
    private final SSLSocketFactory tls;

    private ProofEndpointsStandIn() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread worker = new Thread(this::serve, "ProofEndpointsStandIn");
        worker.setDaemon(true);
        worker.start();
    }

    public static ProofEndpointsStandIn start() throws Exception {
        ProofEndpointsStandIn standIn = new ProofEndpointsStandIn();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.listener.getLocalPort()));
        return standIn;
    }

    public int port() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        listener.close();
    }

    private void serve() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread connection = new Thread(() -> handle(client), "ProofEndpointsStandIn-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!listener.isClosed()) log("stage=proof_accept_failed error=" + e);
            }
        }
    }

    private void handle(Socket client) {
        String target = "";
        try (Socket socket = client) {
            String[] connect = readHead(socket.getInputStream()).split(" ");
            if (connect.length < 2 || !connect[0].equals("CONNECT")) {
                log("stage=proof_request_refused request=" + String.join(" ", connect));
                return;
            }
            target = connect[1];
            OutputStream plain = socket.getOutputStream();
            plain.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            plain.flush();
            String host = target.substring(0, target.lastIndexOf(':'));
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                secure.setUseClientMode(false);
                String[] request = readHead(secure.getInputStream()).split(" ");
                String path = request.length > 1 ? request[1] : "";
                // The address reported here is the peer of the loopback proxy connection, whereas
                // the real trace and checkip.amazonaws.com report the client's public address.
                String address = socket.getInetAddress().getHostAddress();
                String status;
                String body;
                // The answer depends only on the path and never on the host, so every name gets
                // the same replies; the real services each answer for their own host.
                switch (path) {
                    case "/generate_204": status = "204 No Content"; body = ""; break;
                    // This trace carries only the h and ip lines; Cloudflare's real /cdn-cgi/trace
                    // also returns further key=value lines such as ts and loc.
                    case "/cdn-cgi/trace": status = "200 OK"; body = "h=" + host + "\nip=" + address + "\n"; break;
                    case "/": status = "200 OK"; body = address + "\n"; break;
                    default: status = "404 Not Found"; body = ""; break;
                }
                log("stage=proof_request host=" + target + " path=" + path + " answer=" + status.substring(0, 3));
                byte[] bodyBytes = body.getBytes(StandardCharsets.ISO_8859_1);
                OutputStream out = secure.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bodyBytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bodyBytes);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            log("stage=proof_request_failed host=" + target + " error=" + e);
        }
    }

    /** The first line of a request head, read byte by byte up to the blank line so nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n");
        return end < 0 ? text : text.substring(0, end);
    }

    private static void log(String line) {
        System.out.println("ProofEndpointsStandIn " + line);
    }
}
