/*
 * Runs one HTTP or HTTPS GET of a fixed image path on an AsyncTask background thread and streams
 * the response body, reporting each chunk's byte count. The data path is doInBackground to
 * download, then publishProgress to onProgressUpdate to onProgress, which forwards the pair {0,
 * chunk bytes} to the listener on the UI thread. onPostExecute passes the Boolean result to
 * onDone, which calls onSuccess or onFailure and then drops the listener. The setters for host,
 * ports, timeout, index and SSL must run before execute, because download reads them when it
 * builds the URL.
 */
package app.sptest;

import android.os.AsyncTask;

import cz.renvilin.rychlost.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stažení přes HTTP GET
 */
public class HttpDownloadTask extends AsyncTask {


    private String host = "";

    private int port = 80;
    private int sslPort = 443;

    private int index = 0;
    /**
     * Timeout in milliseconds, applied to both the connect phase and each read.
     */
    private int timeout = 5000;


    public long startTime = 0;
    public long lastTime = 0;
    /**
     * Window in milliseconds, measured from construction. A download started after it has passed
     * makes no request.
     */
    private int maxDuration = 3000;
    private int unusedCount = 0;
    /**
     * Set by stop(). It is checked separately from AsyncTask's own cancel flag, and the read loop
     * tests both.
     */
    private boolean cancelled = false;
    private boolean useSsl = false;

    protected Boolean download(Void... params) {

        // Both early exits return true, so the listener gets onSuccess although nothing was
        // downloaded. Example: a task built at t=0 and run at t=3500 gives 3500 > 3000 and returns
        // at once.
        if (cancelled) {  return true; }
        lastTime = System.currentTimeMillis();
        if ((lastTime - startTime) > maxDuration) {  return true; }


        String url = "";
        try {


            url = "http" + (isSsl() ? "s" : "") + "://" + host +  ":" + (isSsl() ? sslPort : port) + "/f-50000.png?i=" + index + "&s="
                    + Long.toString(Math.round(Math.random() * 999999));
            DebugLog.log("--- started down ---- " + url);

            HttpURLConnection conn = null;


            if (url.length() > 0) {
                try {

                    InputStream ins;


                    conn = (HttpURLConnection) (new URL(url).openConnection());
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);

                    // The request is actually sent here. Connect or read failures, including the
                    // timeouts, surface as IOException and end in the catch below.
                    ins = conn.getInputStream();


                    byte[] buffer = new byte[4096];
                    int num = 0;


                    // Each read returns up to 4096 bytes and returns -1 at end of stream. Every
                    // non-empty chunk is reported on its own.
                    while ((num = ins.read(buffer)) != -1) {

                        // Breaking out still closes the stream and returns true, so a stopped
                        // download reports success.
                        if (isCancelled() || cancelled) {
                            break;
                        }

                        // The first element is always 0 and the second is this chunk's size.
                        // onProgress hands them on as (bytes, bytesUntilLast).
                        publishProgress(new Long[]{0L, (long) num});

                    }

                    ins.close();



                } catch (MalformedURLException e) {

                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    DebugLog.logWarning("down (MalformedURLException " + url + "): " + sw.toString() );
                    return false;

                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) conn.disconnect();

                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    DebugLog.logWarning("down (IOException " + url + "): " + sw.toString() );
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();

                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    DebugLog.logWarning("down (Exception " + url + "): " + sw.toString() );
                    return false;
                }
                // Reached only after the whole body was read or the loop broke. Every failure path
                // returns earlier.
                conn.disconnect();


            }

        }catch (Exception e) {

            e.printStackTrace();

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DebugLog.logWarning("down (Exception " + url + "): " + sw.toString() );
            return false;
        }

        return true;

    }

    @Override
    protected Object doInBackground(Object[] os) {

        return download();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The cast holds because download only ever publishes Long arrays.
        onProgress((Long[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDone((Boolean)result);
    }

    public interface DownloadListener {
        void onSuccess();
        void onProgress(long bytes, long bytesUntilLast);
        void onFailure();
    }
    private DownloadListener listener;
    public void stop() { cancelled = true; }
    /**
     * The maxDuration window starts here, at construction, not when execute is called.
     */
    public HttpDownloadTask() {  startTime = System.currentTimeMillis(); }
    public boolean isSsl() { return useSsl; }
    /**
     * Runs on the UI thread. Clearing the listener means any further call notifies no one.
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


    public void setIndex(int index) {
        this.index = index;
    }

    public void setListener(DownloadListener listener) {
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

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSsl(boolean ssl) {
        this.useSsl = ssl;
    }

}
