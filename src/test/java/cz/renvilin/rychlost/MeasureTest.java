/*
 * Drives the measurement code over loopback and checks its results: Wi-Fi scanning, ping
 * statistics, the AsyncTask ping and download tasks, the staged MeterTest run, the SpeedTest
 * sequence, the world ping and the router UDP test. The servers are a SpeedTestServer on free
 * ports, an Undertow WebSocket endpoint that never answers, and sockets that are closed or silent.
 * Progress is observed in two ways: a main-looper Handler flattens each message into a
 * "type:value" entry, and waitFor polls conditions. Robolectric's main looper only advances when
 * told to. Tests that need timers to fire idle it for a set duration and then assert that nothing
 * is left scheduled, which proves no repeating tick survived. tearDown stops the server of any
 * test that called server().
 */
package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.measure.BravoVo;
import app.measure.MeterTest;
import app.measure.TestPhase;
import app.routertest.RouterTest;
import app.speedtest.NetworkState;
import app.speedtest.TestServer;
import app.speedtest.WifiChannel;
import app.sptest.HttpDownloadTask;
import app.sptest.SpeedResult;
import app.sptest.SpeedTest;
import speedtest.MeterTestDown;
import speedtest.MeterTestPing;
import app.sptest.WebSocketDownloadTask;
import app.sptest.WebSocketPingTask;
import bravoVo.PingValues;
import speedtest.MeterTestUp;
import speedtest.MeterTestUpHttp;
import wifi.WifiScanner;
import standin.SpeedTestServer;

/** The measurements against the speed-test server stand-in, all on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    /**
     * Every host in these tests is this loopback address, so no traffic leaves the machine.
     */
    private static final String LO = "127.0.0.1";
    private SpeedTestServer server;
    /**
     * A copy-on-write list, so it can be read, compared and pruned with removeIf while the
     * recorder may still be appending to it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Each message becomes one string, so whole sequences can be compared with List.of. For
     * example, type "sptest" with value "finished" becomes "sptest:finished".
     */
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.getData().getString("type") + ":" + msg.getData().getString("value"));
        }
    };

    /**
     * Passing 0 for both ports lets the server pick free ones, which getPort and getSslPort report
     * back. The instance is kept in the field so tearDown can stop it.
     */
    private SpeedTestServer server() throws Exception {
        server = new SpeedTestServer(0, 0).start();
        return server;
    }

    @After
    public void tearDown() {
        // The field is null when a test never called server().
        if (server != null) server.stop();
    }

    /** A loopback port with nothing listening: connections to it are refused. */
    private static int closedPort() throws Exception {
        // Binds an ephemeral loopback port and releases it when the try block closes the socket.
        // The returned port therefore has no listener, and connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LO))) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds a one-step MeterTest against loopback with SSL off and a 1500 ms timeout. It adds
     * phases 1 to 3 before start(). Results land in the given BravoVo's ping, download and upload
     * values.
     */
    private static MeterTest meterTest(BravoVo results, int port, int sslPort) {
        MeterTest test = new MeterTest(results);
        test.addStep(LO, port, sslPort);
        test.setTimeoutMs(1500);
        test.setUseSsl(false);
        test.addPhase(1, 1);
        test.addPhase(2, 2);
        test.addPhase(3, 2);
        test.start();
        return test;
    }

    /**
     * Configures one loopback server labelled "ISP" with HTTPS off and ping, down and up
     * sub-tests, then starts them. The millisecond limits 2000 + 1500 + 1500 give the 5 s total
     * that the refused-connection test compares against. All progress messages go to recorder.
     */
    private SpeedTest speedTest(int port, int sslPort) {
        SpeedTest test = new SpeedTest();
        test.addServer(LO, port, sslPort, 0);
        test.addServerAddress("ISP");
        test.setHttpsEnabled(false);
        test.setHandler(recorder);
        test.addTest("ping", 1, 2000);
        test.addTest("down", 2, 1500);
        test.addTest("up", 2, 1500);
        test.startTests();
        return test;
    }

    @Test
    public void wifiScanFillsTheWifiListThenReportsFinished() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ScanResult network = new ScanResult();
        network.SSID = "home";
        network.BSSID = "00:11:22:33:44:55";
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        network.level = -48;
        network.frequency = 5200;
        // The shadowed WifiManager returns exactly this network as the scan result.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(network));
        NetworkState state = new NetworkState();
        WifiScanner scanner = new WifiScanner(state);
        scanner.setContext(app);
        List<List<WifiChannel>> seen = new ArrayList<>();
        scanner.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                recorder.handleMessage(msg);
                // Captures the list reference at the moment the finish message is handled.
                // assertSame then proves the handler sees the filled list itself, not an earlier
                // or later one.
                seen.add(state.testResult.wifiList); // the list as the finish finds it
            }
        });
        scanner.startScan();
        // Scan delivery and the finish message run only when the main looper is idled. After that,
        // exactly one "finished" entry must be present.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("wifireceiver:finished"), messages);
        assertSame(state.testResult.wifiList, seen.get(0));
        WifiChannel channel = seen.get(0).get(0);
        assertEquals("home", channel.getSsid());
        assertEquals(-48, channel.getSignal());
        // A frequency of 5200 MHz is classified as band 5.
        assertEquals(5, channel.getBand());
    }

    @Test
    public void wifiScanWithoutAWifiServiceReportsFinished() {
        // getSystemService returns null for every service. getApplicationContext returns this
        // wrapper, so the scanner cannot reach the real application's WifiManager through it.
        Context noWifi = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        WifiScanner scanner = new WifiScanner(new NetworkState());
        scanner.setContext(noWifi);
        scanner.setHandler(recorder);
        scanner.startScan();
        // With no Wi-Fi service the caller still gets its single finished message, so anything
        // waiting on it is not left hanging.
        assertEquals(List.of("wifireceiver:finished"), messages);
    }

    @Test
    public void pingStatsLeaveOutFailedPingsAndJitterCountsEveryChange() {
        PingValues ping = new PingValues();
        // -1 is a failed ping and is left out of min and average. The valid samples 20, 30 and 25
        // give min 20 and average 75 / 3 = 25.
        for (int rtt : new int[]{20, 30, -1, 25}) ping.addSample(rtt);
        ping.computeStats();
        assertEquals(20, ping.getMin());
        assertEquals(25, ping.getAverage(), 0);
        assertEquals(5, ping.getJitter(), 0);
        SpeedResult isp = new SpeedResult();
        // The changes between 10, 30 and 20 are 20 and 10, and their mean is the asserted jitter
        // of 15.
        for (int rtt : new int[]{10, 30, 20}) isp.onPingSample(rtt);
        assertEquals(15, isp.dataJitter, 0);
    }

    /** Starts a task the plain way, execute() on the raw type (its params an Object[]). */
    private static Object runPlain(AsyncTask task) throws Exception {
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task.get();
    }

    @Test
    public void ispTasksRunWhenStartedWithAPlainExecute() throws Exception {
        server();
        WebSocketPingTask ping = new WebSocketPingTask();
        ping.setHost(LO);
        ping.setPort(server.getPort());
        ping.setSsl(false);
        // Each task yields a Boolean, and true means it completed against the server.
        assertEquals(true, runPlain(ping));
        WebSocketDownloadTask down = new WebSocketDownloadTask();
        down.setHost(LO);
        down.setPort(server.getPort());
        down.setSsl(false);
        down.setTimeout(500);
        assertEquals(true, runPlain(down));
        HttpDownloadTask http = new HttpDownloadTask();
        http.setHost(LO);
        http.setPort(server.getPort());
        assertEquals(true, runPlain(http));
    }

    @Test
    public void httpDownloadGivesUpOnAServerThatNeverAnswers() throws Exception {
        // Backlog 1 and no accept(): the connection can be queued, but no HTTP reply ever arrives,
        // so only the 300 ms timeout can end the download with false.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(LO))) {
            HttpDownloadTask http = new HttpDownloadTask();
            http.setHost(LO);
            http.setPort(silent.getLocalPort());
            http.setTimeout(300);
            assertEquals(false, runPlain(http));
        }
    }

    @Test
    public void pingTaskDisconnectsWhenAReplyIsLate() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // The endpoint accepts WebSocket connections and reads frames but never answers. The latch
        // counts down when the channel is closed.
        Undertow silent = Undertow.builder().addHttpListener(0, LO)
                .setHandler(Handlers.websocket((exchange, channel) -> {
                    channel.getCloseSetter().set(c -> closed.countDown());
                    channel.getReceiveSetter().set(new AbstractReceiveListener() { }); // no replies
                    channel.resumeReceives();
                })).build();
        silent.start();
        try {
            WebSocketPingTask ping = new WebSocketPingTask();
            ping.setHost(LO);
            // The listener was bound to port 0, so the real port is read back from the first
            // listener's address.
            ping.setPort(((InetSocketAddress) silent.getListenerInfo().get(0).getAddress()).getPort());
            ping.setSsl(false);
            assertEquals(false, runPlain(ping)); // after its 5 s wait for the first reply
            // The latch proves the task closed its connection after giving up rather than leaving
            // it open.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            silent.stop();
        }
    }

    @Test
    public void internetTestFillsPingDownloadAndUpload() throws Exception {
        server();
        BravoVo results = new BravoVo();
        MeterTest test = meterTest(results, server.getPort(), server.getSslPort());
        waitFor(test::isFinished);
        assertTrue(results.pingValues.getMin() >= 0);
        // A median of -1 would mean no ping succeeded.
        assertNotEquals(-1, results.pingValues.getMedian(), 0);
        assertTrue(results.downloadValues.getMedian() > 0);
        assertTrue(results.uploadValues.getMedian() > 0);
        // After a 2 s jump of the fake clock, a next-task time of zero means no repeating tick is
        // still posting itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past any upload timer
        assertEquals("no tick left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void internetTestStoppedInThePingPhaseStopsWithoutTicking() throws Exception {
        server();
        MeterTest test = meterTest(new BravoVo(), server.getPort(), server.getSslPort());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the third tick starts the pings
        assertTrue(test.isFirstStage());
        // Stopping during the first stage exercises forceStop while the download and upload have
        // no tasks. The looper must then hold nothing.
        test.forceStop(); // download and upload have no tasks yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("no tick left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pingDownloadAndHttpUploadEndFinishedNotFailed() throws Exception {
        server();
        BravoVo results = new BravoVo();
        TestServer ts = new TestServer(LO, server.getPort(), server.getSslPort());
        // The three meters run at once against the same server and share one BravoVo. Each gets
        // its own TestPhase numbered 1 to 3, SSL off and a 1500 ms timeout.
        MeterTestPing ping = new MeterTestPing(new TestPhase(1, 1, results), 0, results, ts, false, 1500);
        MeterTestDown down = new MeterTestDown(new TestPhase(2, 1, results), 0, results, ts, false, 1500, false);
        MeterTestUpHttp up = new MeterTestUpHttp(new TestPhase(3, 1, results), 0, results, ts, false, 1500, false);
        ping.startPing();
        down.startDownload();
        up.startUpload();
        waitFor(() -> ping.getFinished() && down.getFinished() && up.getFinished());
        // finished and failed are separate flags: every meter must finish, and none may have
        // failed.
        assertFalse(ping.getFailed() || down.getFailed() || up.getFailed());
    }

    @Test
    public void webSocketUploadReadsTheServersDataSize() throws Exception {
        server();
        BravoVo results = new BravoVo();
        MeterTestUp up = new MeterTestUp(new TestPhase(3, 1, results), 0, results,
                new TestServer(LO, server.getPort(), server.getSslPort()), false, 1500, false);
        up.startUpload();
        waitFor(up::getFinished);
        assertFalse("connection error", up.getFailed());
        results.finishUpload();
        assertTrue(results.uploadValues.getMedian() > 0);
        // Replies keep coming within one millisecond of each other (the fake clock): no stall.
        assertTrue(results.uploadValues.getTotalBytes() > 100_000);
    }

    @Test
    public void worldPingGetsAPingOverTls() throws Exception {
        server();
        // installTrust runs before start() because the world ping reaches the server over TLS on
        // its SSL port.
        SpeedTestServer.installTrust();
        TestServer world = new TestServer(LO, server.getPort(), server.getSslPort());
        world.start();
        waitFor(world::isFinished);
        assertTrue(world.getPing() >= 0);
    }

    @Test
    public void ispTestRunsPingDownUpAndEndsWithFinished() throws Exception {
        server();
        SpeedTest test = speedTest(server.getPort(), server.getSslPort());
        waitFor(() -> messages.contains("sptest:finished"));
        // Progress messages vary in number, so they are dropped first. What remains must be
        // started, one subtestfinished for each of ping, down and up, then finished.
        messages.removeIf(m -> m.equals("sptest:progress"));
        assertEquals(List.of("sptest:started", "sptest:subtestfinished", "sptest:subtestfinished",
                "sptest:subtestfinished", "sptest:finished"), messages);
        SpeedResult result = test.getResult();
        assertEquals("fin", result.status);
        assertEquals("ISP", result.testServerName);
        // After a full run the result holds 20 pings, and each measured figure is filled.
        assertEquals(20, result.pingCount);
        assertTrue(result.dataPing >= 0);
        assertTrue(result.dataDownload > 0);
        assertTrue(result.dataUpload > 0);
    }

    @Test
    public void refusedConnectionsFailTheSubTestsInsteadOfHanging() throws Exception {
        // The same refused port is given as both the plain and the SSL port, so every connection
        // fails at once.
        int port = closedPort();
        long start = System.currentTimeMillis();
        SpeedTest isp = speedTest(port, port);
        waitFor(() -> messages.contains("sptest:finished"));
        // each test ends when its connections fail, not when its time (5 s in all) is up
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertEquals("failed", isp.getResult().status);
        // No progress message means no sub-test ever reported a measured value.
        assertFalse(messages.contains("sptest:progress"));

        BravoVo results = new BravoVo();
        MeterTest internet = meterTest(results, port, port);
        waitFor(internet::isFinished);
        // A median of -1 in each series marks a phase without one successful sample.
        assertEquals(-1, results.pingValues.getMedian(), 0);
        assertEquals(-1, results.downloadValues.getMedian(), 0);
        assertEquals(-1, results.uploadValues.getMedian(), 0);

        TestServer world = new TestServer(LO, port, port);
        world.start();
        waitFor(world::isFinished);
        assertEquals(-1, world.getPing(), 0);
    }

    @Test
    public void routerTestSendsUdpToTheLoopbackGateway() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This link speed is read back below: getSpeed reports it as 1000.
        shadowOf(info).setLinkSpeed(1); // 1 Mbit/s
        shadowOf(wm).setConnectionInfo(info);
        RouterTest none = new RouterTest(new NetworkState(), RuntimeEnvironment.getApplication());
        none.setHandler(recorder);
        none.start(); // no DHCP info: nothing is sent, finished at once
        assertEquals(List.of("router:finished"), messages);
        // Without a gateway the IP stays empty and the speed stays 0.
        assertEquals("", none.getIp());
        assertEquals(0, none.getSpeed());

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 127 | 1 << 24; // 127.0.0.1, little-endian
        shadowOf(wm).setDhcpInfo(dhcp);
        // Only loopback may ever be the target.
        int g = wm.getDhcpInfo().gateway;
        // Decodes lowest byte first. The top octet uses >>> so a gateway with the sign bit set
        // could not give a negative number. The assertion guards that the router test only ever
        // targets loopback.
        assertEquals(LO, (g & 255) + "." + (g >> 8 & 255) + "." + (g >> 16 & 255) + "." + (g >>> 24));
        RouterTest router = new RouterTest(new NetworkState(), RuntimeEnvironment.getApplication());
        router.setHandler(recorder);
        router.start();
        assertEquals(LO, router.getIp());
        // A real-time sleep lets the UDP traffic started by start() run before finishTest is
        // called.
        Thread.sleep(1000);
        router.finishTest();
        router.finishTest(); // ConnectionAnalyze repeats it each second past its timeout
        // Each finishTest call sends its own router:finished message.
        assertEquals(List.of("router:finished", "router:finished"), messages);
        // getNetSpeed, in kbit/s, exceeds 1000 on loopback. getSpeed reports the 1 Mbit/s link as
        // 1000, and getTcpSpeed stays 0.
        assertTrue(router.getNetSpeed() > 1000); // kbit/s
        assertEquals(1000, router.getSpeed());
        assertEquals(0, router.getTcpSpeed());
    }
}
