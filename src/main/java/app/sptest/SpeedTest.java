package app.sptest;

import android.os.Handler;

/**
 * ISP speed test: ping, download and upload against one server, reported as "sptest" messages.
 */
public class SpeedTest {
    public void addServer(String host, int port, int sslPort, int index) {
    }

    public void addServerAddress(String name) {
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
    }

    public void setHandler(Handler handler) {
    }

    public void addTest(String type, int connections, int durationMs) {
    }

    public void startTests() {
    }

    public void forceStop() {
    }
}
