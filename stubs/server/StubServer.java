// Stands in for the company's server (the app's backend), which can't be had. It listens on
// 127.0.0.1:<port> as the HTTP proxy the app's JVM is pointed at: CONNECT tunnels end their TLS in
// an internal HttpsServer, plain (absolute-URI or relative) requests go to an internal HttpServer;
// both hand every request to Backend, which routes by the script's name.
// Args: <port> <seedFile> <keystore.p12> <keystorePassword> <stateDir>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class StubServer {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public static void main(String[] a) throws Exception {
        if (a.length != 5) {
            System.err.println("usage: StubServer <port> <seedFile> <keystore.p12> <keystorePassword> <stateDir>");
            System.exit(2);
        }
        ServerSocket proxy = new ServerSocket(Integer.parseInt(a[0]), 50, LOOPBACK);
        Backend backend = new Backend(Path.of(a[1]), Path.of(a[4]));
        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(Path.of(a[2]), a[3].toCharArray())));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", ex -> serve(backend, ex));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("StubServer listening on 127.0.0.1:" + a[0]);
        System.out.flush();
        while (true) {
            Socket c = proxy.accept();
            new Thread(() -> relay(c, http.getAddress().getPort(), https.getAddress().getPort())).start();
        }
    }

    /** Reads the request head byte by byte to the blank line, then pipes the connection to the internal server. */
    private static void relay(Socket c, int httpPort, int httpsPort) {
        try (c) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last = 0;
            while (last != 0x0D0A0D0A && (b = in.read()) != -1) {
                head.write(b);
                last = last << 8 | b;
            }
            if (last != 0x0D0A0D0A) return;
            boolean connect = head.toString(ISO_8859_1).startsWith("CONNECT ");
            // Unlike a standard HTTP proxy, which opens a tunnel to the host named after CONNECT
            // or forwards an absolute-URI request to that host, this relay ignores the target
            // host. Every tunnel goes to the internal HttpsServer, so TLS ends here with the
            // keystore's certificate. Every plain request goes to the internal HttpServer, and
            // both hand it to Backend.
            try (Socket s = new Socket(LOOPBACK, connect ? httpsPort : httpPort)) {
                if (connect) c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                else s.getOutputStream().write(head.toByteArray());
                new Thread(() -> {
                    try { in.transferTo(s.getOutputStream()); s.shutdownOutput(); } catch (IOException ignored) { }
                }).start();
                s.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (IOException ignored) { }
    }

    private static void serve(Backend backend, HttpExchange ex) throws IOException {
        Backend.Answer r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("json")) p.putAll(Backend.parseJson(body));
            else form(body, p);
            r = backend.handle(ex.getRequestURI().getPath(), p);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            r = new Backend.Answer(500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath()
                + " -> " + r.code());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
    }

    private static SSLContext tls(Path store, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
