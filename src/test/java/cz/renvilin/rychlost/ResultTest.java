package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.speedtest.TestResult;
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

    private static String[] figures(MainActivity a) {
        ListView worldPing = a.findViewById(R.id.result_worldping);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < worldPing.getAdapter().getCount(); i++) {
            rows.append(((TextView) worldPing.getAdapter().getView(i, null, worldPing).findViewById(R.id.wp_item_server)).getText()).append(';');
        }
        return new String[] {text(a, R.id.result_download), text(a, R.id.result_upload), text(a, R.id.result_ping), rows.toString()};
    }

    @Test
    public void runFromHomeIsShownStoredAndReopenedFromHistory() throws Exception {
        // on mobile data with the warning already seen, world ping on: internet and world ping run
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("server_url", api.getUrl()).putBoolean("pref_form_done", true)
                .putBoolean("pref_mobile_warn_closed", true).putBoolean("rest_worldpipng", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.button_test_start).isEnabled());
        DatabaseHandler db = new DatabaseHandler(activity);
        assertEquals(0, db.listTestCount());

        activity.findViewById(R.id.button_test_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Server: 127.0.0.1", text(activity, R.id.result_server));
        assertEquals("Internet: running", text(activity, R.id.result_status));

        // 8 s download and upload phases: the fake clock runs five times as fast as the real one
        boolean live = false;
        long end = System.currentTimeMillis() + 60000;
        while (activity.findViewById(R.id.result_figures).getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) fail("the run did not end: " + text(activity, R.id.result_status));
            live |= text(activity, R.id.result_live).endsWith("Mbit/s");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the speed dial showed live figures", live);
        assertEquals("Internet: done\nWorld ping: done", text(activity, R.id.result_status));
        assertEquals(View.GONE, activity.findViewById(R.id.result_speedometer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.result_router).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.result_wifi).getVisibility());

        assertEquals(1, db.listTestCount());
        TestResult stored = db.listTestResult(0);
        float down = stored.internetResult.downloadValues.getMedian(), up = stored.internetResult.uploadValues.getMedian();
        assertTrue(down > 0 && up > 0 && stored.internetResult.pingValues.getMedian() >= 0);
        // the multiserver entry can't be pinged and is left out
        String[] shown = figures(activity);
        assertEquals(String.format("Download: %.2f Mbit/s", down / 1000), shown[0]);
        assertEquals(String.format("Upload: %.2f Mbit/s", up / 1000), shown[1]);
        assertEquals("Ping: " + (int) stored.internetResult.pingValues.getMedian() + " ms", shown[2]);
        assertEquals("Česko / Praha;Česko / Brno;", shown[3]);

        // History holds the run; its row opens the same figures
        shadowOf(activity).clickMenuItem(R.id.nav_hist);
        shadowOf(Looper.getMainLooper()).idle();
        ListView hist = activity.findViewById(R.id.hist_list_lv);
        assertEquals(1, hist.getAdapter().getCount());
        hist.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.join("|", shown), String.join("|", figures(activity)));
        assertEquals("", text(activity, R.id.result_status));
    }
}
