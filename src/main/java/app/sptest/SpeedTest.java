/*
 * Runs a queue of sub-tests one at a time, driven through the main looper. addServer and addTest
 * fill parallel lists, and startTests walks them with startNextTest. Each test ends in endTest,
 * either when taskEnded has counted every connection or when the timeUp runnable fires. Every
 * callback captures its test's number, and live discards it once current has moved on or forceStop
 * has set stopped. samples counts the callbacks of each test, so a test that heard nothing marks
 * the whole result failed.
 */
package app.sptest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cz.renvilin.rychlost.DebugLog;

import java.util.ArrayList;

import app.measure.BravoVo;
import app.measure.TestPhase;
import app.speedtest.TestServer;
import speedtest.MeterTestUp;

/**
 * ISP speed test: ping, download and upload against one server, reported as "sptest" messages.
 * The tests run one after another in the order added, each with its connections spread over the
 * added servers. A test ends when all its connections have ended or its time is up. "ping" uses
 * WebSocketPingTask, "down" WebSocketDownloadTask and "up" the WebSocket upload MeterTestUp (its
 * samples go through a BravoVo into SpeedResult). A test that got no sample at all marks the
 * result's status "failed"; "finished" is always the last message (none after forceStop).
 */
public class SpeedTest {
    /**
     * servers and serverIndexes are parallel: position f % size picks both the server and its
     * index.
     */
    private final ArrayList<TestServer> servers = new ArrayList<>();
    private final ArrayList<Integer> serverIndexes = new ArrayList<>();
    /**
     * testTypes and testSizes are parallel lists indexed by current.
     */
    private final ArrayList<String> testTypes = new ArrayList<>();
    private final ArrayList<int[]> testSizes = new ArrayList<>(); // {connections, ms}
    private final SpeedResult result = new SpeedResult();
    /**
     * Bound to the main looper. It carries timeUp and the upload polling, and it moves upload
     * samples off MeterTestUp's threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the current test's tasks of mixed types and is cleared at each test start. Its size is
     * the count that taskEnded waits for.
     */
    private final ArrayList<Object> tasks = new ArrayList<>();
    private Handler handler;
    private boolean httpsEnabled = true;
    /**
     * Set only by forceStop and never cleared. After it is set, every live check fails and endTest
     * returns early.
     */
    private boolean stopped = false;
    /**
     * Sticky across tests: one silent test marks the final result failed.
     */
    private boolean failed = false;
    /**
     * Starts at -1 so that the first startNextTest runs test 0.
     */
    private int current = -1;
    private int ended = 0;
    private int samples = 0;

    /** Ends the running test when its time is up. */
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            endTest();
        }
    };

    public void addServer(String host, int port, int sslPort, int index) {
        servers.add(new TestServer(host, port, sslPort));
        serverIndexes.add(index);
        // Each call overwrites the result's server, so the result names the last server added.
        result.setTestServer(host);
    }

    public void addServerAddress(String name) {
        result.addEntry(name);
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void addTest(String type, int connections, int durationMs) {
        testTypes.add(type);
        testSizes.add(new int[]{connections, durationMs});
    }

    public SpeedResult getResult() {
        return result;
    }

    /** Must be called on the main thread (the tasks are AsyncTasks). */
    public void startTests() {
        sendMessage("started");
        startNextTest();
    }

    /** Stops the running test; nothing is sent after "forcestop". */
    public void forceStop() {
        stopped = true;
        mainHandler.removeCallbacks(timeUp);
        stopTasks();
        sendMessage("forcestop");
    }

    private void startNextTest() {
        current++;
        // Past the last test the result is finalised; this is the only path that sends "finished".
        if (current >= testTypes.size()) {
            result.finish();
            result.finished = true;
            if (failed) {
                result.status = "failed";
            }
            sendMessage("finished");
            return;
        }
        String type = testTypes.get(current);
        int connections = testSizes.get(current)[0];
        int ms = testSizes.get(current)[1];
        DebugLog.log("sptest start " + type + " x" + connections + " " + ms + " ms");
        // The per-test counters and task list are reset before any task of this test can report.
        ended = 0;
        samples = 0;
        tasks.clear();
        if (type.equals("down")) {
            result.markDownloadStart();
        } else if (type.equals("up")) {
            result.markUploadStart();
        }
        // The captured copy lets callbacks that arrive after a later test has started be told
        // apart and dropped.
        final int test = current;
        for (int f = 0; f < connections; f++) {
            // Connections go round-robin: 3 connections over 2 servers use servers 0, 1, 0. A type
            // other than ping, down or up creates no task, so only timeUp ends that test, with
            // zero samples.
            TestServer server = servers.get(f % servers.size());
            if (type.equals("ping")) {
                WebSocketPingTask task = new WebSocketPingTask();
                task.setHost(server.getHostname());
                task.setPort(server.getPort());
                task.setSslPort(server.getSecurePort());
                task.setSsl(httpsEnabled);
                task.setListener(new WebSocketPingTask.PingListener() {
                    public void onSuccess() { taskEnded(test); }
                    public void onProgress(long count, long rtt) {
                        if (live(test)) { result.onPingSample(rtt); onSample(); }
                    }
                    public void onFailure() { taskEnded(test); }
                });
                tasks.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (type.equals("down")) {
                WebSocketDownloadTask task = new WebSocketDownloadTask();
                task.setHost(server.getHostname());
                task.setPort(server.getPort());
                task.setSslPort(server.getSecurePort());
                task.setSsl(httpsEnabled);
                task.setIndex(serverIndexes.get(f % servers.size()));
                // The download has no stop call here, so its own timeout is set to the test's
                // time.
                task.setTimeout(ms);
                task.setListener(new WebSocketDownloadTask.WsDownloadListener() {
                    public void onSuccess() { taskEnded(test); }
                    public void onProgress(long unused, long bytes) {
                        if (live(test)) { result.onDownloadData(bytes); onSample(); }
                    }
                    public void onFailure() { taskEnded(test); }
                });
                tasks.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (type.equals("up")) {
                // MeterTestUp reports to a BravoVo from its own threads: hand the bytes to the
                // main thread, where SpeedResult is kept, and tell its end from the flags.
                BravoVo upSamples = new BravoVo() {
                    @Override
                    public void addUploadSample(long now, final long bytes) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (live(test)) { result.onUploadData(bytes); onSample(); }
                            }
                        });
                    }
                };
                MeterTestUp task = new MeterTestUp(new TestPhase(3, connections, upSamples), f, upSamples, server, httpsEnabled, ms, false);
                tasks.add(task);
                task.startUpload();
            }
        }
        if (type.equals("up")) {
            // Uploads report no end, so their flags are polled until all are set.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable passes itself along so that pollUploads can repost the same
                    // object.
                    pollUploads(test, this);
                }
            });
        }
        // The deadline is armed for every test. With zero connections it is the only way the test
        // ends.
        mainHandler.postDelayed(timeUp, ms);
    }

    /** MeterTestUp has no listener for its end: it sets finished whenever it ends. */
    private void pollUploads(int test, Runnable poll) {
        // Polling stops by itself once the test has ended or been stopped.
        if (!live(test)) {
            return;
        }
        for (Object task : tasks) {
            // The cast holds because an "up" test puts only MeterTestUp objects in tasks.
            if (!((MeterTestUp) task).getFinished()) {
                mainHandler.postDelayed(poll, 100);
                return;
            }
        }
        endTest();
    }

    private void taskEnded(int test) {
        if (!live(test)) {
            return;
        }
        ended++;
        // Both onSuccess and onFailure count, so a test ends early once every connection has
        // ended, whatever the outcome.
        if (ended == tasks.size()) {
            endTest();
        }
    }

    /** Callbacks of an ended test (or after forceStop) are dropped. */
    private boolean live(int test) {
        return test == current && !stopped;
    }

    private void onSample() {
        // Every accepted sample also sends a "progress" message.
        samples++;
        sendMessage("progress");
    }

    /** Runs once per test: when all its connections have ended or when its time is up. */
    private void endTest() {
        // After forceStop neither "subtestfinished" nor a next test follows.
        if (stopped) {
            return;
        }
        // Without this removal, a timeUp still pending from a test that ended early would later
        // end the next test.
        mainHandler.removeCallbacks(timeUp);
        stopTasks();
        // No sample at all (e.g. the server refused every connection): the test failed.
        if (samples == 0) {
            failed = true;
        }
        // "subtestfinished" is sent before the next test starts, so a listener sees it ahead of
        // that test's messages.
        sendMessage("subtestfinished");
        startNextTest();
    }

    private void stopTasks() {
        for (Object task : tasks) {
            if (task instanceof WebSocketPingTask) {
                ((WebSocketPingTask) task).stop();
            } else if (task instanceof MeterTestUp) {
                ((MeterTestUp) task).forceStop();
            }
            // WebSocketDownloadTask has no stop: it ends at its own timeout, the test's time.
        }
    }

    private void sendMessage(String value) {
        // Without a handler the messages are dropped, but the tests still run.
        if (handler == null) {
            return;
        }
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "sptest");
        bundle.putString("value", value);
        message.setData(bundle);
        // The handler is called synchronously on the current thread rather than through its queue.
        handler.handleMessage(message);
    }
}
