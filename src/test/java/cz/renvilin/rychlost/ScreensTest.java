/*
 * Exercises the Near, Settings, About, rating-dialog and Feedback screens of MainActivity against
 * an ApiServer on loopback. It also checks that each screen's repeating refresh task stops once
 * the user navigates away. startApp starts the server, seeds preferences that mark the intro done
 * and point server_url at it, then builds the activity through restart(). restart() can be called
 * again mid-test to simulate a new app start that reads the same preferences. Navigation goes
 * through the activity's menu and is followed by an idle of the main looper. Replies that come
 * over the network are awaited with waitFor.
 */
package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.speedtest.NetworkState;
import standin.ApiServer;
import ui.ReviewDialog;

/** Near, Settings, About with the rating dialog, and Feedback from the app's start against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test instance creates its own server, which startApp starts and tearDown stops.
     */
    private final ApiServer api = new ApiServer(0, "127.0.0.1", 18080, 18443);
    /**
     * This is the same preference file the app reads, so tests can both seed values and check what
     * the screens write back.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        api.start();
        prefs.edit().putString("server_url", api.getUrl()).putBoolean("pref_form_done", true)
                .putInt("pref_form_lp", 2).putBoolean("pref_form_gps", true).commit();
        restart();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * NetworkState is prepared before every build, so a restarted activity picks up what was saved
     * in preferences. The field simply switches to the new activity, and the previous one is not
     * finished here.
     */
    private void restart() throws Exception {
        TestSupport.freshNetworkState();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(int destination) {
        shadowOf(activity).clickMenuItem(destination);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * The text() overloads read a TextView's text as a String: this one from inside a given row or
     * view, the next from the whole window.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the decor view, so views from whichever fragment fills the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void nearListsTheResultsAroundTheKnownLocation() throws Exception {
        open(R.id.nav_near);
        // Waits half a second of real time so that a request, had one been made, could have been
        // answered. The adapter must still be null.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull("no location, no request", ((ListView) activity.findViewById(R.id.near_list_lv)).getAdapter());

        Location praha = new Location("test");
        praha.setLatitude(50.0755);
        praha.setLongitude(14.4378);
        NetworkState.getInstance().setLocation(praha);
        // Leaving for Home and coming back re-creates Near, so the new screen reads the location
        // now set.
        open(R.id.nav_home);
        open(R.id.nav_near);
        ListView list = activity.findViewById(R.id.near_list_lv);
        waitFor(() -> list.getAdapter() != null);
        // within 40 km of Praha, nearest first
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("LoopNet - Optika", text(row, R.id.server_item_isp));
        assertEquals("Praha 2", text(row, R.id.server_item_obec));
        assertEquals("0.0 km", text(row, R.id.server_item_dist));
        assertEquals("7", text(row, R.id.server_item_ping));
        assertEquals("245.3", text(row, R.id.server_item_down));
        assertEquals("98.2", text(row, R.id.server_item_up));
        assertEquals("Tests: 3", text(row, R.id.server_item_pocet));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("MobilNet", text(row, R.id.server_item_isp));
        assertEquals("LTE", text(row, R.id.ic_conn_txt));
        assertEquals("4.1 km", text(row, R.id.server_item_dist));
        row = list.getAdapter().getView(2, null, list);
        assertEquals("Kladno", text(row, R.id.server_item_obec));
        assertEquals("2.4 Ghz", text(row, R.id.ic_conn_txt));
    }

    /** Whether the screen's self-reposting task is still queued on its handler. */
    private static boolean looping(Fragment screen, String task) throws Exception {
        Field handler = screen.getClass().getDeclaredField("handler");
        Field runnable = screen.getClass().getDeclaredField(task);
        handler.setAccessible(true);
        runnable.setAccessible(true);
        return ((Handler) handler.get(screen)).hasCallbacks((Runnable) runnable.get(screen));
    }

    @Test
    public void leavingAScreenEndsItsRefreshLoop() throws Exception {
        // Maps each destination to the field name of that screen's refresh runnable.
        Map<Integer, String> loops = Map.of(R.id.nav_home, "pollRunnable", R.id.nav_near, "refreshTask",
                R.id.nav_settings, "pollTask", R.id.nav_wifispeedtest, "runnable");
        for (Map.Entry<Integer, String> loop : loops.entrySet()) {
            open(loop.getKey());
            // The shown screen is the primary navigation fragment of the nav host's child manager.
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                    .getChildFragmentManager().getPrimaryNavigationFragment();
            assertTrue(looping(screen, loop.getValue()));
            // About serves as a neutral place to leave to. Once it is shown, the previous screen's
            // runnable must no longer be queued.
            open(R.id.nav_about);
            assertFalse(loop.getValue(), looping(screen, loop.getValue()));
        }
    }

    private void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.settings_userlogin)).setText(user);
        ((EditText) activity.findViewById(R.id.settings_userpassword)).setText(password);
        // The Check button hides as soon as it is tapped, before any answer arrives.
        click(R.id.user_check);
        assertFalse(shown(R.id.user_check));
    }

    @Test
    public void settingsLoginLogoutAndReset() throws Exception {
        open(R.id.nav_settings);
        login("tester", "heslo123");
        waitFor(() -> shown(R.id.user_logout));
        assertFalse(shown(R.id.user_check));
        assertEquals("tester", text(R.id.settings_userlogin));
        assertEquals("tester", prefs.getString("user_login", null));
        // The password is saved in this derived form, not as it was typed.
        assertEquals("ed4b8dfb0a8c527b81eca0157d76f71f", prefs.getString("user_passwd", null));

        // a new start checks the saved account: Settings opens logged in; the start check is no
        // answer to a later Check
        restart();
        // A login state above 0 shows the account check made at start succeeded. isLoginAnswered
        // stays false, so a later Check will not take that check as its own answer.
        waitFor(() -> NetworkState.getInstance().getLoginState() > 0);
        assertFalse(NetworkState.getInstance().isLoginAnswered());
        open(R.id.nav_settings);
        assertTrue(shown(R.id.user_logout));
        assertEquals("tester", text(R.id.settings_userlogin));

        click(R.id.user_logout);
        assertTrue(shown(R.id.user_check));
        assertFalse(shown(R.id.user_logout));
        // Logging out removes both saved keys and clears the user login held by NetworkState.
        assertFalse(prefs.contains("user_login") || prefs.contains("user_passwd"));
        assertEquals("", NetworkState.getInstance().getUserLogin());

        click(R.id.reset_settings_button);
        // Reset removes the intro flag and the form answers, then navigates back to the intro's
        // first slide.
        assertFalse(prefs.contains("pref_form_done") || prefs.contains("pref_form_lp") || prefs.contains("pref_form_gps"));
        assertEquals(R.id.nav_intro, destination());
        assertTrue(activity.findViewById(R.id.content_intro_0).isShown());
    }

    @Test
    public void wrongLoginShowsTheCheckButtonAgain() throws Exception {
        open(R.id.nav_settings);
        login("tester", "heslo");
        waitFor(() -> shown(R.id.user_check));
        assertFalse(shown(R.id.user_logout));
        // A refused login shows the Check button again and leaves the login state at 0.
        assertEquals(0, NetworkState.getInstance().getLoginState());

        // a new start with the refused saved account opens Settings logged out
        restart();
        // After the restart, half a second of real time passes so the start's check of the refused
        // account can be answered before Settings opens.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        open(R.id.nav_settings);
        assertTrue(shown(R.id.user_check));
        assertEquals("", text(R.id.settings_userlogin));
    }

    private ReviewDialog tapLogo(int times) {
        for (int i = 0; i < times; i++) click(R.id.about_logo);
        // Returns the latest dialog only when it is a ReviewDialog, otherwise null. Five taps open
        // none; one more opens it, and after that a single tap opens it again.
        return ShadowDialog.getLatestDialog() instanceof ReviewDialog ? (ReviewDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void aboutStoreLinkAndRating() throws Exception {
        open(R.id.nav_about);
        click(R.id.about_gp);
        assertEquals("market://details?id=cz.renvilin.rychlost",
                shadowOf(activity).getNextStartedActivity().getDataString());

        assertNull(tapLogo(5));
        ReviewDialog dialog = tapLogo(1);
        assertTrue(dialog.isShowing());
        // Five stars open the store listing in the Play Store package, record rating 5 and close
        // the dialog.
        dialog.findViewById(R.id.review_star_5_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=cz.renvilin.rychlost", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(5, NetworkState.getInstance().getRating());
        assertFalse(dialog.isShowing());

        dialog = tapLogo(1);
        // Three stars record rating 3, go to Feedback instead and start no activity.
        dialog.findViewById(R.id.review_star_3_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, NetworkState.getInstance().getRating());
        assertEquals(R.id.nav_feedback, destination());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        open(R.id.nav_feedback);
        ((EditText) activity.findViewById(R.id.feedback_text)).setText("Rychlé, díky");
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("jana@example.cz");
        activity.findViewById(R.id.feedback_button).performClick();
        // Sending hides the form and shows the sending block at once. The message field is
        // emptied, but the email is kept.
        assertFalse(shown(R.id.feedback_blk_write));
        assertTrue(shown(R.id.feedback_blk_sending));
        assertEquals("", text(R.id.feedback_text));
        assertEquals("jana@example.cz", text(R.id.feedback_email));

        waitFor(() -> shown(R.id.feedback_blk_sent));
        assertFalse(shown(R.id.feedback_blk_sending));
        ApiServer.Feedback sent = api.getFeedback().get(0);
        assertEquals("Rychlé, díky", sent.text);
        assertEquals("jana@example.cz", sent.email);
        // the start gave the session its id
        assertEquals(16, sent.session.length());
        // The session id the start created is exactly 16 characters long and is the one sent with
        // the feedback.
        assertEquals(NetworkState.getInstance().getSessionId(), sent.session);

        // an empty message is sent too
        open(R.id.nav_feedback);
        // The screen is reopened so the form shows again. An empty text is still posted and
        // arrives as the second entry.
        click(R.id.feedback_button);
        waitFor(() -> shown(R.id.feedback_blk_sent));
        assertEquals("", api.getFeedback().get(1).text);
    }
}
