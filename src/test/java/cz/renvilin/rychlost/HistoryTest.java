/*
 * Exercises DatabaseHandler's test history: storing results, the cap of 200 rows, sorting by
 * column and direction, lookup by id, deletion, and upgrade of a version 409 table. One test also
 * drives MainActivity's history screen and the result screen opened from it. Helpers build a
 * TestResult from a time and download, upload and ping medians, turn a local calendar time into
 * epoch seconds, and read a row's TextView. Each test opens its handler on the Robolectric
 * application context, so stored rows show up in the activity.
 */
package cz.renvilin.rychlost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.speedtest.NetworkState;
import app.speedtest.TestResult;
import app.speedtest.WifiChannel;
import cz.renvilin.rychlost.view.SignalyView;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The mobile flag also picks the connection type, "mobile" or "wifi"; the ssid is always
     * "ssid".
     */
    private static TestResult test(int time, boolean mobile, String provider, String subtype, float down, float up, float ping) {
        TestResult r = new TestResult();
        r.setDateTimeInt(time);
        r.setConnection(mobile, provider, "ssid", mobile ? "mobile" : "wifi", subtype);
        r.internetResult.downloadValues.setMedian(down);
        r.internetResult.uploadValues.setMedian(up);
        r.internetResult.pingValues.setMedian(ping);
        return r;
    }

    /**
     * Month is taken 1-based and shifted for Calendar; clear() drops seconds and milliseconds, so
     * (2024, 3, 4, 13, 45) shows back as "04.03." and "13:45" in the local zone.
     */
    private static int localTime(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyFromStartListsNewestFirstAndOpensTappedTest() {
        DatabaseHandler db = new DatabaseHandler(ctx);
        // The medians display scaled down by 1000: 8800 shows as "8.80" in the row and on the
        // result screen, while 54321 shows as "54.3" in the row and "54.32 Mbit/s" on the result
        // screen.
        TestResult wifi = test(localTime(2024, 3, 4, 13, 45), false, "5180", "", 8800, 54321, 12);
        // The single channel is what the result screen's signal graph shows as its first entry.
        wifi.wifiList = new ArrayList<>(List.of(new WifiChannel("home", "00:11:22:33:44:55", "[WPA2]", -50, 2437, 0, 0, 0)));
        wifi.setTestWifi(true);
        wifi.setRouterRealSpeed(95000);
        wifi.setRouterUdpSpeed(120500);
        wifi.setTestRouter(true);
        // The returned row id is kept to check which test the later tap selects.
        long older = db.storeTestResult(wifi, "1.2.3.4");
        // The later time puts this mobile test first in the list, and its subtype "LTE A" shows as
        // "LTEA".
        db.storeTestResult(test(localTime(2024, 3, 5, 0, 5), true, "", "LTE A", 54321, 8800, 30), "1.2.3.4");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running posted work first lets the menu item open a screen that has finished loading.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.nav_hist);
        shadowOf(Looper.getMainLooper()).idle();

        ListView lv = activity.findViewById(R.id.hist_list_lv);
        assertEquals(2, lv.getChildCount());
        View first = lv.getChildAt(0), second = lv.getChildAt(1);
        assertEquals("05.03.", text(first, R.id.server_item_date));
        assertEquals("00:05", text(first, R.id.server_item_time));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ic_conn_mobile).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ic_conn_wifi).getVisibility());
        assertEquals("LTEA", text(first, R.id.ic_conn_txt));
        assertEquals("54.3", text(first, R.id.server_item_down));
        assertEquals("8.80", text(first, R.id.server_item_up));
        assertEquals("04.03.", text(second, R.id.server_item_date));
        assertEquals("13:45", text(second, R.id.server_item_time));
        assertEquals(View.VISIBLE, second.findViewById(R.id.ic_conn_wifi).getVisibility());
        assertEquals("5 Ghz", text(second, R.id.ic_conn_txt));
        assertEquals("8.80", text(second, R.id.server_item_down));
        assertEquals("54.3", text(second, R.id.server_item_up));

        // Tapping position 1 picks the older wifi test, whose row id becomes the selected test.
        lv.performItemClick(second, 1, lv.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(older, NetworkState.getInstance().getSelectedTestId());
        View result = activity.findViewById(R.id.result_figures);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("Download: 8.80 Mbit/s", text(result, R.id.result_download));
        assertEquals("Upload: 54.32 Mbit/s", text(result, R.id.result_upload));
        assertEquals("Ping: 12 ms", text(result, R.id.result_ping));
        // Router speeds 95000 and 120500 show as 95.00 and 120.50 Mbit/s.
        assertEquals("Router: 95.00 Mbit/s (UDP 120.50 Mbit/s)", text(result, R.id.result_router));
        SignalyView graph = result.findViewById(R.id.result_wifi);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("home", graph.signals.get(0).getSsid());
        assertEquals(View.GONE, result.findViewById(R.id.result_worldping).getVisibility());
    }

    private static List<Integer> times(List<TestResult> list) {
        List<Integer> out = new ArrayList<>();
        for (TestResult r : list) out.add(r.getDateTimeInt());
        return out;
    }

    @Test
    public void keepsAtMost200DroppingTheOldest() {
        DatabaseHandler db = new DatabaseHandler(ctx);
        // One more than the cap: times 1 to 201, with each median equal to its time.
        for (int t = 1; t <= DatabaseHandler.MAX_NUMBER_OF_ITEMS + 1; t++) {
            db.storeTestResult(test(t, false, "", "", t, t, t), "");
        }
        // The oldest row, time 1, is dropped, so ascending order runs from 2 to 201 and id 0
        // returns the newest, 201.
        assertEquals(200, db.listTestCount());
        List<Integer> asc = times(db.listTestResults(0, 1));
        assertEquals(200, asc.size());
        assertEquals(2, (int) asc.get(0));
        assertEquals(201, (int) asc.get(199));
        assertEquals(201, db.listTestResult(0).getDateTimeInt());
        db.close();
    }

    @Test
    public void sortsEachColumnBothWaysReturnsOneAndDeletes() {
        DatabaseHandler db = new DatabaseHandler(ctx);
        // times 1..3 name the tests A, B, C in storing order
        db.storeTestResult(test(1, false, "", "", 300, 200, 10), "");
        long b = db.storeTestResult(test(2, false, "", "", 100, 300, 30), "");
        db.storeTestResult(test(3, false, "", "", 200, 100, 20), "");
        // Descending times per column. Time gives 3,2,1. Download (A 300, C 200, B 100) gives
        // 1,3,2. Upload (B 300, A 200, C 100) gives 2,1,3. Ping (B 30, C 20, A 10) gives 2,3,1.
        // Direction 1 must give each row reversed.
        int[][] desc = {{3, 2, 1}, {1, 3, 2}, {2, 1, 3}, {2, 3, 1}};
        for (int col = 0; col < 4; col++) {
            List<Integer> d = times(db.listTestResults(col, 0)), a = times(db.listTestResults(col, 1));
            assertEquals("col " + col, List.of(desc[col][0], desc[col][1], desc[col][2]), d);
            assertEquals("col " + col, List.of(desc[col][2], desc[col][1], desc[col][0]), a);
        }

        TestResult one = db.listTestResult(b);
        assertEquals(2, one.getDateTimeInt());
        assertEquals(b, one.getDbId());
        assertEquals(300f, one.getInternetResult().uploadValues.getMedian(), 0);
        // Id 0 reads the newest test, here C.
        assertEquals(3, db.listTestResult(0).getDateTimeInt());

        // deleteTest(0) reports false instead of deleting the newest row, while a real id returns
        // true.
        assertFalse(db.deleteTest(0));
        assertTrue(db.deleteTest(b));
        assertEquals(List.of(3, 1), times(db.listTestResults(0, 0)));
        assertNull(db.listTestResult(b));
        // After the whole history is deleted, the count is 0 and id 0 finds nothing.
        db.deleteHistory();
        assertEquals(0, db.listTestCount());
        assertNull(db.listTestResult(0));
        db.close();
    }

    @Test
    public void upgradesVersion409TestHistRows() {
        // Builds the older table directly in the handler's database file, so opening a
        // DatabaseHandler has to upgrade it.
        File file = ctx.getDatabasePath("net_meter");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table test_hist(_id integer primary key,utime real,connection_type text,connection_provider text,"
                + "connection_subtype text,connection_ssid text,down_speed integer,up_speed integer,ping_min integer,"
                + "ping_avg integer,ping_max integer,testserver text,public_ip text,lan_ip text,faster_than integer)");
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            // The fraction is dropped on upgrade: row 2 stores 1700000002.75 and reads back as
            // 1700000002.
            v.put("utime", 1700000000.75 + i);
            v.put("connection_type", "mobile");
            v.put("connection_provider", "Op" + i);
            v.put("connection_subtype", "LTE");
            v.put("connection_ssid", "");
            // Row 2 gets the lower download, 5000 against 9000, so it comes first when sorting by
            // download ascending.
            v.put("down_speed", i == 1 ? 9000 : 5000);
            v.put("up_speed", 1000 * i);
            // For row 2, min 20, avg 20 and max 60 map to the ping min, median and max. Row 1's
            // avg of 40 puts row 2 first in the ascending ping sort.
            v.put("ping_min", 10 * i);
            v.put("ping_avg", 60 - 20 * i);
            v.put("ping_max", 30 * i);
            v.put("testserver", "srv" + i);
            v.put("public_ip", "1.1.1." + i);
            v.put("lan_ip", "127.0.0." + i);
            v.put("faster_than", 50);
            old.insert("test_hist", null, v);
        }
        // A stored version of 409 makes the handler see an older schema when it opens the file.
        old.setVersion(409);
        old.close();

        DatabaseHandler db = new DatabaseHandler(ctx);
        // Descending by time, so the newer row 2 comes first.
        ArrayList<TestResult> list = db.listTestResults(0, 0);
        assertEquals(2, list.size());
        TestResult r = list.get(0);
        assertEquals(1700000002, r.getDateTimeInt());
        assertEquals("Op2", r.getConnProvider());
        assertEquals("LTE", r.getConnSubtype());
        assertEquals("1.1.1.2", r.getPublicIp());
        assertEquals("127.0.0.2", r.getLanIp());
        assertEquals(5000f, r.internetResult.downloadValues.getMedian(), 0);
        assertEquals(2000f, r.internetResult.uploadValues.getMedian(), 0);
        assertEquals(20, r.internetResult.pingValues.getMin());
        assertEquals(20f, r.internetResult.pingValues.getMedian(), 0);
        assertEquals(60, r.internetResult.pingValues.getMax());
        // the new columns the sorts use were filled from the old rows
        assertEquals(List.of(1700000002, 1700000001), times(db.listTestResults(1, 1)));
        assertEquals(List.of(1700000002, 1700000001), times(db.listTestResults(3, 1)));
        db.close();
    }
}
