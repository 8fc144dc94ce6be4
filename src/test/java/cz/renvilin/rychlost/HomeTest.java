/*
 * Starts MainActivity from a cold start against a local API server and checks the home screen.
 * startApp writes the server URL to preferences, marks the intro done, builds the activity and
 * polls until the start button is enabled. One test picks a server, turns on a switch and starts a
 * test. A second start after freshNetworkState must then read both choices back from storage. The
 * other test starts against a server that no longer answers and checks that home still works.
 */
package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.Navigation;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

/** Home from the app's start against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final ApiServer api = new ApiServer(0, "127.0.0.1", 18080, 18443);

    @Before
    public void freshState() throws Exception {
        TestSupport.freshNetworkState();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private MainActivity startApp(String serverUrl) throws InterruptedException {
        // commit writes at once, so the values are in place before the activity reads them at
        // start; pref_form_done skips the intro.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("server_url", serverUrl).putBoolean("pref_form_done", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading ends off the main thread, so this polls until the button exists and is enabled.
        waitFor(() -> activity.findViewById(R.id.button_test_start) != null
                && activity.findViewById(R.id.button_test_start).isEnabled());
        return activity;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsServersRemembersChoiceAndStarts() throws Exception {
        api.start();
        MainActivity activity = startApp(api.getUrl());
        assertEquals("Česko - Praha - Rychlost Praha", text(activity, R.id.server_title));
        assertEquals("127.0.0.1", text(activity, R.id.home_ip));

        activity.findViewById(R.id.server_button).performClick();
        ListView list = activity.findViewById(R.id.startTestServer);
        // Three entries; position 1 is the Brno server, which becomes the shown title.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Česko - Brno - Rychlost Brno", text(activity, R.id.server_title));
        ((SwitchCompat) activity.findViewById(R.id.switch_worldping)).setChecked(true);

        // on mobile data the warning comes first, then the result screen
        activity.findViewById(R.id.button_test_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the mobile-data warning; its positive button goes on to the result
        // screen.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warn_mobile), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity first = activity;

        // next visit: a fresh start of the app reads the choice and the switches back
        TestSupport.freshNetworkState();
        activity = startApp(api.getUrl());
        assertEquals("Česko - Brno - Rychlost Brno", text(activity, R.id.server_title));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_worldping)).isChecked());

        // Each pair is a help button and the string its dialog must show.
        int[][] help = {{R.id.helper_button_router, R.string.subtest_item_router_help},
                {R.id.helper_button_internet, R.string.subtest_item_internet_help},
                {R.id.helper_button_worldping, R.string.subtest_item_worldping_help},
                {R.id.helper_button_wifi, R.string.subtest_item_wifi_help}};
        for (int[] h : help) {
            activity.findViewById(h[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(h[1]),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        }
        // the first start went on to the result screen
        assertEquals(R.id.nav_result,
                Navigation.findNavController(first, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void serverDownLeavesHomeUsable() throws Exception {
        // Taking the URL of a started server and then stopping it leaves the app a URL that
        // nothing answers.
        api.start();
        String url = api.getUrl();
        api.stop();
        MainActivity activity = startApp(url);
        // With no server list the title stays empty, yet the help buttons still open their
        // dialogs.
        assertEquals("", text(activity, R.id.server_title));
        activity.findViewById(R.id.helper_button_router).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.subtest_item_router_help),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
