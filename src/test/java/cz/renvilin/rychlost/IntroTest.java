/*
 * Walks MainActivity's five-slide intro wizard from a first start, clicking its answers, answering
 * the location permission, and opening privacy links. After each step, assertSlide checks that
 * exactly one slide is visible and that the saved last page, in preferences and in NetworkState,
 * equals its index. assertProgress checks the bar, and steps() reads the step numbers the local
 * API server received in order. Every action is followed by settle, which runs the main looper for
 * 600 ms. start resets the shared state, so calling it again acts as a cold start that only sees
 * saved preferences.
 */
package cz.renvilin.rychlost;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.speedtest.NetworkState;
import standin.ApiServer;

/** The intro wizard from the app's first start, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    /**
     * The order matches the step index that assertSlide and assertProgress take.
     */
    private static final int[] SLIDES = {R.id.content_intro_0, R.id.content_intro_1, R.id.content_intro_2,
            R.id.content_intro_3, R.id.content_intro_4};
    private final ApiServer api = new ApiServer(0, "127.0.0.1", 1, 2);
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NetworkState settings;

    @Before
    public void setUp() throws Exception {
        api.start();
        // Only the server URL is set, with no intro-done flag, so the app opens on the intro.
        prefs.edit().putString("server_url", api.getUrl()).commit();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void start() throws Exception {
        TestSupport.freshNetworkState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Taken after setup, so it is the instance the new activity works with.
        settings = NetworkState.getInstance();
        settle();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** The one slide shown, and the progress bar must stand at its step. */
    private void assertSlide(int step) {
        for (int i = 0; i < SLIDES.length; i++) {
            // True only for the slide at the given step, so a second visible slide fails.
            assertEquals("slide " + i, i == step, activity.findViewById(SLIDES[i]).getVisibility() == View.VISIBLE);
        }
        assertEquals(step, prefs.getInt("pref_form_lp", 0));
        assertEquals(step, settings.getPrefFormLastPage());
    }

    private void assertProgress(int step) {
        // The bar holds 100 per slide, counted from 1: step 2 must show 300.
        assertEquals((step + 1) * 100, ((ProgressBar) activity.findViewById(R.id.intro_progressbar)).getProgress());
    }

    /** Answers the fragment's location request the way the framework does. */
    private void answerPermission(boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The grant is recorded on the application first, so later permission checks see it, and
        // then the result is delivered with the request's own code.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PERMISSION_GRANTED : PERMISSION_DENIED});
        settle();
    }

    /** The open-URL dialog shows the link, and yes opens it in the browser. */
    private void assertOpensUrl(String url) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the URL; its positive button must start an activity carrying
        // that URL as data.
        assertEquals(url, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private List<Integer> steps(int count) throws InterruptedException {
        // Polls until the server holds at least count steps, then returns all of them in arrival
        // order.
        waitFor(() -> api.getSteps().size() >= count);
        List<Integer> steps = new ArrayList<>();
        for (ApiServer.Step s : api.getSteps()) steps.add(s.step);
        return steps;
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void yesAnswersWalkToHomeAndALaterStartGoesHome() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the start, so the simulated fix later reaches the location the app
        // reads.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        assertSlide(0);
        assertProgress(0);
        click(R.id.contentIntroPrivacyLink);
        assertOpensUrl("https://provider.example/informace/zasady/");

        click(R.id.button_0_continue);
        assertSlide(1);
        assertProgress(1);
        click(R.id.button_1_yes);
        answerPermission(true);
        assertSlide(2);
        assertProgress(2);
        assertTrue(prefs.getBoolean("pref_form_gps", false) && settings.isPrefFormGps());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.19);
        fix.setLongitude(16.61);
        shadowOf(lm).simulateLocation(fix);
        settle();
        assertEquals(49.19, settings.getLocation().getLatitude(), 1e-9);

        back();
        assertSlide(1);
        // With the permission already held, yes goes straight to slide 2 without a second request.
        click(R.id.button_1_yes); // granted now: no new request
        assertSlide(2);

        // Set before slide 3, so its provider list shows two entries; tapping position 1 opens B's
        // privacy URL.
        settings.adProviders = new ArrayList<>(Arrays.asList(new AdProvider("Ads A", "https://a.example/privacy"),
                new AdProvider("Ads B", "https://b.example/privacy")));
        click(R.id.button_2_yes);
        assertSlide(3);
        assertProgress(3);
        assertTrue(prefs.getBoolean("pref_form_networkscanning", false) && settings.isPrefFormNetworkScanning());
        click(R.id.intro_adproviders_link);
        ListView providers = activity.findViewById(R.id.intro_adproviders);
        assertTrue(providers.isShown());
        assertEquals(2, providers.getAdapter().getCount());
        providers.performItemClick(null, 1, 1);
        settle();
        assertOpensUrl("https://b.example/privacy");

        // Yes stores personalized consent both in ConsentInformation and in the state, and starts
        // the ads.
        click(R.id.button_3_yes);
        assertSlide(4);
        assertProgress(4);
        assertTrue(prefs.getBoolean("pref_form_interestbased", false) && settings.isPrefFormInterestBased());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals(ConsentStatus.PERSONALIZED, settings.consentStatus);
        assertTrue(settings.isAdsInitialized()); // ads started
        // Each slide reported its step once, 0 to 4 in order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), steps(5));

        click(R.id.button_4_continue);
        assertEquals(R.id.nav_home, destination());
        assertTrue(prefs.getBoolean("pref_form_done", false) && settings.isPrefFormDone());

        // The second start goes straight home, and the count of 5 shows it sent no further step.
        start();
        assertEquals(R.id.nav_home, destination());
        waitFor(() -> activity.findViewById(R.id.button_test_start).isEnabled());
        assertEquals(5, api.getSteps().size());
    }

    @Test
    public void noAnswersAndADeniedPermissionSkipTheScanSlide() throws Exception {
        start();
        click(R.id.button_0_continue);
        click(R.id.button_1_no);
        // No on slide 1 asks for no permission and skips the scan slide, going from 1 to 3.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertSlide(3);
        assertProgress(3);
        // Back still steps through slide 2 although it was skipped, then returns to slide 1.
        back();
        assertSlide(2);
        back();
        click(R.id.button_1_yes);
        answerPermission(false);
        assertSlide(3);
        // A denied permission leaves both the GPS and network-scanning answers false and again
        // lands on slide 3.
        assertFalse(prefs.getBoolean("pref_form_gps", true) || settings.isPrefFormGps());
        assertFalse(prefs.getBoolean("pref_form_networkscanning", true) || settings.isPrefFormNetworkScanning());

        // no ad providers: the link is the help page
        click(R.id.intro_adproviders_link);
        assertOpensUrl("https://support.google.com/admob/answer/9012903?hl=en");

        click(R.id.button_3_no);
        assertSlide(4);
        assertFalse(prefs.getBoolean("pref_form_interestbased", true) || settings.isPrefFormInterestBased());
        // No stores non-personalized consent in both places.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals(ConsentStatus.NON_PERSONALIZED, settings.consentStatus);
        // Slide 2 was only reached through back, which reported no step, so step 2 is missing.
        assertEquals(Arrays.asList(0, 1, 3, 4), steps(4));
    }

    @Test
    public void aStartAfterLeavingResumesAtTheSavedSlide() throws Exception {
        start();
        click(R.id.button_0_continue);
        click(R.id.button_1_no);
        // The activity is destroyed after slide 3 has been saved as the last page.
        controller.pause().stop().destroy();

        start();
        assertEquals(R.id.nav_intro, destination());
        // The new start reopens the intro at the saved slide 3, with the GPS answer still false.
        assertSlide(3);
        assertProgress(3);
        assertFalse(settings.isPrefFormGps());
        back();
        back();
        // Three backs lead from 3 to 0 through the skipped slide 2; only a back on slide 0
        // finishes the activity.
        back();
        assertSlide(0);
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
