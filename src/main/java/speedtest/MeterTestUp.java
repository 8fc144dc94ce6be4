/*
 * Measures upload throughput by sending binary websocket messages until the time limit or a stop.
 * Each message's size is set from the rate the server acknowledges. The worker started by
 * startUpload sends one message, then waits on lock until onTextMessage, running on a websocket
 * library thread, counts a reply. Each reply carries a cumulative datasize. Its growth since the
 * previous reply is reported to the listener and may rescale bufferSize, which the worker uses on
 * its next send. The counters, times and sizes are shared between the two threads under lock.
 * Connect or send errors mark the test failed; the time limit and stops mark it finished.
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

import org.json.JSONObject;

public class MeterTestUp extends MeterTestCommon {
    /**
     * Bounds in ms on the gap between growing replies; the message size is recomputed only when a
     * gap falls outside them.
     */
    private final int minSampleGap;
    private final int maxSampleGap;
    /**
     * Divisor that turns bytes per ms into a message size, which is the same as multiplying by
     * about 18.
     */
    private final float scaleFactor;
    /**
     * Limits in bytes for any recomputed bufferSize.
     */
    private final int minBufferSize;
    private final int maxBufferSize;
    private long lastUpdate;
    /**
     * Size for the next message, starting at 10000 and rewritten by the reply handler.
     * lastBufferSize is the length of the array now in use.
     */
    private int bufferSize;
    private int lastBufferSize;
    private long lastBytes;
    /**
     * The previous cumulative datasize from the server, subtracted from each new one to get the
     * bytes for a sample.
     */
    private long lastDataSize;
    private int messageCount;
    /**
     * The worker waits while sentCount is ahead of receivedCount, which normally keeps one message
     * in flight. After a wait times out the worker sends again, so more can be outstanding.
     */
    private int sentCount;
    private int receivedCount;
    private long currentTime;
    private long lastSampleTime;
    private long startTime;

    public MeterTestUp(TestPhase phase, int testId, BravoVo listener, TestServer testserver, boolean testUseSSL, int timeoutMs, boolean mobileNetwork) {
        super(phase, testId, listener, testserver, testUseSSL, timeoutMs, mobileNetwork);
        minSampleGap = 10;
        maxSampleGap = 100;
        scaleFactor = 0.055f;
        minBufferSize = 1000;
        maxBufferSize = 1000000;
        lastUpdate = 0;
        bufferSize = 10000;
        lastBufferSize = 0;
        lastBytes = 0;
        lastDataSize = 0;
        messageCount = 0;
        sentCount = 0;
        receivedCount = 0;
        currentTime = 0;
        lastSampleTime = 0;
        startTime = 0;
        DebugLog.log("MeterTestUp: " + this.toString());
    }

    /**
     * Used on the normal end and on stop paths; only finished is set.
     */
    private void finishUpload() {
        DebugLog.log("up finished");
        setFinished(true);
    }

    /**
     * A null listener drops the sample. bytes is the growth in the server's datasize since the
     * previous growing reply.
     */
    private void reportUpload(final long time, final long bytes) {
        if (listener != null) {
            listener.addUploadSample(time, bytes);
        }
    }


    /**
     * Reached only from the catches around creating, connecting and sending on the websocket; it
     * sets both flags.
     */
    private void failUpload() {
        DebugLog.log("up failed");
        setFinished(true);
        setFailed(true);
    }


    public void startUpload() {
        // Kept in worker so forceStop can interrupt it.
        worker = new Thread(new WebSocketUploadRunnable());
        worker.start();
    }

    @Override
    public void forceStop() {
        super.forceStop();
        try {
            worker.interrupt();
        } catch (Exception ex) {
        }
    }

    @Override
    public String toString() {
        return "MeterTestUp{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }

    /**
     * Uploads binary messages over a websocket, sizing them from the server's acknowledgements.
     */
    private class WebSocketUploadRunnable implements Runnable {
        public void run() {
            // Starts at 1000 bytes but is replaced on the first pass, since bufferSize 10000
            // differs from lastBufferSize 0.
            byte[] buffer = new byte[1000];
            currentTime = SystemClock.elapsedRealtime();
            lastSampleTime = currentTime;
            // The time limit counts from here, so connect time is part of the test length.
            startTime = currentTime;

            try {
                String urlString = "ws" + (useSsl ? "s" : "") + "://" + server.getHostname() + ":" + (useSsl ? server.getSecurePort() : server.getPort()) + "/wsup-" + testId;
                DebugLog.log("up: urlString " + urlString );

                WebSocketFactory factory = new WebSocketFactory();
                WebSocket websocketConnection = factory.createSocket(urlString);
                websocketConnection.addHeader("Origin", "https://www.meter.net");
                websocketConnection.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String message) {
                        synchronized (lock) {
                            messageCount++;
                            JSONObject json;
                            int data = 0;

                            try {
                                json = new JSONObject(message);
                                // A reply that is not JSON or lacks a numeric datasize leaves data
                                // at 0. No sample is then made, but the reply is still counted
                                // below.
                                data = Integer.parseInt(json.getString("datasize"));
                            } catch (Exception ignored) {
                            }

                            // datasize is cumulative; a previous value of 30000 and a new one of
                            // 40000 give a 10000-byte sample. A value that does not grow yields no
                            // sample and no size change.
                            long bytes = data - lastDataSize;
                            if (bytes > 0) {
                                currentTime = SystemClock.elapsedRealtime();
                                long bps = 0;
                                if (currentTime - startTime > 0) {
                                    bps = data / (currentTime - startTime);
                                }
                                reportUpload(currentTime, bytes);


                                // The size is recomputed only when the gap falls outside 10 to 100
                                // ms. It becomes about 18 times the bytes per ms: for example,
                                // 50,000 bytes over 200 ms is 250 bytes/ms, and 250 / 0.055 gives
                                // 4545. A gap of 0 ms (a fast link) counts as 1 ms.
                                long elapsedTime = currentTime - lastSampleTime;
                                /* adjust buffer size */
                                if (elapsedTime < minSampleGap || elapsedTime > maxSampleGap) {
                                    // Integer division. For example, 500 bytes over 200 ms is 2
                                    // bytes/ms, 2 / 0.055 is 36, and the clamp below raises it to
                                    // 1000.
                                    long bytesPerMs = bytes / Math.max(elapsedTime, 1);
                                    bufferSize = (int) (bytesPerMs / scaleFactor);

                                    if (bufferSize < minBufferSize) {
                                        bufferSize = minBufferSize;
                                    } else if (bufferSize > maxBufferSize) {
                                        bufferSize = maxBufferSize;
                                    }

                                }
                                // Updated on every growing reply, even when the gap was inside the
                                // bounds and the size was kept.
                                lastSampleTime = currentTime;
                                lastDataSize = data;

                            }
                            // Counted for every reply, growing or not, so any reply lets the
                            // waiting worker send again.
                            receivedCount++;
                            lock.notifyAll();
                        }
                    }

                });
                // A failure here throws WebSocketException and ends the test through failUpload.
                websocketConnection.connect();


                while (true) {
                    currentTime = SystemClock.elapsedRealtime();
                    // For example, with timeoutMs 10000 sending stops at the first pass more than
                    // 10 s after startTime.
                    if (currentTime <= startTime + timeoutMs && !stopRequested) {
                        synchronized (lock) {
                            // Checked again under lock because stopRequested can be set between
                            // the outer check and taking the lock. If it was, the code falls
                            // through to the disconnect and break below, and finishUpload runs
                            // after the loop.
                            if (!stopRequested) {
                                messageCount++;
                                sentCount++;

                                // The array is reallocated only when the handler has changed the
                                // size, not on every send.
                                if (bufferSize != lastBufferSize) {
                                    buffer = new byte[bufferSize];
                                    lastBufferSize = bufferSize;
                                }

                                // The whole array is sent, so each message is exactly bufferSize
                                // bytes of zeros.
                                websocketConnection.sendBinary(buffer);

                                // wait for an acknowledgement while sent messages outnumber the replies
                                if (sentCount > receivedCount) {
                                    try {
                                        // Waits at most timeoutMs. A timeout does not fail the
                                        // test; the loop simply sends the next message.
                                        lock.wait(timeoutMs);
                                        if (stopRequested) {
                                            websocketConnection.disconnect();
                                            finishUpload();
                                            return;
                                        }
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                // Skips the disconnect and break below, which are reached only
                                // when this pass did not send.
                                continue;
                            }
                        }
                    } else {
                        // The time limit has passed or a stop was requested. stopRequested is set
                        // so other threads see the test as stopped.
                        stopRequested = true;
                        finishUpload();
                    }
                    websocketConnection.disconnect();
                    break;
                }
            } catch (WebSocketException e) {
                e.printStackTrace();
                failUpload();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                failUpload();
                return;
            }
            finishUpload();
        }
    }

}
