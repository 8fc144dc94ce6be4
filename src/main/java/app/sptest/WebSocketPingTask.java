/*
 * Measures WebSocket round-trip time with numbered text messages sent one at a time. The
 * background thread stores the send time in lastTime, sends the count and waits on lock. The
 * listener thread computes rtt from lastTime, publishes {count, rtt}, sets lastTime to -1 and
 * wakes the sender. So lastTime is also the pending-reply flag: if it is still positive after the
 * wait, the wait ran out. Progress and the final result reach the PingListener through the same
 * AsyncTask callbacks as the download tasks.
 */
package app.sptest;

import android.os.AsyncTask;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import cz.renvilin.rychlost.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Ping přes WebSocket
 */
public class WebSocketPingTask extends AsyncTask {

    private String host = "";

    private int port = 80;
    private int sslPort = 443;

    private int timeout = 5000;

    /**
     * Set to -1 by the reply handler. A positive value after a wait therefore means no reply came.
     */
    private long lastTime; // čas odeslání posledního požadavku (v milisekundách)
    /**
     * Checked only before each send, so a ping already in flight still completes.
     */
    private boolean stopped = false;

    private final Object lock = new Object();

    private int pingCount = 0;
    /**
     * Sum of the measured round-trip times.
     */
    private long totalTime = 0; // v milisekundách

    private boolean useSsl = true;

    public static interface PingListener {

        public void onSuccess();
        public void onProgress(long count, long rtt);
        public void onFailure();

    }

    private PingListener listener;

    @Override
    protected Object doInBackground(Object[] os) {
        return ping();
    }

    public void stop() { stopped = true; }

    /**
     * Sends up to 20 pings one after another. Each is sent only after the previous reply arrived.
     * Disconnects and returns false as soon as one reply misses the timeout or the wait is
     * interrupted.
     */
    protected Boolean ping(Void... params) {

        String url = "";
        try {
            // zkusíme otevřít WebSocket
            url = "ws" + (isSsl() ? "s" : "") + "://" + host +  ":" + (isSsl() ? sslPort : port) + "/wsping";

            DebugLog.log("--- started ping ---- " + url);

            WebSocket ws;
            WebSocketFactory factory = new WebSocketFactory();
            ws = factory.createSocket(url);

            ws.addHeader("Origin", "http://www.meter.net");

            ws.addListener(new WebSocketAdapter() {

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    synchronized (lock) {
                        long now = System.currentTimeMillis();
                        // Example: sent at 1000 and answered at 1042 gives rtt 42, published as
                        // {n, 42}.
                        long rtt = now - lastTime;
                        totalTime += rtt;
                        long avgTime = totalTime / pingCount;
                        // A reply that arrives while no request is pending, with lastTime at -1 or
                        // still 0, is not reported.
                        if ((lastTime > 0)) {
                            publishProgress(new Long[]{(long) pingCount, rtt}); // poslat měření pingu
                        }

                        // Clearing lastTime before notifyAll is how the sender tells an answered
                        // ping from a timed-out one.
                        lastTime = -1;
                        lock.notifyAll();
                    }
                }
            });




            // The listener is registered before connecting, so no reply can arrive unhandled.
            ws.connect();

            totalTime = 0;

            for (int i = 0; i < 20; i++) {
                // The lock is held from setting lastTime through the send, so the handler cannot
                // read lastTime before it is set. lock.wait then releases the lock to the handler.
                synchronized (lock) {
                    if (stopped) {
                        break;
                    } else {
                        lastTime = System.currentTimeMillis();
                        // One-based, so the messages carry "1" to "20" and progress counts match
                        // them.
                        pingCount = (i + 1);
                        ws.sendText("" + pingCount);
                        try {
                            lock.wait(timeout);
                            if (lastTime > 0) {
                                // odpověď nepřišla včas
                                ws.disconnect();
                                return false;
                            }
                        } catch (InterruptedException e) {
                            ws.disconnect();
                            return false;
                        }
                    }
                }
            }

            // Also reached after stop(), so a stopped run still reports success.
            ws.disconnect();

        } catch (WebSocketException e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Failures here are logged under the "down" prefix, like the download task's.
            DebugLog.logWarning("down (WebSocketException " + url + "): " + sw.toString());
            return false;

        } catch (IOException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DebugLog.logWarning("down (IOException " + url + "): " + sw.toString());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Object result) {
        onDone((Boolean)result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgress((Long[]) values);
    }


    public boolean isSsl() {
        return useSsl;
    }

    /**
     * Runs on the UI thread. After the first result the listener is cleared and later calls notify
     * no one.
     */
    protected void onDone(Boolean result) {
        if (listener != null) {
            if (result) { listener.onSuccess();
            }
            else {  listener.onFailure(); }
            listener = null;
        }
    }

    protected void onProgress(Long... values) {
        if (listener != null) {
            listener.onProgress(values[0].longValue(), values[1].longValue());
        }
    }


    public void setListener(PingListener listener) {
        this.listener = listener;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public void setHost(String host) {
        this.host = host;
    }


    public void setSsl(boolean ssl) {
        this.useSsl = ssl;
    }

}
