/*
 * Measures download speed over a WebSocket. After connecting, the background thread repeatedly
 * sends a text request "chunkSize-windowSize" and waits on lock until the socket's listener thread
 * has received enough binary messages or the timeout passes. onBytesRead runs under lock for each
 * binary message: it keeps the byte counters, publishes progress, recomputes speed as bytes per
 * millisecond since rateStart, and sets done once maxSampleMs has passed. Each new request sizes
 * its chunk from that speed. Results reach the listener as in the HTTP task: progress pairs {0,
 * bytes since the last report}, then one success or failure from onPostExecute.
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
 * Stažení přes WebSocket
 */
public class WebSocketDownloadTask extends AsyncTask {

    private String host = "";

    private int port = 80;
    private int sslPort = 443;

    private int index = 0;
    private int timeout = 5000;


    public long startTime = 0;
    public long lastTime = 0;
    private int maxDuration = 3000;

    /**
     * Shared by the listener thread and the request loop. It guards the counters, speed, done and
     * sampleCounter, and carries the wake-up signal between them.
     */
    private final Object lock = new Object();
    private long pendingBytes = 0;

    private long minInterval = 10;
    private long maxInterval = 100;

    private int queued = 0;
    private int spareInt = 0;

    public long bytesSinceSample = 0;

    /**
     * Lower bound for chunkSize.
     */
    private int bufferSize = 8196;
    private int sentCount = 0;
    private int unusedInt = 0;

    /**
     * Set by onBytesRead when the measurement window is over. The request loop and the start of
     * download both check it.
     */
    private boolean done = false;

    /**
     * True by default, so the URL uses wss and sslPort unless setSsl(false) is called.
     */
    private boolean useSsl = true;

    /**
     * Size sent to the server with each request. It is recomputed from speed before every request.
     */
    private int chunkSize = 8196;
    /**
     * Sent with each request. onBytesRead also wakes the waiting loop after windowSize - 1
     * messages, which is 9 here.
     */
    private int windowSize = 10;

    public long totalBytes = 0;
    private long lastBytes = 0;
    private long speed = 0; // bajty za milisekundu
    private long samplesSince = 0; // přijatých zpráv od posledního vzorkování
    private long sampleTotal = 0; // celkový počet přijatých zpráv
    private int sampleEvery = 250; // očekávaná délka vzorkovacího intervalu (v milisekundách)
    public long interval = 0; // milisekundy
    private int maxSampleMs = 5000; // po kolika milisekundách od začátku měření skončí
    /**
     * Reset to 1 at the start of every onBytesRead call, so the modulo test passes for each
     * message.
     */
    int factor = 5;

    private int sampleCounter = 0; // přijaté zprávy od posledního požadavku

    public long intervalStart = 0; // čas posledního vzorkování (v milisekundách)
    public long rateStart = 0; // čas začátku měření rychlosti (v milisekundách)

    private int tick = 0;

    public static interface WsDownloadListener {

        public void onSuccess();
        public void onProgress(long bytes, long bytesUntilLast);
        public void onFailure();

    }

    private int curWindow = 0;
    private final int minWindow = 3;

    private final int historySize = 5;
    /**
     * Cleared at the start of each download.
     */
    private long[] history = new long[historySize];


    private WsDownloadListener listener;

    private long startMillis;

    private long now;

    public WebSocketDownloadTask() {


        startTime = System.currentTimeMillis();
    }

    /**
     * Zpracuje přijatá data
     * @param bytes počet přijatých bajtů
     * @return jestli se má probudit vlákno čekající na zámku
     */
    private boolean onBytesRead(int bytes) {
        // Updates the totals and the per-report counters before deciding whether to report.
        bytesSinceSample += bytes;
        totalBytes += bytes;
        samplesSince++;
        sampleTotal++;
        factor = 1;

        if (samplesSince % factor == 0) {

            long now = System.currentTimeMillis();



                // Milliseconds since the last report, or since the start of download for the first
                // one.
                interval = (now - intervalStart);

            // Zero when the message arrives in the same millisecond as the last report. Its bytes
            // then stay in bytesSinceSample for the next report.
            if ((interval > 0)) {

                publishProgress(new Long[]{0L, bytesSinceSample});



                // Compares the measured interval with the 250 ms target. Outside the range 0.8 to
                // 1.2 the ratio is clamped into 0.6 to 1.4 before factor is divided by it.
                float ratio = (float) interval / sampleEvery;

                // přepočítáme rychlost
                if ((now - rateStart) > 0) {
                    // Integer bytes per millisecond over the whole run. Example: 1,000,000 bytes
                    // in 400 ms gives 2500.
                    speed = totalBytes / (now - rateStart);
                }

                if (ratio > 1.2) {

                    if (ratio > 1.4) {
                        ratio = 1.4f;
                    }

                    factor = (int)(factor / ratio);

                } else if (ratio < 0.8) {

                    if (ratio < 0.6) {
                        ratio = 0.6f;
                    }

                    factor = (int)(factor / ratio);



                }

                // Starts the next reporting interval from this moment with empty counters.
                samplesSince = 0;
                bytesSinceSample = 0;
                intervalStart = now;

                // Ends the run once the time since rateStart exceeds 5000 ms. The loop sees done
                // when it next holds the lock.
                if ((now - rateStart) > maxSampleMs) {
                    done = true;
                }

            }
        }

        // Counting restarts at 0 before each request, so the 9th message after a request returns
        // true and wakes the sender.
        if (++sampleCounter < (windowSize - 1)) {
            return false;
        } else {
            sampleCounter = 0;
            return true;
        }

    }


    protected Boolean download(Void... params) {


        // A task whose measurement already finished returns success without connecting.
        if (done) { return true; }

        lastTime = System.currentTimeMillis();
        // Window measured from construction, as in the HTTP task. Past it the task reports success
        // without any traffic.
        if ((lastTime - startTime) > maxDuration) {  return true; }

        for (int i = 0; i < historySize; i++) {
            history[i] = 0;
        }

        // Both timing bases start here, so the first report interval and the speed average begin
        // with this call, not at construction.
        startMillis = System.currentTimeMillis();
        intervalStart = startMillis;
        rateStart = startMillis;


        try {
            // zkusíme otevřít WebSocket
            String url = "ws" + (isSsl() ? "s" : "") + "://" + host +  ":" + (isSsl() ? sslPort : port) + "/wsdown2";

            DebugLog.log("--- started down ---- " + url);

            WebSocket ws;
            WebSocketFactory factory = new WebSocketFactory();
            ws = factory.createSocket(url);

            ws.addHeader("Origin", "http://www.meter.net");




            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
                    // Each message is counted under lock. The loop's lock.wait releases the lock,
                    // which lets this handler run while the sender waits.
                    synchronized (lock) {
                        super.onBinaryMessage(websocket, binary);

                        int bytes = binary.length;



                        boolean flush = onBytesRead(bytes);

                        if (flush) {
                            lock.notifyAll();

                        }
                    }
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    synchronized (lock) {
                        // textové zprávy se při stahování nezpracovávají
                    }
                }
            });

            ws.connect();

            // timeout limits both the whole request loop, counted from startMillis, and each
            // single wait. So the loop can overrun by at most about one wait.
            while ((now = System.currentTimeMillis()) <= startMillis + timeout && !done) {

                synchronized (lock) {

                    if (done) {
                        break;
                    }

                        sentCount++;
                        queued++;

                        sampleCounter = 0;

                        // velikost bloku podle naměřené rychlosti
                        if (speed > 0) {
                            // Scales the chunk to the measured speed. Example: 2500 bytes/ms gives
                            // 2500 * 1024 / 10 = 256000 bytes. The result is clamped between 8196
                            // and 10485760.
                            chunkSize = (int)(speed * 1024L / 10L );
                            if (chunkSize < bufferSize) {
                                chunkSize = bufferSize;
                            } else if (chunkSize > 10485760) {
                                chunkSize = 10485760; // maximum 10M block
                            }
                        }

                        // požádáme server o data
                        ws.sendText(chunkSize + "-" + windowSize);

                        try {
                            // Returns after notifyAll from onBytesRead or after timeout ms. Either
                            // way the loop re-checks the clock and done.
                            lock.wait(timeout);
                        } catch (InterruptedException e) {

                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));

                        }

                    }

            }

            // Reached only on a normal exit. The catch paths return without it.
            ws.disconnect();

        } catch (WebSocketException e) {

            // Connect or handshake failures end here and become onFailure.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return false;

        } catch (IOException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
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
        onProgress((Long[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDone((Boolean)result);
    }

    public boolean isSsl() { return useSsl; }
    /**
     * Same contract as in the HTTP task: one notification, then the listener is cleared.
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

    public void setListener(WsDownloadListener listener) {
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
