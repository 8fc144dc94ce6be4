/*
 * Measures download throughput by fetching the same file again and again over HTTP or HTTPS on a
 * background thread. The loop stops at the time limit or on a stop request. startDownload creates
 * the worker. The worker opens one connection per pass of its outer loop, reads the body in 256 KB
 * chunks and passes byte counts to the listener through reportDownload. The worker sets
 * stopRequested itself once timeoutMs has passed, and forceStop can set it from another thread;
 * either way finishDownload marks the test finished. Any exception ends the worker through
 * failDownload instead.
 */
package speedtest;

import android.os.SystemClock;

import app.measure.BravoVo;
import app.measure.TestPhase;
import app.speedtest.TestServer;
import cz.renvilin.rychlost.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class MeterTestDown extends MeterTestCommon {
    /**
     * Bytes read since the last sample. Only the worker thread touches it, and each sample resets
     * it to zero, so it can cover part of one response or the tail of one and the start of the
     * next.
     */
    private long bytesReceived = 0;

    public MeterTestDown(TestPhase phase, int testId, BravoVo listener, TestServer testserver, boolean testUseSSL, int timeoutMs, boolean mobileNetwork) {
        super(phase, testId, listener, testserver, testUseSSL, timeoutMs, mobileNetwork);
        DebugLog.log("MeterTestDown: " + this.toString());
    }


    /**
     * Also sets stopRequested so the state reads as stopped. Each catch in the worker calls it and
     * then returns, so finishDownload is not reached on that path.
     */
    private void failDownload() {
        stopRequested = true;
        setFinished(true);
        setFailed(true);
    }

    /**
     * Reached when the request loop ends by the time limit or a stop. Only finished is set; failed
     * keeps its value.
     */
    private void finishDownload() {
        setFinished(true);
    }


    /**
     * A null listener drops the sample. time is elapsedRealtime in milliseconds, and bytes is the
     * count since the previous sample, not a running total.
     */
    private void reportDownload(final long time, final long bytes) {
        if (listener != null) {
            listener.addDownloadSample(time, bytes);
        }
    }


    /**
     * Besides setting the flag, this interrupts the worker. The empty catch also absorbs the
     * NullPointerException thrown when startDownload has not run and worker is still null.
     */
    @Override
    public void forceStop() {
        DebugLog.log("MeterTestDown doForceStop " + server.getHostname());
        super.forceStop();
        try {
            worker.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Downloads a file over HTTP and reports the received bytes to the listener every 200 ms.
     */
    public void startDownload() {
        DebugLog.log("MeterTestDown start " + server.getHostname());
        // The thread is kept in worker so forceStop can interrupt it.
        worker = new Thread(new DownloadRunnable());
        worker.start();
    }

    @Override
    public String toString() {
        return "MeterTestDown{" +
                "meterTestServer=" + server +
                ", testUseSSL=" + useSsl +
                '}';
    }

    private class DownloadRunnable implements Runnable {
        public void run() {
            // 256 KB, and also used as the BufferedInputStream's buffer size, so one read can
            // return up to this many bytes.
            byte[] buffer = new byte[1024 * 256];
            int bytesRead;
            String file = "f-50000.png";

            // startTime is taken once per run, so the time limit covers all requests together, not
            // each request.
            long now = SystemClock.elapsedRealtime();
            long lastReportTime = now;
            long startTime = now;


            while (!stopRequested) {
                try {
                    // The scheme and port follow useSsl. The path names the fixed file, i carries
                    // testId, and s is a random number from 0 to 999999, so consecutive URLs
                    // differ.
                    String urlString = "http" + (useSsl ? "s" : "") + "://" + server.getHostname() + ":" + (useSsl ? server.getSecurePort() : server.getPort()) + "/" + file + "?i=" + testId + "&s=" + Long.toString(Math.round(Math.random() * 999999));
                    DebugLog.log("down: forceStop "+stopRequested+" urlString " + urlString );

                    if (urlString.length() > 0) {
                        URL url = new URL(urlString);
                        URLConnection connection = url.openConnection();
                        // Both timeouts are 1.5 times the test length; for timeoutMs 10000 each is
                        // 15000 ms. A stalled connection or read then throws an IOException, which
                        // fails the test.
                        connection.setConnectTimeout((int) (timeoutMs * 1.5f));
                        connection.setReadTimeout((int) (timeoutMs * 1.5f));
                        // Asks the server not to compress the body, so the bytes read are the body
                        // size as transferred.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        connection.setUseCaches(false);
                        connection.setDoOutput(false);
                        connection.setDoInput(true);

                        BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), buffer.length);

                        // Reset per response, so connection setup time is not counted toward the
                        // first 200 ms gap of this response.
                        lastReportTime = SystemClock.elapsedRealtime();

                        boolean reading = true;
                        while (reading) {
                            // Returns -1 at the end of the body. Otherwise it returns up to
                            // buffer.length bytes.
                            bytesRead = in.read(buffer);
                            if (bytesRead == -1) {
                                reading = false;
                            } else {
                                // bytesReceived is a field; it is reported at the latest when
                                // the response ends.
                                bytesReceived += bytesRead;
                            }

                            now = SystemClock.elapsedRealtime();
                            // Samples go out at least 200 ms apart and hold only the bytes since
                            // the previous sample. A stop request forces a final sample at once,
                            // and so does the end of a response (a fast link can read a whole one
                            // within 200 ms, and the time limit below must still be checked).
                            if (now >= lastReportTime + 200 || stopRequested || !reading) {
                                reportDownload(now, bytesReceived);
                                bytesReceived = 0;
                                lastReportTime = now;

                                // Past the limit, stopRequested is set so the outer loop also ends
                                // once this response is closed. With timeoutMs 10000, the run ends
                                // at the first sample taken at or after 10 s.
                                if (now >= startTime + timeoutMs || stopRequested) {
                                    stopRequested = true;
                                    reading = false;
                                }
                            }
                        }
                        // Each response is closed before the next request is opened, including one
                        // cut short by the time limit or a stop.
                        in.close();
                        DebugLog.log("downloaded: urlString " + urlString + " closed" );
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    failDownload();
                    return;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    failDownload();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    failDownload();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    failDownload();
                    return;
                }
            }

            finishDownload();
        }
    }
}
