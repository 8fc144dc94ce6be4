/*
 * Runs a whole measurement through the UI against a SpeedTestServer and an ApiServer on loopback.
 * It then checks four things: the figures on the result screen, the row stored by DatabaseHandler,
 * the Wi-Fi graph's band switch, and reopening the run from History. startServers resets
 * NetworkState, installs trust, and starts both servers, handing the ApiServer the speed server's
 * host and ports. stopServers stops them after each test. Two smaller tests check the speed dial's
 * angle within and beyond its last segment, and that ConnectionAnalyze lists LTE cells with or
 * without an operator name.
 */
package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.speedtest.NetworkState;
import app.speedtest.TestResult;
import cz.renvilin.rychlost.view.SignalyView;
import cz.renvilin.rychlost.view.SpeedoMeterView;
import standin.ApiServer;
import standin.SpeedTestServer;

/** A whole measurement from Home against both stand-ins: shown, stored, and reopened from History. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    private SpeedTestServer speed;
    private ApiServer api;

    @Before
    public void startServers() throws Exception {
        TestSupport.freshNetworkState();
        SpeedTestServer.installTrust();
        speed = new SpeedTestServer(0, 0).start();
        api = new ApiServer(0, SpeedTestServer.HOST, speed.getPort(), speed.getSslPort());
        api.start();
    }

    @After
    public void stopServers() {
        api.stop();
        speed.stop();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Collects the download, upload and ping texts plus every world-ping row's server label ended
     * by ';', so two rows give "A;B;". The four strings let a live result be compared with the
     * same run reopened from History.
     */
    private static String[] figures(MainActivity a) {
        ListView worldPing = a.findViewById(R.id.result_worldping);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < worldPing.getAdapter().getCount(); i++) {
            rows.append(((TextView) worldPing.getAdapter().getView(i, null, worldPing).findViewById(R.id.wp_item_server)).getText()).append(';');
        }
        return new String[] {text(a, R.id.result_download), text(a, R.id.result_upload), text(a, R.id.result_ping), rows.toString()};
    }

    /**
     * The BSSID ends in frequency % 100 so each network's differs: 2412 gives "...:12" and 5500
     * gives "...:0".
     */
    private static ScanResult network(String ssid, int frequency) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "00:11:22:33:44:" + frequency % 100;
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        network.level = -50;
        network.frequency = frequency;
        return network;
    }

    @Test
    public void runFromHomeIsShownStoredAndReopenedFromHistory() throws Exception {
        // on Wi-Fi with a network on each band, location allowed, Wi-Fi and world ping on:
        // Wi-Fi scan, internet and world ping run
        Application app = RuntimeEnvironment.getApplication();
        // Location permission, an active Wi-Fi connection and one network per band are all set
        // before the activity is built. The preferences point server_url at the ApiServer and turn
        // on world ping and Wi-Fi.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                List.of(network("home", 2412), network("office", 5500)));
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("server_url", api.getUrl()).putBoolean("pref_form_done", true)
                .putBoolean("wifi_worldpipng", true).putBoolean("wifi_wifi", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click waits until the start button is enabled. The empty table shows that no earlier
        // run is present.
        waitFor(() -> activity.findViewById(R.id.button_test_start).isEnabled());
        DatabaseHandler db = new DatabaseHandler(activity);
        assertEquals(0, db.listTestCount());

        activity.findViewById(R.id.button_test_start).performClick();
        // the internet test waits for the Wi-Fi scan to end
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time so every intermediate status text is seen. The
        // check fails if the internet line ever appears while the Wi-Fi line still says running,
        // which proves the internet test waited for the scan.
        while (!looper.isIdle()) {
            looper.runOneTask();
            TextView status = activity.findViewById(R.id.result_status);
            assertFalse(status != null && status.getText().toString().startsWith("Wi-Fi networks: running\nInternet"));
        }
        assertEquals("Server: 127.0.0.1", text(activity, R.id.result_server));
        assertEquals("Wi-Fi networks: done\nInternet: running", text(activity, R.id.result_status));

        // 8 s download and upload phases: the fake clock runs five times as fast as the real one
        boolean live = false;
        // A 60 s real-time cap ends a run that never finishes. Each pass sleeps 20 ms for the
        // network threads and advances the fake clock 100 ms, which is the five-to-one ratio noted
        // above.
        long end = System.currentTimeMillis() + 60000;
        while (activity.findViewById(R.id.result_figures).getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) fail("the run did not end: " + text(activity, R.id.result_status));
            // live becomes true if the live text ever ended in "Mbit/s" during the run.
            live |= text(activity, R.id.result_live).endsWith("Mbit/s");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the speed dial showed live figures", live);
        assertEquals("Wi-Fi networks: done\nInternet: done\nWorld ping: done", text(activity, R.id.result_status));
        // Once the run ends, the speedometer and the router block are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.result_speedometer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.result_router).getVisibility());

        // the graph draws 2.4 GHz; its switch turns it to 5 GHz and back
        SignalyView graph = activity.findViewById(R.id.result_wifi);
        CompoundButton band = activity.findViewById(R.id.result_wifi_5ghz);
        assertTrue(graph.isShown() && band.isShown());
        // 24 selects the 2.4 GHz band and 5 the 5 GHz band.
        assertEquals(24, graph.freqMode);
        band.performClick();
        assertEquals(5, graph.freqMode);
        // Draws the 5 GHz view into an offscreen 400x300 bitmap, so the drawing code runs without
        // a screen.
        graph.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        band.performClick();
        assertEquals(24, graph.freqMode);

        assertEquals(1, db.listTestCount());
        TestResult stored = db.listTestResult(0);
        float down = stored.internetResult.downloadValues.getMedian(), up = stored.internetResult.uploadValues.getMedian();
        assertTrue(down > 0 && up > 0 && stored.internetResult.pingValues.getMedian() >= 0);
        assertEquals("127.0.0.1", stored.getPublicIp());
        // The stored Wi-Fi list keeps the scan order: 2412 first, then 5500.
        assertEquals(List.of(2412, 5500), List.of(stored.wifiList.get(0).getFrequency(), stored.wifiList.get(1).getFrequency()));
        // the multiserver entry can't be pinged and is left out
        String[] shown = figures(activity);
        // Medians are stored in kbit/s and shown divided by 1000 with two decimals, so 12340
        // displays as "Download: 12.34 Mbit/s". Ping is shown truncated to an int.
        assertEquals(String.format("Download: %.2f Mbit/s", down / 1000), shown[0]);
        assertEquals(String.format("Upload: %.2f Mbit/s", up / 1000), shown[1]);
        assertEquals("Ping: " + (int) stored.internetResult.pingValues.getMedian() + " ms", shown[2]);
        assertEquals("Česko / Praha;Česko / Brno;", shown[3]);

        // History holds the run; its row opens the same figures
        shadowOf(activity).clickMenuItem(R.id.nav_hist);
        shadowOf(Looper.getMainLooper()).idle();
        ListView hist = activity.findViewById(R.id.hist_list_lv);
        assertEquals(1, hist.getAdapter().getCount());
        // Clicking the only History row reopens that run. Its figures must match the live ones,
        // and the status line must be empty because nothing is running.
        hist.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.join("|", shown), String.join("|", figures(activity)));
        assertEquals("", text(activity, R.id.result_status));
    }

    @Test
    public void speedDialReachesTheEndOfItsScale() {
        SpeedoMeterView dial = new SpeedoMeterView(RuntimeEnvironment.getApplication(), null);
        // 100000 to 300000 is the last of the seven segments; above it the needle ends the scale
        assertEquals(162.5f + 215f * 6.5f / 7, dial.angleForSpeed(200000), 0.01f);
        assertEquals(162.5f + 215f, dial.angleForSpeed(400000), 0.01f);
    }

    /**
     * Only the operator short name, which may be null, and the PCI are set on the cell.
     */
    private static CellInfo lteCell(String operator, int pci) {
        return CellInfoLteBuilder.newBuilder().setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setShortOperatorName(operator).setPci(pci).build()).build();
    }

    @Test
    public void everyLteCellIsListedWithOrWithoutAnOperatorName() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Mobile type with subtype 13, which is TelephonyManager.NETWORK_TYPE_LTE, so the
        // connection is analysed as LTE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(
                List.of(lteCell(null, 101), lteCell("Op", 102)));
        ConnectionAnalyze analyze = new ConnectionAnalyze(NetworkState.getInstance(), app);
        analyze.updateConnectionInfo();
        analyze.onDestroy();
        // cellInfos is read after onDestroy and still holds both cells. A missing operator name
        // prints as "operator:null|" instead of dropping the cell.
        assertEquals(2, analyze.cellInfos.size());
        assertTrue(analyze.cellInfos.get(0).toString().contains("operator:null|"));
        assertTrue(analyze.cellInfos.get(1).toString().contains("operator:Op|"));
    }
}
