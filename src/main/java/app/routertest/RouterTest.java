package app.routertest;

import android.content.Context;
import android.os.Handler;

import app.speedtest.NetworkState;

/**
 * Measures the speed to the router (the Wi-Fi gateway), reported as "router" messages.
 */
public class RouterTest {
    public RouterTest(NetworkState state, Context context) {
    }

    public void setHandler(Handler handler) {
    }

    public void start() {
    }

    public void finishTest() {
    }

    public void forceStop() {
    }

    public long getSpeed() {
        return 0;
    }

    public long getNetSpeed() {
        return 0;
    }

    public long getTcpSpeed() {
        return 0;
    }

    public String getIp() {
        return "";
    }
}
