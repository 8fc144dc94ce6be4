/*
 * Measures upload throughput by POSTing zero-filled 8 KB chunks over HTTP or HTTPS until
 * stopRequested is set. startUpload starts the worker and posts a main-thread callback that sets
 * stopRequested after 1.2 times timeoutMs. forceStop sets it sooner and interrupts the worker.
 * Each request declares a 256 MiB body, and the worker writes chunks into it. Bytes written since
 * the last sample go to the listener once more than 100 ms have passed; when a body has been
 * written in full, a new request starts. An exception stops the test and marks it failed, and
 * finishUpload then marks it finished.
 */
package speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.measure.BravoVo;
import app.measure.TestPhase;
import app.speedtest.TestServer;
import cz.renvilin.rychlost.DebugLog;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MeterTestUpHttp extends MeterTestCommon {
    private final int chunkSize;
    private long now;
    private long lastReportTime;
    private long startTime;
    private boolean trafficStatsAvailable;
    /**
     * Bytes written since the last sample. It is not reset between requests, so a sample can span
     * two of them.
     */
    private long bytesSent;
    /**
     * Total chunks across all requests in the run; it is only logged.
     */
    private long chunksSent;
    /**
     * Always true here, so the branch that writes without sampling is never taken.
     */
    private boolean reportProgress;

    public MeterTestUpHttp(TestPhase phase, int testId, BravoVo listener, TestServer testserver, boolean testUseSSL, int timeoutMs, boolean mobileNetwork) {
        super(phase, testId, listener, testserver, testUseSSL, timeoutMs, mobileNetwork);
        chunkSize = 100;
        now = 0;
        lastReportTime = 0;
        startTime = 0;
        trafficStatsAvailable = false;
        bytesSent = 0;
        chunksSent = 0;
        reportProgress = true;
    }

    private void finishUpload() {
        DebugLog.log("up finished");
        setFinished(true);
    }

    private void reportUpload(final long time, final long bytes) {
        if (listener != null) {
            listener.addUploadSample(time, bytes);
        }
    }

    @Override
    public void forceStop() {
        super.forceStop();
        try {
            worker.interrupt();
        } catch (Exception ex) {
        }
    }


    public void startUpload() {
        worker = new Thread(new HttpUploadRunnable());
        // The worker runs at once, and the timer below is posted after it starts.
        worker.start();

        trafficStatsAvailable = false;
        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) {
            trafficStatsAvailable = true;
        }

        DebugLog.log("timeout "+ timeoutMs);
        // The callback runs on the main thread's looper. It sets only the volatile flag, which the
        // worker checks before each chunk. With timeoutMs 10000 the stop comes after 12000 ms.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("ontimeout "+ timeoutMs);
                // stop the upload once the time limit has passed
                stopRequested = true;
            }
        }, (int) (timeoutMs * 1.2));

    }


    @Override
    public String toString() {
        return "MeterTestUp{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }

    /**
     * Uploads data via HTTP POST and reports the sent bytes to the listener every 100 ms.
     */
    private class HttpUploadRunnable implements Runnable {
        public void run() {
            now = SystemClock.elapsedRealtime();
            lastReportTime = now;
            // Unlike the other tests, this worker never checks elapsed time; only the timer and
            // forceStop end the run.
            startTime = now;

            // The inner loops exit once stopRequested is set or the declared length is written;
            // then the next connection carries on.
            while (!stopRequested) {
                HttpURLConnection connection = null;
                try {
                    String urlString = "http" + (useSsl ? "s" : "") + "://" + server.getHostname() + ":" + (useSsl ? server.getSecurePort() : server.getPort()) + "/upload-" + testId;
                    DebugLog.log("post up: urlString " + urlString);

                    byte[] buffer;
                    int maxBufferSize = 1024*8;

                    DataOutputStream outputStream;

                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    // Declares a 268435456-byte (256 MiB) body so it is streamed instead of
                    // buffered. That is exactly 32768 chunks of 8192 bytes, so the write loops can
                    // fill it without a remainder.
                    connection.setFixedLengthStreamingMode(268435456);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Origin", "https://www.meter.net");
                    connection.setUseCaches(false);
                    // Java fills a new byte array with zeros, so the body is all zero bytes.
                    buffer = new byte[maxBufferSize];

                    outputStream = new DataOutputStream(connection.getOutputStream());

                    connection.connect();

                    long bodyLeft = 268435456;
                    if (reportProgress) {
                     while (!stopRequested && bodyLeft >= buffer.length) {
                        // Each chunk is flushed right away, so the counts reported follow what has
                        // been handed to the connection rather than what sits in a buffer.
                        outputStream.write(buffer, 0, buffer.length);
                        outputStream.flush();
                        bodyLeft -= buffer.length;

                        chunksSent++;
                        bytesSent += buffer.length;

                        now = SystemClock.elapsedRealtime();
                         // Strictly more than 100 ms. The sample holds the bytes since the
                         // previous one; for example, 13 chunks give 106496 bytes.
                         if (now - lastReportTime > 100) {
                            reportUpload(now, bytesSent);
                            lastReportTime = now;
                            bytesSent = 0;
                         }
                    }
                    }
                    else {
                        while (!stopRequested && bodyLeft >= buffer.length) {
                         outputStream.write(buffer, 0, buffer.length);
                         outputStream.flush();
                         bodyLeft -= buffer.length;
                        }
                    }

                    DebugLog.log("packetCounter " + chunksSent);
                    // Ends this request, whether the body was written in full or cut short by a
                    // stop, before the outer loop checks stopRequested again.
                    connection.disconnect();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception ends the whole test, as failed, instead of retrying.
                    stopRequested = true;
                    setFailed(true);
                    if (connection != null) {
                        // connection is still null if the failure came before openConnection
                        // returned.
                        connection.disconnect();
                    }
                }
            }

            // Marks the test finished; an exception above has also marked it failed.
            finishUpload();

        }
    }

}
