/*
 * Checks ApiClient's requests against a local API server started before each test and stopped
 * after it. Each test first points a NetworkState at that server and sets a fixed location. The
 * client answers asynchronously: a call returns at once, and its result shows later as a flag or
 * data on the state. So every test fires a request, polls with waitFor until the matching flag or
 * record appears, and only then asserts.
 */
package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.speedtest.NearServerTest;
import app.speedtest.NetworkState;
import app.speedtest.TestServer;
import standin.ApiServer;

/** ApiClient's calls against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final ApiServer api = new ApiServer(0, "127.0.0.1", 18080, 18443);
    private final NetworkState state = new NetworkState();

    @Before
    public void setUp() throws Exception {
        api.start();
        // The URL must be set before any apiClient call, since every request reads it from this
        // state.
        state.setServerUrl(api.getUrl());
        Location brno = new Location("test");
        brno.setLatitude(49.1951);
        brno.setLongitude(16.6068);
        state.setLocation(brno);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void serverListFollowsTheSentLocation() throws Exception {
        // Set before loading, so the last assertion can show that this choice outranks the server
        // nearest the location.
        state.setPreferredServer("127.0.0.1");
        state.apiClient.loadServers(state);
        waitFor(state::isServersLoaded);
        TestServer nearest = state.settings.servers.get(0);
        assertEquals("localhost", nearest.getHostname());
        assertEquals(0, nearest.distanceIn("km"), 0);
        assertEquals(18443, nearest.getSecurePort());
        assertEquals(2, state.settings.multiServers.size());
        assertEquals("LoopNet", state.settings.isp.getTitle());
        assertEquals("127.0.0.1", state.getRouterAddress());
        assertFalse(state.isTimedOut());
        // the preferred server wins over the nearest one
        assertEquals("Česko - Praha - Rychlost Praha (184 km)", state.getServerValue("km"));
    }

    @Test
    public void accountCheck() throws Exception {
        // The encoded value comes back at once, while the login answer arrives later and is read
        // from the state: the first password gives login state 1, the second gives 0.
        String encoded = state.apiClient.encodePassword(state, "tester", "heslo123", true);
        assertEquals("ed685eb9d4c61daeb005afce8c618b53", encoded);
        waitFor(state::isLoginAnswered);
        assertEquals(1, state.getLoginState());

        // Clearing the flag makes the next waitFor wait for the new answer instead of passing on
        // the old true.
        state.setLoginAnswered(false);
        state.apiClient.encodePassword(state, "tester", "heslo", true);
        waitFor(state::isLoginAnswered);
        assertEquals(0, state.getLoginState());
    }

    @Test
    public void nearbyResultsFeedbackAndSteps() throws Exception {
        state.apiClient.requestScan(state);
        // Still false straight after the call, which shows that requestScan does not block.
        assertFalse(state.isNearLoaded());
        waitFor(state::isNearLoaded);
        assertEquals(1, state.results.size());
        assertEquals("Brno", ((NearServerTest) state.results.get(0)).getCity());

        List<String> messages = new ArrayList<>();
        // The handler on the main looper collects each message's "type"; it is set before
        // submitFeedback so that call's message is not missed.
        state.apiClient.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.getData().getString("type"));
            }
        });
        state.apiClient.submitFeedback(state, "Rychlé, díky", "a@b.example");
        waitFor(() -> !messages.isEmpty());
        assertEquals("sendFeedback", messages.get(0));
        assertEquals("Rychlé, díky", api.getFeedback().get(0).text);

        // The step is checked on the server's own record of received steps.
        state.apiClient.setStep(state, 2);
        waitFor(() -> !api.getSteps().isEmpty());
        assertEquals(2, api.getSteps().get(0).step);
    }
}
