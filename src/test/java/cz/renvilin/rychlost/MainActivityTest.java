/*
 * Starts MainActivity under Robolectric and checks where navigation lands. With no saved
 * preferences it shows the intro's first slide. With the intro marked done in the "PREFERENCE"
 * file, it opens Home and loads the saved answers into the NetworkState singleton. Both tests go
 * through start(), which prepares NetworkState before the activity is built and then drains the
 * main looper, so posted work has run before any assertion reads the destination.
 */
package cz.renvilin.rychlost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.navigation.Navigation;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.speedtest.NetworkState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters here. freshNetworkState runs before setup() so that the activity's creation
     * already sees its effect. Idling the main looper afterwards runs whatever the activity posted
     * during setup before the caller inspects the screen.
     */
    private static MainActivity start() throws Exception {
        TestSupport.freshNetworkState();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * getCurrentDestination is dereferenced without a null check, so this relies on start() having
     * let the navigation graph settle first.
     */
    private static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void firstRunShowsTheIntroFirstSlide() throws Exception {
        MainActivity activity = start();
        assertEquals(R.id.nav_intro, destination(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_intro_0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_intro_1).getVisibility());
    }

    @Test
    public void finishedIntroStartsAtHomeWithTheSavedAnswers() throws Exception {
        // commit() rather than apply() makes the values stored before start() builds the activity
        // that reads them. selectedServer is written, but only the scanning flag and the URL are
        // checked below.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_form_done", true).putBoolean("pref_form_networkscanning", true)
                .putString("selectedServer", "server-b").putString("server_url", "http://127.0.0.1:1/").commit();
        MainActivity activity = start();
        assertEquals(R.id.nav_home, destination(activity));
        assertTrue(activity.findViewById(R.id.button_test_start).isShown());
        // The answers must reach the singleton itself, not only sit in the preferences.
        NetworkState settings = NetworkState.getInstance();
        assertTrue(settings.isPrefFormNetworkScanning());
        assertEquals("http://127.0.0.1:1/", settings.getServerUrl());
    }
}
