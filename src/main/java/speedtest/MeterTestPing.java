/*
 * Measures round-trip time by sending up to 20 numbered text messages over a websocket and timing
 * each reply. startPing runs a worker that connects and then, for each ping, records sentAt under
 * lock, sends and waits on lock. The listener's onTextMessage runs on a websocket library thread;
 * it computes the time since sentAt, reports it and wakes the worker. sentAt, pingCount and
 * totalRtt are shared between those two threads through lock. A reply missing past timeoutMs or a
 * connection error marks the test failed. Otherwise it ends finished after the last ping or a stop
 * request.
 */
package speedtest;

import android.os.SystemClock;

import app.measure.BravoVo;
import app.measure.TestPhase;
import app.speedtest.TestServer;
import cz.renvilin.rychlost.DebugLog;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

public class MeterTestPing extends MeterTestCommon {
    /**
     * elapsedRealtime of the latest send, or -1 once its reply has been handled.
     */
    private long sentAt;
    private int pingCount = 0;
    private long totalRtt = 0;
    /**
     * Each ping can wait up to timeoutMs, so a run takes at most about 20 times timeoutMs plus the
     * connect time.
     */
    private int maxPings = 20;

    public MeterTestPing(TestPhase phase, int testId, BravoVo listener, TestServer testserver, boolean testUseSSL, int timeoutMs) {
        super(phase, testId, listener, testserver, testUseSSL, timeoutMs, false);
        DebugLog.log("MeterTestPing: " + this.toString());
    }


    /**
     * Used when connecting or sending throws, and after a missed reply. It marks the test finished
     * and failed.
     */
    private void failPing() {
        setFinished(true);
        setFailed(true);
    }


    /**
     * Only the round-trip time reaches the listener, cast to int milliseconds; the ping index i is
     * not passed on.
     */
    private void reportPing(int i, long rtt) {
        if (listener != null) {
            listener.addPingSample((int) rtt);
        }
    }

    /**
     * this is a ping test
     */
    public void startPing() {
        // The thread is not stored in worker, so a stop reaches it only through stopRequested,
        // checked before each ping.
        new Thread(new WebSocketPingRunnable()).start();
    }

    @Override
    public String toString() {
        return "MeterTestPing{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }

    private class WebSocketPingRunnable implements Runnable {
        public void run() {
            try {
                String urlString = "ws" + (useSsl ? "s" : "") + "://" + server.getHostname() + ":" + (useSsl ? server.getSecurePort() : server.getPort()) + "/wsping";
                DebugLog.log("ping: urlString " + urlString );
                WebSocketFactory factory = new WebSocketFactory();
                WebSocket websocketConnection = factory.createSocket(urlString);
                websocketConnection.addHeader("Origin", "https://www.meter.net");
                websocketConnection.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String message) {
                        synchronized (lock) {
                            // response time of this message
                            long rtt = SystemClock.elapsedRealtime() - sentAt;
                            // The worker sets pingCount before each send, so it is at least 1 here
                            // and the division cannot be by zero.
                            totalRtt += rtt;
                            long averageRtt = totalRtt / pingCount;
                            reportPing(pingCount, rtt);
                            sentAt = -1;
                            lock.notifyAll();
                        }
                    }
                });
                websocketConnection.connect();
                // Cleared after connecting, so the total covers only this run's pings.
                totalRtt = 0;
                for (int i = 0; i < maxPings; i++) {
                    if (stopRequested) {
                        break;
                    }
                    // Setting sentAt, sending and entering wait all happen while holding lock, and
                    // wait releases lock. The reply handler, which needs lock, therefore cannot
                    // run before the worker is waiting, and its notifyAll is never lost.
                    synchronized (lock) {
                        sentAt = SystemClock.elapsedRealtime();
                        pingCount = i + 1;
                        websocketConnection.sendText(pingCount + "");
                        try {
                            // ping the server and wait for the reply or the timeout
                            lock.wait(timeoutMs);
                            // a reply resets sentAt to -1; a value still set means the server did not answer in time
                            if (sentAt > 0) {
                                websocketConnection.disconnect();
                                failPing();
                                return;
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // Reached after maxPings answered pings or a stop request; the code after the try
                // then marks the test finished.
                websocketConnection.disconnect();
            } catch (WebSocketException e) {
                e.printStackTrace();
                failPing();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                failPing();
                return;
            }
            // Reached only when the loop ends normally; failed keeps its value.
            setFinished(true);
        }
    }
}
