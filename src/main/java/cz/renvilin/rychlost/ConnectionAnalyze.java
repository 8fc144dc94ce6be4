/*
 * Runs a chain of network measurements (Wi-Fi scan, ISP speed test, internet meter test, router
 * test and world ping) and records the results. startMeasurement starts the Wi-Fi scan if one is
 * to run, then startFirstTest; startNextTest starts the first ready subtest in a fixed order. Each
 * finished subtest starts the next one, until none is left and testFinished stores and saves the
 * result. Completion comes either as messages to resultHandler or from the one-second timer
 * polling the shared app.settings flags. UI work is posted through activity, and progress goes to
 * the outer handler, so setHandler and setActivity must be called before a measurement starts.
 */
package cz.renvilin.rychlost;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.measure.MeterTest;
import app.routertest.RouterTest;
import app.speedtest.NetworkState;
import app.speedtest.TestServer;
import app.sptest.SpeedTest;
import wifi.WifiScanner;

public class ConnectionAnalyze {
    /**
     * Speed test against the ISP host from app.settings.isp; a new one is built each time the
     * "isp" subtest starts, and stopAllTests force-stops it.
     */
    SpeedTest ispTest;
    public MeterTest meterTest;
    public RouterTest routerTest;
    public String connectionType;
    public String extraInfo;
    /**
     * Signal strength in dBm; 99999 is the "no reading yet" marker that updateConnectionInfo
     * compares against when it picks the strongest LTE cell.
     */
    public int rssi;
    public String subtype;
    public String ssid;
    /**
     * One "key:value|" string per LTE cell, rebuilt by updateConnectionInfo on a mobile network
     * when fine location is granted.
     */
    public ArrayList cellInfos;
    WifiScanner wifiTest;
    Handler handler;
    /**
     * Connection count for the ISP "down" test and for meter phase 2.
     */
    int downConnections = 10;
    /**
     * Connection count for the ISP "up" test and for meter phase 3.
     */
    int upConnections = 8;
    /**
     * Multiplied by 1000 where it is used, so 8 gives the 8000 ms limit of the ISP down/up tests
     * and of the meter test.
     */
    int timeoutSeconds = 8;
    /**
     * Receives messages from the subtests and forwards them to this instance through its owner
     * reference.
     */
    ConnectionAnalyzeHandler resultHandler;
    /**
     * Name of the running subtest ("isp", "internet", "router", "worldping"), or "" once the chain
     * has ended; onPartTestFinished switches on it to decide what has just ended.
     */
    String currentTest;
    NetworkState app;
    SpeedTest backupIspTest;
    Context context;
    private Timer timer;
    /**
     * Number of world ping servers found finished by the last evaluateWorldPing call.
     */
    private int goodServerCount;
    /**
     * Counts timer ticks on which few world ping servers were still pending; it carries over from
     * tick to tick.
     */
    private int stableRounds;
    private FragmentActivity activity;
    private boolean stopRequested;
    /**
     * Set by the first startFirstTest call, so the timer, onWifiFinished and startMeasurement
     * together start the chain once.
     */
    private boolean firstTestStarted;

    /**
     * Needs a non-null NetworkState, because the timer started at the end of the constructor reads
     * app.settings from its first tick. The timer starts before setActivity can run. Until then
     * the runOnUiThread calls in a tick throw, and the empty catch absorbs the exception.
     * firstTestStarted stays false, so the next tick tries again.
     */
    public ConnectionAnalyze(NetworkState appArg, Context ctx) {
        periodMs = 1000;
        ispTimeoutMs = 17000;
        busy = false;
        routerTimeoutMs = 18000;
        downloadTimeoutMs = 18000;
        stopRequested = false;
        firstTestStarted = false;
        connectionType = "";
        extraInfo = "";
        subtype = "";
        ssid = "";
        cellInfos = new ArrayList<>();
        rssi = 99999;
        resultHandler = new ConnectionAnalyzeHandler();
        currentTest = "";
        goodServerCount = 0;
        stableRounds = 0;
        context = ctx;
        app = appArg;
        // Gives the handler its back-reference before any subtest can send it a message.
        resultHandler.setOwner(this);
        timer = new Timer();
        // Delay 0 and period periodMs (1000 ms). Ticks run on the Timer's own background thread,
        // which is why onTimerTick posts UI-side work through activity.runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0, periodMs);
    }

    /**
     * Called on each tick while the world ping is started but not finished. It ends the world ping
     * when no server is pending, or after four ticks with only a small remainder pending. Either
     * way, it tops the running pings back up afterwards.
     */
    private void evaluateWorldPing() {
        boolean readyToCheck = true;

        // Count finished and still pending servers
        int finishedCount = 0;
        int pendingCount = 0;
        for (TestServer server : app.settings.servers) {
            if (server.isFinished()) {
                finishedCount++;
            } else {
                pendingCount++;
                readyToCheck = false;
            }
        }

        goodServerCount = finishedCount;

        // "Few" means fewer pending servers than 20% of the finished ones, or at most three. With
        // 27 finished and 3 pending, 3 < 5.4 holds and the tick counts toward the four. With 10
        // finished and 5 pending, 5 < 2 and 5 <= 3 both fail, so the tick does not count.
        if (pendingCount < (finishedCount * 0.2) || pendingCount <= 3) {
            // Few servers still pending: finish after four such rounds
            if (++stableRounds >= 4) {
                readyToCheck = true;
            }
        }

        // The finished flag is set here on the timer thread before the UI post, so the next tick's
        // started-and-not-finished check skips evaluateWorldPing and the post does not happen
        // twice.
        if (readyToCheck) {
            // Mark as finished
            app.settings.worldpingTest.setFinished(true);
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trigger subtest finished
                        sendMessage("finished", "worldping");
                        startNextTest();
                    }
                });
            } catch (Exception ee) {}
        }

        // Runs on every evaluation, keeping up to PARALLEL_SERVER_POOL pings in flight while
        // others finish.
        fillServerPool();
    }

    /**
     * Timer period in milliseconds, set once in the constructor.
     */
    private final int periodMs;
    private final int ispTimeoutMs;
    /**
     * Set for the length of a tick; a tick that finds it already set returns at once.
     */
    private boolean busy;
    /**
     * Limit in milliseconds after which the timer ends a router test that has not finished.
     */
    private final int routerTimeoutMs;
    private final int downloadTimeoutMs;

    /**
     * Each tick does up to four things: it starts the chain once the Wi-Fi scan and world ping are
     * done or not wanted, it evaluates a running world ping, it forces a router test past its time
     * limit to finish, and it detects a finished meter test.
     */
    private void onTimerTick() {
        if (busy) return;
        busy = true;

        if (!firstTestStarted) {
            boolean readyToStart = false;

            // A world ping that is to run has to be finished first
            if (!app.settings.worldpingTest.isToRun()
                    || app.settings.worldpingTest.isStarted() && app.settings.worldpingTest.isFinished()) {
                if (!app.settings.wifiTest.isToRun()) {
                    readyToStart = true;
                } else if (app.settings.wifiTest.isStarted() && app.settings.wifiTest.isFinished()) {
                    readyToStart = true;
                }
            }

            if (readyToStart) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startFirstTest();
                        }
                    });
                } catch (Exception ee) {}
            }
        }
        if (app.settings.worldpingTest != null && app.settings.worldpingTest.isStarted() && !app.settings.worldpingTest.isFinished()) {
            evaluateWorldPing();
        }
        if (app.settings.routerTest != null && app.settings.routerTest.isStarted() && !app.settings.routerTest.isFinished()) {
            long elapsed = app.settings.routerTest.getElapsedMillis();
            // Compared each tick, so a router test still unfinished after 18000 ms gets finishTest
            // called on every tick until its finished flag is set.
            if (elapsed > routerTimeoutMs) {
                try {
                    if (routerTest != null) {
                        routerTest.finishTest();
                    } else {
                        DebugLog.log("testRouter doTestFinished null");
                    }
                } catch (Exception e) {
                }
            }
        }

        if (app.settings.internetTest != null && app.settings.internetTest.isStarted() && !app.settings.internetTest.isFinished()) {
            // Completion is found by polling. setHandled(true) marks it as handled, so this block
            // runs once per meter test.
            if (meterTest != null && meterTest.isStarted() && meterTest.isFinished() && !meterTest.isHandled()) {
                // toto tady v timeru skončí..
                meterTest.setHandled(true);
                // Recomputed at completion from connectionType as it stands now, since
                // updateConnectionInfo may have changed it while the test ran.
                meterTest.setMobileNetwork(isMobile());
                DebugLog.log("SUBTEST DOWN FINISHED !!!!!!! (" + currentTest + ")");
                // teprve až teď můžu ukončit subtest...
                if (currentTest.equals("internet")) {
                    postPartTestFinished();
                }
            }
        }
        busy = false;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset, as 32 lowercase hex
     * digits, or "" if MD5 is not available.
     */
    protected static String md5Hex(String buf) {
        String out = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(buf.getBytes());
            byte[] digest = md5.digest();
            StringBuilder hexString = new StringBuilder();
            // Each byte is widened to int with its sign, so the 0xFF mask is needed: byte -1
            // becomes 255 and gives "ff" instead of "ffffffff". The padding loop turns byte 10
            // ("a") into "0a".
            for (int b : digest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            out = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return out;
    }

    public void setStopRequested(boolean b) {
        stopRequested = b;
    }

    /**
     * currentTest is set first, so a completion message arriving later is attributed to this
     * subtest. Each case marks its settings entry started before launching. An unknown name only
     * changes currentTest.
     */
    public void startSubTest(String subtest) {
        DebugLog.log("starNextTest: " + subtest + " (SUBTEST DOWN)");
        currentTest = subtest;
        switch (subtest) {
            case "router":
                sendMessage("start", "router");
                app.settings.routerTest.setStarted(true);
                routerTest = new RouterTest(app, context);
                routerTest.setHandler(resultHandler);
                routerTest.start();
                break;
            case "isp":
                sendMessage("start", "isp");
                app.settings.ispTest.setStarted(true);

                // A fresh SpeedTest per run with three steps: ping on 1 connection for 6000 ms,
                // then down on 10 and up on 8 connections, each for 8000 ms.
                ispTest = new SpeedTest();
                ispTest.addServer(app.settings.isp.getHostname(), app.settings.isp.getPort(), app.settings.isp.getSecurePort(), 0);
                ispTest.addServerAddress("ISP");
                ispTest.setHttpsEnabled(false);
                ispTest.setHandler(resultHandler);
                ispTest.addTest("ping", 1, 6000);
                ispTest.addTest("down", downConnections, timeoutSeconds * 1000);
                ispTest.addTest("up", upConnections, timeoutSeconds * 1000);
                ispTest.startTests();
                break;
            case "worldping":
                sendMessage("start", "worldping");
                app.settings.worldpingTest.setStarted(true);
                // No handler is attached here. The timer detects completion through
                // evaluateWorldPing.
                fillServerPool();
                break;
            case "internet":
                sendMessage("start", "internet");
                app.settings.internetTest.setStarted(true);

                meterTest = new MeterTest(app.testResult.internetResult);
                // The server is taken by the index that app.getBestServer returns.
                TestServer server = app.settings.servers.get(app.getBestServer());
                sendMessage("start", "internet " + server.getHostname());
                meterTest.clearSteps();
                int messurePackets = 1;
                // For "multiserver", one step is added per entry of multiServers and phase 1 uses
                // one packet per server (three servers give 3). The first phase is skipped in that
                // case. A single server gets one step and 1 packet.
                if (server.getHostname().equals("multiserver")) {
                    messurePackets = 0;
                    for (TestServer meterServer : app.settings.multiServers) {
                        meterTest.addStep(meterServer.getHostname(), meterServer.getPort(), meterServer.getSecurePort());
                        messurePackets++;
                    }
                    meterTest.setSkipFirstPhase(true);
                } else {
                    meterTest.addStep(server.getHostname(), server.getPort(), server.getSecurePort());
                    meterTest.setSkipFirstPhase(false);
                }
                meterTest.setTimeoutMs(timeoutSeconds * 1000);
                // SSL use follows app.isScanning().
                if (app.isScanning()) {
                    meterTest.setUseSsl(true);
                } else {
                    meterTest.setUseSsl(false);
                }
                meterTest.addPhase(1, messurePackets);
                meterTest.addPhase(2, downConnections);
                meterTest.addPhase(3, upConnections);
                meterTest.setMobileNetwork(isMobile());
                meterTest.start();
                break;
        }
    }

    /**
     * Reached from startMeasurement, onWifiFinished and the timer; the flag lets only the first call
     * proceed.
     */
    public void startFirstTest() {
        if (firstTestStarted) return;
        firstTestStarted = true;
        DebugLog.log("start: startFirstTest");
        startNextTest();
    }

    /**
     * Starts at most one subtest per call, in the fixed order isp, internet, router, worldping,
     * and returns. The chain goes on when onPartTestFinished or evaluateWorldPing calls it again.
     * When no subtest reports ready, currentTest is cleared and the whole test ends.
     */
    public void startNextTest() {

        DebugLog.log("start: startNextTest (SUBTEST DOWN)");

        if (app.settings.ispTest.isReadyToRun()) {
            startSubTest("isp");
            return;
        }
        if (app.settings.internetTest.isReadyToRun()) {
            startSubTest("internet");
            return;
        }
        if (app.settings.routerTest.isReadyToRun()) {
            startSubTest("router");
            return;
        }
        if (app.settings.worldpingTest.isReadyToRun()) {
            startSubTest("worldping");
            return;
        }
        currentTest = "";
        testFinished();
    }

    /**
     * Start whole test - Wi-Fi, ISP, Internet, Router, world ping
     */
    public void startMeasurement() {

        // Without the location permission the Wi-Fi scan is left out.
        if (!app.isLocationPermitted()) {
            // prepare(false) makes the Wi-Fi check below skip the scan.
            app.settings.wifiTest.prepare(false);
        }

        if (app.settings.wifiTest.isReadyToRun()) {
            sendMessage("start", "wifi");
            app.settings.wifiTest.setStarted(true);
            wifiTest = new WifiScanner(app);
            wifiTest.setHandler(resultHandler);
            wifiTest.setContext(context);
            wifiTest.startScan();
        }

        // The seed is the result URL, then bestSignal, then ".webp". Its MD5 hex is handed to
        // app.resetScanCount.
        String hashSeed = app.getResultUrl() + app.bestSignal + ".webp";
        String hashStr = md5Hex(hashSeed);
        app.resetScanCount(hashStr);

        DebugLog.log("start: starttest");
        // A running Wi-Fi scan goes first: onWifiFinished starts the first subtest then.
        if (!app.settings.wifiTest.isStarted()) startFirstTest();
    }

    /**
     * Copies the measurement into app.testResult. It returns early when no meter test was ever
     * created, so nothing is recorded unless the internet subtest ran.
     */
    public void storeResults() {
        if (meterTest == null) {
            return;
        }

        DebugLog.log("storeInternal");
        app.testResult.setConnection(meterTest.isMobileNetwork(), getExtraInfo(), getSsid(), getConnectionType(), getSubtype());

        app.testResult.setDateTimeInt((int) (System.currentTimeMillis() / 1000L));

        if (isMobile()) {
            app.testResult.setQualityDbm(rssi);
        } else {
            app.testResult.setQualityDbm(rssi);
        }

        if (app.settings.internetTest.isToRun() && app.settings.internetTest.isStarted()) {
            app.testResult.setTestInternet(true);
        }

        if (app.settings.worldpingTest.isToRun() && app.settings.worldpingTest.isStarted()) {
            // All servers are appended and those with a negative ping are then removed. Walking
            // from the end keeps removals from shifting indices not yet visited. With a single
            // entry, the removal loop is not run.
            app.testResult.worldPings.addAll(app.settings.servers);
            if (app.testResult.worldPings.size() > 1) {
                for (int i = app.testResult.worldPings.size() - 1; i >= 0; i--) {
                    if (app.testResult.worldPings.get(i).getPing() < 0) {
                        app.testResult.worldPings.remove(i);
                    }
                }
            }
            app.testResult.setTestWorldping(true);
        }

        if (app.settings.wifiTest.isToRun() && app.settings.wifiTest.isFinished()) {
            app.testResult.setTestWifi(true);
        }

        if (app.settings.routerTest.isToRun() && app.settings.routerTest.isFinished()) {
            // Router figures are stored only when a RouterTest object exists; an exception from it
            // leaves setTestRouter unset.
            try {
                if (routerTest != null) {
                    app.testResult.setRouterRealSpeed(routerTest.getSpeed());
                    app.testResult.setRouterUdpSpeed(routerTest.getNetSpeed());
                    app.testResult.setTestRouter(true);
                }
            } catch (Exception e) {

            }
        }

        // Latitude, longitude and altitude are narrowed from double to float when stored.
        if (app.getLocation() != null) {
            app.testResult.setLocAcc(app.getLocation().getAccuracy());
            app.testResult.setLocAlt((float) app.getLocation().getAltitude());
            app.testResult.setLocLat((float) app.getLocation().getLatitude());
            app.testResult.setLocLon((float) app.getLocation().getLongitude());
        }

        app.incrementRequestCount();
    }

    /**
     * Stores the ids on the result, saves it with the router address, and keeps the database id
     * that storeTestResult returns.
     */
    public void saveToDatabase(String id, String url, String code) {
        app.testResult.setResultIdUrlCode(id, url, code);
        DatabaseHandler db = new DatabaseHandler(context);
        app.testResult.setDbId(db.storeTestResult(app.testResult, app.getRouterAddress()));
    }

    /**
     * End of the chain: results are stored, saved to the database only if a meter test exists, and
     * "finished"/"test" goes to the outer handler.
     */
    public void testFinished() {
        DebugLog.log("testFinished (SUBTEST DOWN)");
        storeResults();
        if (meterTest != null) saveToDatabase("", "", "");
        sendMessage("finished", "test");
    }

    /**
     * Fills the connection fields from the active network. The strings are cleared first; rssi is
     * cleared with the cell list, so only this call's LTE cells take part in the comparison below.
     */
    public void updateConnectionInfo() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        boolean isConnected = false;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }

        connectionType = "";
        subtype = "";
        extraInfo = "";
        ssid = "";

        try {
            // With no active network, activeNetwork is null and this call throws inside the try,
            // so the four strings stay empty.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "WIFI";
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                final String formattedIpAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

                app.testResult.setLanIp(formattedIpAddress);

                WifiInfo info = wifiManager.getConnectionInfo();
                SupplicantState supState = info.getSupplicantState();

                if (supState == SupplicantState.COMPLETED) {
                    // Removes one leading and one trailing double quote, so "\"Home\"" becomes
                    // "Home".
                    ssid = info.getSSID().replaceAll("^\"|\"$", "");

                    // On Wi-Fi, rssi is the link RSSI, subtype is the link speed and extraInfo is
                    // the frequency. If the supplicant is not COMPLETED, rssi keeps its previous
                    // value.
                    rssi = info.getRssi();
                    subtype = String.valueOf(info.getLinkSpeed());
                    extraInfo = String.valueOf(info.getFrequency());
                }
            }

            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectionType = "MOBILE";
                subtype = activeNetwork.getSubtypeName();
                extraInfo = activeNetwork.getExtraInfo();

                // Cell details need fine location permission; without it, cellInfos and rssi keep
                // their previous contents.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    cellInfos.clear();
                    rssi = 99999;
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                    for (CellInfo info: allCellInfo) {
                        if (info instanceof CellInfoLte) {
                            String output = "";

                            // cast to CellInfoLte and call all the CellInfoLte methods you need
                            // Keeps the strongest LTE signal strength (in dBm)
                            if (rssi == 99999 || ((CellInfoLte) info).getCellSignalStrength().getDbm() > rssi) {
                                rssi = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                output = output + "mcc:" + ((CellInfoLte) info).getCellIdentity().getMccString() + "|";
                                output = output + "mnc:" + ((CellInfoLte) info).getCellIdentity().getMncString() + "|";
                                output = output + "bandwidth:" + ((CellInfoLte) info).getCellIdentity().getBandwidth() + "|";
                                output = output + "operator:" + ((CellInfoLte) info).getCellIdentity().getOperatorAlphaShort() + "|";
                                output = output + "earfcn:" + ((CellInfoLte) info).getCellIdentity().getEarfcn() + "|";
                            } else {
                                output = output + "mcc:" + ((CellInfoLte) info).getCellIdentity().getMccString() + "|";
                                output = output + "mnc:" + ((CellInfoLte) info).getCellIdentity().getMncString() + "|";
                                output = output + "bandwidth:" + ((CellInfoLte) info).getCellIdentity().getBandwidth() + "|";
                                output = output + "operator:" + ((CellInfoLte) info).getCellIdentity().getOperatorAlphaShort() + "|";
                                output = output + "earfcn:" + ((CellInfoLte) info).getCellIdentity().getEarfcn() + "|";
                            }
                            // Bands and additional PLMNs are read only on Android R and later.
                            // Bands are joined by commas, so a cell with bands 3 and 7 adds
                            // "bands:3,7|".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                output = output + "bands:";
                                if (((CellInfoLte) info).getCellIdentity().getBands().length > 0) {
                                    for (int i = 0; i < ((CellInfoLte) info).getCellIdentity().getBands().length; i++) {
                                        if (i > 0) {
                                            output = output + ",";
                                        }
                                        output = output + ((CellInfoLte) info).getCellIdentity().getBands()[i];
                                    }
                                }
                                output = output + "|";
                                output = output + "add:" + ((CellInfoLte) info).getCellIdentity().getAdditionalPlmns().toString() + "|";
                            }
                            // PCI and TAC are appended on every version, so each entry ends with
                            // "pci:…|tac:…|".
                            output = output + "pci:" + ((CellInfoLte) info).getCellIdentity().getPci() + "|";
                            output = output + "tac:" + ((CellInfoLte) info).getCellIdentity().getTac() + "|";

                            cellInfos.add(output);
                        }
                    }
                }

            }
        } catch (Exception e) {}
    }

    /**
     * Each step has its own try, so a failure in one stop does not skip the others. The timer goes
     * first so that no tick restarts work while the subtests are stopped.
     */
    public void stopAllTests() {
        try {
            timer.cancel();
            timer.purge();
            timer = null;
        } catch (Exception e) {}

        try {
            if (app.settings.worldpingTest.isStarted()) {
                for (TestServer server : app.settings.servers) {
                    server.cancelPing();
                }
            }
        } catch (Exception e) {}

        try {
            if (app.settings.wifiTest.isStarted()) {
                wifiTest.forceStop();
            }
        } catch (Exception e) {}

        try {
            if (app.settings.ispTest.isStarted()) {
                ispTest.forceStop();
            }
        } catch (Exception e) {}

        try {
            if (app.settings.internetTest.isStarted()) {
                DebugLog.log("ConnectionAnalyze meterTest.forceStop()");
                meterTest.forceStop();

                // In the same try as the meter stop, so an exception there skips this call.
                backupIspTest.forceStop();
            }
        } catch (Exception e) {}

        try {
            if (app.settings.routerTest.isStarted()) {
                routerTest.forceStop();
            }
        } catch (Exception e) {}
    }

    public int getRssi() {
        return rssi;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public int getGoodServerCount() {
        return goodServerCount;
    }

    /**
     * Returns 0 when there is no server list.
     */
    public int getServerCount() {
        if (app.settings.servers == null) return 0;
        return app.settings.servers.size();
    }

    public boolean isInternetTest() {
        return currentTest.equals("internet");
    }

    public boolean isRouterTest() {
        return currentTest.equals("router");
    }

    /**
     * Follows connectionType as set by the last updateConnectionInfo call.
     */
    public boolean isMobile() {
        if (connectionType.equals("MOBILE")) {
            return true;
        }
        return false;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void onDestroy() {
        DebugLog.log("ConnectionAnalyze onDestroy");
        stopAllTests();
    }

    /**
     * Moves subtest completion onto the UI thread; both the timer thread and resultHandler call
     * it.
     */
    public void postPartTestFinished() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPartTestFinished();
                }
            });
        } catch (Exception ee) {}
    }

    /**
     * Ends whichever subtest currentTest names and starts the next one. The world ping and Wi-Fi
     * scan end through their own paths, so those names, like "", fall through with no effect. For
     * the router, its UDP and TCP speeds and address are copied into the result first.
     */
    public void onPartTestFinished() {
        DebugLog.log("SUBTEST DOWN FINISHED partTestFinishedDo " + currentTest);
        switch (currentTest) {
            case "router":
                app.settings.routerTest.setFinished(true);
                sendMessage("finished", "router");
                app.testResult.setUdpSpeed(routerTest.getSpeed());
                app.testResult.setTcpSpeed(routerTest.getTcpSpeed());
                app.testResult.setRouterHostname(routerTest.getIp());
                startNextTest();
                break;
            case "isp":
                app.settings.ispTest.setFinished(true);
                sendMessage("finished", "isp");
                startNextTest();
                break;
            case "internet":
                app.settings.internetTest.setFinished(true);
                sendMessage("finished", "internet");
                startNextTest();
                break;
        }
    }

    /**
     * The finished flag is set before posting, so the timer's readiness check in onTimerTick can
     * also pass. startFirstTest's guard keeps the two paths from starting the chain twice.
     */
    public void onWifiFinished() {
        app.settings.wifiTest.setFinished(true);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trigger subtest finished
                    sendMessage("finished", "wifi");
                    startFirstTest();
                }
            });
        } catch (Exception ee) {}
    }

    /**
     * Synchronized because it runs on the timer thread from evaluateWorldPing and on the UI thread
     * from startSubTest. Two callers could otherwise count the same running servers and start too
     * many. With 2 running it starts the first 3 unstarted servers in list order; with 5 or more
     * running it starts none.
     */
    public synchronized void fillServerPool() {
        int started = 0;
        int running = 0;
        for (TestServer s : app.settings.servers) {
            if (s.isStarted() && !s.isFinished()) {
                running++;
            }
        }
        int need = Math.max(0, PARALLEL_SERVER_POOL - running);
        if (need > 0) {
            for (TestServer s : app.settings.servers) {
                if (!s.isStarted()) {
                    s.start();
                    started++;
                    if (started >= need) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Largest number of world ping servers kept running at the same time.
     */
    private static final int PARALLEL_SERVER_POOL = 5;

    /**
     * Packs type and value into a Bundle under the keys "type" and "value". The handler set by
     * setHandler must be in place before the first call.
     */
    public void sendMessage(String type, String value) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("value", value);
        message.setData(bundle);
        // Delivered synchronously on the calling thread
        handler.handleMessage(message);
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public void setActivity(FragmentActivity act) {
        activity = act;
    }

    /**
     * Built in the ConnectionAnalyze constructor with the no-argument Handler constructor, so it
     * binds to that thread's Looper. A "finished" value for "lanscan", "router" or "sptest" ends
     * whatever subtest currentTest names. "wifireceiver"/"finished" ends the Wi-Fi scan. All other
     * values are ignored.
     */
    private static class ConnectionAnalyzeHandler extends Handler {
        ConnectionAnalyze owner;

        public void setOwner(ConnectionAnalyze host) {
            owner = host;
        }

        @Override
        public void handleMessage(Message msg) {
            String type = msg.getData().getString("type");

            if (type.equals("wifireceiver")) {
                if (msg.getData().getString("value").equals("finished")) {
                    owner.onWifiFinished();
                }

            } else if (type.equals("lanscan")) {
                if (msg.getData().getString("value").equals("finished")) {
                    owner.postPartTestFinished();
                }

            } else if (type.equals("router")) {
                if (msg.getData().getString("value").equals("finished")) {
                    owner.postPartTestFinished();
                }

            } else if (type.equals("sptest")) {
                String value = msg.getData().getString("value");
                // Progress messages are frequent, so they are not logged.
                if (!value.equals("progress")) {
                    DebugLog.log("ConnectionAnalyzeHandler " + type + " : " + value);
                }

                if (value.equals("finished")) {
                    owner.postPartTestFinished();
                } else if (value.equals("subtestfinished")) {

                } else if (value.equals("started")) {

                } else if (value.equals("forcestop")) {

                } else if (value.equals("progress")) {

                }
            }

        }
    }
}
