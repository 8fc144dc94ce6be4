/*
 * A stand-in for the speed-test server the app measures against, which can't be had here. It
 * serves only what the client code asks for (speedtest.MeterTest*, app.sptest.*Task,
 * app.speedtest.TestServer.PingTask), on 127.0.0.1 only, over a plain port (http/ws) and a TLS
 * port (https/wss) with the same paths:
 *
 *   /wsping         WebSocket: each text message is echoed back.
 *   /f-50000.png    GET (any query): a body of 50,000 KiB of random-ish bytes, streamed.
 *   /upload-N       POST: the body is read and thrown away as it arrives; 200 once it is complete.
 *   /wsup-N         WebSocket: each binary message is answered with the text
 *                   {"datasize":"<bytes received so far on this connection>"}.
 *   /wsdown2        WebSocket: each text "SIZE-COUNT" is answered with COUNT binary messages of
 *                   SIZE bytes (SIZE capped at 10485760, as the client caps it).
 *
 * TLS uses a self-signed RSA key made once per JVM with the JDK's keytool (SAN ip:127.0.0.1 and
 * dns:localhost). installTrust() makes the JVM-wide defaults trust it; getTrustStorePath() and
 * TRUST_STORE_PASSWORD serve -Djavax.net.ssl.trustStore for a separate process.
 */
package standin;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import org.xnio.IoUtils;
import org.xnio.Pooled;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * start() builds one Undertow server with both listeners and reads back the ports actually bound,
 * so a requested 0 becomes a real number for getPort and getSslPort; every request then goes
 * through route, which picks a WebSocket handler by path or moves download and upload onto a
 * worker thread; the TLS key material is made lazily, once per JVM, under the class lock, and is
 * reused by every instance and by installTrust.
 */
public class SpeedTestServer {
    public static final String HOST = "127.0.0.1";
    /** Password of both the server's key store and the trust store. */
    public static final String TRUST_STORE_PASSWORD = "standin";
    /** Body size of /f-50000.png: 50,000 KiB, as the name says. */
    public static final long DOWNLOAD_BYTES = 50_000L * 1024;
    /** Largest /wsdown2 message, the client's own cap. */
    public static final int MAX_WS_MESSAGE = 10_485_760;
    private static final int MAX_WS_COUNT = 100;

    /** Random-ish payload shared by every response; bodies are slices of it. */
    private static final byte[] NOISE = new byte[MAX_WS_MESSAGE];
    static {
        new Random(20240601L).nextBytes(NOISE);
    }

    private static File keyStoreFile;
    private static File trustStoreFile;

    private final int requestedPort;
    private final int requestedSslPort;
    private Undertow undertow;
    private int port = -1;
    private int sslPort = -1;

    /** Ports to listen on; 0 picks any free port. Nothing listens until start(). */
    public SpeedTestServer(int port, int sslPort) {
        this.requestedPort = port;
        this.requestedSslPort = sslPort;
    }

    public synchronized SpeedTestServer start() throws Exception {
        if (undertow != null) {
            return this;
        }
        Undertow u = Undertow.builder()
                .addHttpListener(requestedPort, HOST)
                .addHttpsListener(requestedSslPort, HOST, serverSslContext())
                .setHandler(this::route)
                // no body size cap: /upload-N announces 256 MiB (Undertow's default cap is 2 MiB)
                .setServerOption(UndertowOptions.MAX_ENTITY_SIZE, 0L)
                .build();
        u.start();
        for (Undertow.ListenerInfo info : u.getListenerInfo()) {
            int p = ((InetSocketAddress) info.getAddress()).getPort();
            if ("https".equals(info.getProtcol())) {
                sslPort = p;
            } else {
                port = p;
            }
        }
        undertow = u;
        return this;
    }

    public synchronized void stop() {
        if (undertow != null) {
            undertow.stop();
            undertow = null;
        }
    }

    /** Plain (http/ws) port, known after start(). */
    public int getPort() {
        return port;
    }

    /** TLS (https/wss) port, known after start(). */
    public int getSslPort() {
        return sslPort;
    }

    public String getHost() {
        return HOST;
    }

    // ---- routing ----

    private final HttpHandler wsPing = Handlers.websocket(this::onPingConnect);
    private final HttpHandler wsUp = Handlers.websocket(this::onUpConnect);
    private final HttpHandler wsDown = Handlers.websocket(this::onDownConnect);

    private void route(HttpServerExchange exchange) throws Exception {
        String path = exchange.getRequestPath();
        if (path.equals("/wsping")) {
            wsPing.handleRequest(exchange);
        } else if (path.startsWith("/wsup-")) {
            wsUp.handleRequest(exchange);
        } else if (path.equals("/wsdown2")) {
            wsDown.handleRequest(exchange);
        } else if (path.equals("/f-50000.png")) {
            blocking(exchange, this::download);
        } else if (path.startsWith("/upload-") && exchange.getRequestMethod().equals(Methods.POST)) {
            blocking(exchange, SpeedTestServer::upload);
        } else {
            exchange.setStatusCode(404);
            exchange.endExchange();
        }
    }

    /** Runs a handler on a worker thread with blocking streams. */
    private static void blocking(HttpServerExchange exchange, HttpHandler handler) throws Exception {
        if (exchange.isInIoThread()) {
            exchange.dispatch(handler);
        } else {
            handler.handleRequest(exchange);
        }
    }

    // ---- HTTP ----

    private void download(HttpServerExchange exchange) {
        long remaining = DOWNLOAD_BYTES;
        exchange.startBlocking();
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/png");
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "no-cache, no-store");
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, remaining);
        int chunk = 64 * 1024;
        int offset = 0;
        try (OutputStream out = exchange.getOutputStream()) {
            while (remaining > 0) {
                int n = (int) Math.min(chunk, remaining);
                if (offset + n > NOISE.length) {
                    offset = 0;
                }
                out.write(NOISE, offset, n);
                offset += n;
                remaining -= n;
            }
        } catch (IOException clientLeft) {
            // The client stops reading when its time is up: nothing to do.
            IoUtils.safeClose(exchange.getConnection());
        }
    }

    private static void upload(HttpServerExchange exchange) {
        exchange.startBlocking();
        byte[] sink = new byte[64 * 1024];
        try (InputStream in = exchange.getInputStream()) {
            while (in.read(sink) != -1) {
                // discard
            }
        } catch (IOException clientLeft) {
            // The client disconnects mid-body when its time is up: nothing to answer.
            IoUtils.safeClose(exchange.getConnection());
            return;
        }
        exchange.setStatusCode(200);
        exchange.endExchange();
    }

    // ---- WebSocket ----

    private static final WebSocketCallback<Void> CLOSE_ON_ERROR = new WebSocketCallback<Void>() {
        @Override
        public void complete(WebSocketChannel channel, Void context) {
        }

        @Override
        public void onError(WebSocketChannel channel, Void context, Throwable throwable) {
            IoUtils.safeClose(channel);
        }
    };

    private void onPingConnect(io.undertow.websockets.spi.WebSocketHttpExchange ex, WebSocketChannel channel) {
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                WebSockets.sendText(message.getData(), ch, CLOSE_ON_ERROR);
            }
        });
        channel.resumeReceives();
    }

    private void onUpConnect(io.undertow.websockets.spi.WebSocketHttpExchange ex, WebSocketChannel channel) {
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            private long total;

            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    for (ByteBuffer b : data.getResource()) {
                        total += b.remaining();
                    }
                } finally {
                    data.free();
                }
                WebSockets.sendText("{\"datasize\":\"" + total + "\"}", ch, CLOSE_ON_ERROR);
            }
        });
        channel.resumeReceives();
    }

    private void onDownConnect(io.undertow.websockets.spi.WebSocketHttpExchange ex, WebSocketChannel channel) {
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                String[] parts = message.getData().trim().split("-");
                int size;
                int count;
                try {
                    size = Math.min(Integer.parseInt(parts[0]), MAX_WS_MESSAGE);
                    count = Math.min(Integer.parseInt(parts[1]), MAX_WS_COUNT);
                } catch (RuntimeException notSizeCount) {
                    return;
                }
                for (int i = 0; i < count && size > 0; i++) {
                    // Frames are queued in order; they all share the one payload array.
                    WebSockets.sendBinary(ByteBuffer.wrap(NOISE, 0, size), ch, CLOSE_ON_ERROR);
                }
            }
        });
        channel.resumeReceives();
    }

    // ---- TLS ----

    /** PKCS12 trust store holding only this server's certificate (password TRUST_STORE_PASSWORD). */
    public static synchronized String getTrustStorePath() throws Exception {
        makeKeys();
        return trustStoreFile.getAbsolutePath();
    }

    /** The server's certificate (the same for every instance in this JVM). */
    public static X509Certificate getCertificate() throws Exception {
        return (X509Certificate) load(new File(getTrustStorePath())).getCertificate("standin");
    }

    /**
     * Makes the JVM-wide defaults (SSLContext.getDefault(), used by nv-websocket-client's
     * WebSocketFactory, and HttpsURLConnection's default socket factory) trust this server's
     * certificate besides the JDK's usual CAs. Hostnames 127.0.0.1 and localhost verify through
     * the certificate's SAN, so no HostnameVerifier change is needed.
     */
    public static synchronized void installTrust() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        int i = 0;
        for (javax.net.ssl.TrustManager tm : jdk.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    trust.setCertificateEntry("jdk-" + i++, ca);
                }
            }
        }
        trust.setCertificateEntry("standin", getCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static SSLContext serverSslContext() throws Exception {
        KeyStore keys;
        synchronized (SpeedTestServer.class) {
            makeKeys();
            keys = load(keyStoreFile);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, TRUST_STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Once per JVM: a self-signed key by keytool into a temp PKCS12 store, and a trust store of its certificate. */
    private static void makeKeys() throws Exception {
        if (keyStoreFile != null) {
            return;
        }
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=speed-test stand-in",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getAbsolutePath(),
                "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed: " + new String(output));
        }
        Certificate cert = load(keys).getCertificate("standin");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("standin", cert);
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        for (File f : new File[] {dir, keys, trust}) {
            f.deleteOnExit();
        }
        keyStoreFile = keys;
        trustStoreFile = trust;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    /** Runs on its own: java standin.SpeedTestServer [port [sslPort]] (defaults 8080 and 8443). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int sslPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        SpeedTestServer server = new SpeedTestServer(port, sslPort).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("speed-test stand-in on " + HOST + ": port " + server.getPort()
                + ", sslPort " + server.getSslPort());
        System.out.println("trust store " + getTrustStorePath() + " (PKCS12, password "
                + TRUST_STORE_PASSWORD + ")");
    }
}
