/*
 * Clears NetworkState's private static "instance" field by reflection, and polls a condition for
 * up to 10 s of wall time. Each round sleeps 20 ms while real threads work, then idles
 * Robolectric's main looper by the same 20 ms so the callbacks those threads posted get run.
 */
package cz.renvilin.rychlost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.speedtest.NetworkState;

/** Shared by the app's tests: a new app start, and waiting on real threads with the fake clock. */
final class TestSupport {
    /** NetworkState is a static singleton that outlives an activity (and a test): a new app start. */
    static void freshNetworkState() throws Exception {
        Field instance = NetworkState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
