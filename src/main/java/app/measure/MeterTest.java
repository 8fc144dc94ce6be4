/*
 * Runs a measurement as an ordered list of phases (type 1 ping, 2 download, 3 upload), driven by a
 * Handler tick every 250 ms. Each tick samples the device's byte counters into the shared BravoVo
 * and marks a started phase completed once all its tasks are finished or failed. It then computes
 * a completed phase's statistics, and after enough ready ticks starts the first phase not yet
 * started. Each phase launches count tasks, each given a server from steps in round-robin order.
 * The run ends when no unstarted phase is left or forceStop is called.
 */
package app.measure;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import cz.renvilin.rychlost.DebugLog;

import java.util.ArrayList;

import app.speedtest.TestServer;

import speedtest.MeterTestDown;
import speedtest.MeterTestPing;
import speedtest.MeterTestUp;
import speedtest.MeterTestUpHttp;

public class MeterTest {     // run a set of tests on servers
    /**
     * Type of the phase started last (1, 2 or 3), or 0 before the first start and after the run
     * ends; the isXStage getters read it.
     */
    private int currentType = 0;     // metertesttype
    /**
     * currentType as of the previous tick, so recordTrafficSamples keeps sampling a direction for
     * one more tick after its phase is left.
     */
    private int lastType = 0;     // metertesttype
    /**
     * Read when each task is created, so setTimeoutMs only affects phases that have not started
     * yet.
     */
    private int timeoutMs = 8000;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * MeterTest, and every tick runs on that thread.
     */
    Handler handler = new Handler();

    private boolean running = false;
    /**
     * Set by updateReadyState when no started phase is still running or waiting to be processed.
     */
    private boolean stepReady = false;
    /**
     * Counts ready ticks toward stepLimit; it is reset only when a phase starts, so ready ticks
     * that are not consecutive also add up.
     */
    private int stepTicks = 0;
    private boolean begun = false;

    private boolean finished = false;
    private boolean handled = false;

    private final int tickMs = 250;     // tick interval in ms
    private final int stepLimit = 2;     // ticks to wait before the next test starts

    private BravoVo results;

    public ArrayList steps;     // here are the steps to test

    /**
     * Next index into steps for takeNextStep; reset to 0 whenever a phase starts.
     */
    private int queueIndex = 0;
    private boolean webSocketUpload;     // selects which upload task type runs in the third stage
    private boolean stopped;
    private boolean skipFirstPhase;
    private boolean useSsl = false;
    private ArrayList testPhases;     // test phases
    private ArrayList stageOneTasks = new ArrayList();     // first stage - ping
    private ArrayList stageTwoTasks = new ArrayList();     // second stage - download
    private ArrayList stageThreeTasks = new ArrayList();     // third stage - upload, used when webSocketUpload is set
    private ArrayList stageThreeHttpTasks = new ArrayList();     // third stage - upload, used otherwise
    private boolean trafficAvailable = false;
    private boolean mobileNetwork = false;
    /**
     * Counter readings per direction: last is the newest, prev the one before it, and base the
     * first, where 0 means no reading yet.
     */
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private long prevRxBytes = 0;
    private long prevTxBytes = 0;
    private long baseRxBytes = 0;
    private long baseTxBytes = 0;

    /**
     * Reposts itself every tickMs until the test is stopped or finished; running only makes
     * tick() return early.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
            if (!stopped && !finished) {
                handler.postDelayed(this, tickMs);
            }
        }
    };

    /**
     * Starts with no servers or phases and WebSocket upload off; testRes is the shared result
     * object that each created task receives and the traffic sampling writes into.
     */
    public MeterTest(BravoVo testRes) {
        steps = new ArrayList<TestServer>();
        steps.clear();
        testPhases = new ArrayList();
        results = testRes;
        webSocketUpload = false;
    }

    /**
     * Starts the next phase on the call after stepReady has been seen stepLimit times: with
     * stepLimit 2, ready calls one and two return and call three starts it. At start no phase has
     * begun, so the first phase launches on the third tick, about 500 ms after start().
     */
    private void advanceIfReady() {

        if (!stepReady) {
            return;
        }
        stepTicks++;
        if (stepTicks <= stepLimit) {
            return;
        }

        stepTicks = 0;
        startNextTest();
    }

    private void startNextTest() {
        // On a mobile network the third stage always uses the HTTP upload tasks.
        if (this.isMobileNetwork()) {   // if mobile
            webSocketUpload = false;
        }

        // fáze se zahajují jako první nezahájená fáze
        for (Object object : testPhases) {
            TestPhase tPhase = (TestPhase) object;
            // Only one phase starts per call, as the return below ends the scan, so phases run in
            // the order they were added.
            if (!tPhase.isStarted()) {
                DebugLog.log("startNextTestDo: " + tPhase.getType() + " testUseSSL " + useSsl);
                tPhase.setStarted(true);
                switch (tPhase.getType()) {
                    case 1:
                        currentType = tPhase.getType();
                        // Each phase begins at the first server, so with two servers and count 3
                        // the tasks get servers 0, 1, 0.
                        resetStepIndex();
                        // Clearing drops the tasks of an earlier phase of the same type, including
                        // the first run of a phase repeated with SSL.
                        stageOneTasks.clear();
                        for (int f = 0; f < tPhase.getCount(); f++) {
                            stageOneTasks.add(new MeterTestPing(tPhase, f, results, takeNextStep(), this.useSsl, this.timeoutMs));
                            ((MeterTestPing) stageOneTasks.get(f)).startPing();
                        }
                        break;
                    case 2:
                        currentType = tPhase.getType();
                        resetStepIndex();
                        stageTwoTasks.clear();
                        for (int f = 0; f < tPhase.getCount(); f++) {
                            stageTwoTasks.add(new MeterTestDown(tPhase, f, results, takeNextStep(), this.useSsl, this.timeoutMs, this.mobileNetwork));
                            ((MeterTestDown) stageTwoTasks.get(f)).startDownload();
                        }
                        break;
                    case 3:
                        currentType = tPhase.getType();
                        resetStepIndex();
                        if (!webSocketUpload) {
                            stageThreeHttpTasks.clear();
                            for (int f = 0; f < tPhase.getCount(); f++) {
                                stageThreeHttpTasks.add(new MeterTestUpHttp(tPhase, f, results, takeNextStep(), this.useSsl, this.timeoutMs, this.mobileNetwork));
                                ((MeterTestUpHttp) stageThreeHttpTasks.get(f)).startUpload();
                            }
                        } else {
                            stageThreeTasks.clear();
                            for (int f = 0; f < tPhase.getCount(); f++) {
                                stageThreeTasks.add(new MeterTestUp(tPhase, f, results, takeNextStep(), this.useSsl, this.timeoutMs, this.mobileNetwork));
                                ((MeterTestUp) stageThreeTasks.get(f)).startUpload();
                            }
                        }
                        break;
                }
                return;
            }
        }
        DebugLog.log("metertest testFinished !");
        // testing already finished
        currentType = 0;
        // finished stops tickRunnable from reposting itself.
        finished = true;
    }

    /**
     * A started phase becomes completed once each of its tasks is finished or failed. An empty
     * task list counts as completed. Stage three checks only the list that webSocketUpload selects.
     */
    private void finishPendingTests() {

        for (Object object : testPhases) {
            TestPhase tPhase = (TestPhase) object;
            if (tPhase.isStarted() && !tPhase.isCompleted()) {
                boolean complete = true;
                switch (tPhase.getType()) {
                    case 1:
                        if (stageOneTasks.size() > 0) {
                            for (int f = 0; f < stageOneTasks.size(); f++) {
                                if (!((MeterTestPing) stageOneTasks.get(f)).getFailed()) {
                                    if (!((MeterTestPing) stageOneTasks.get(f)).getFinished()) {
                                        complete = false;
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        if (stageTwoTasks.size() > 0) {
                            for (int f = 0; f < stageTwoTasks.size(); f++) {
                                if (!((MeterTestDown) stageTwoTasks.get(f)).getFailed()) {
                                    if (!((MeterTestDown) stageTwoTasks.get(f)).getFinished()) {
                                        complete = false;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        if (!webSocketUpload) {
                            if (stageThreeHttpTasks.size() > 0) {
                                for (int f = 0; f < stageThreeHttpTasks.size(); f++) {
                                    if (!((MeterTestUpHttp) stageThreeHttpTasks.get(f)).getFailed()) {
                                        if (!((MeterTestUpHttp) stageThreeHttpTasks.get(f)).getFinished()) {
                                            complete = false;
                                        }
                                    }
                                }
                            }
                        } else if (stageThreeTasks.size() > 0) {
                            for (int f = 0; f < stageThreeTasks.size(); f++) {
                                if (!((MeterTestUp) stageThreeTasks.get(f)).getFailed()) {
                                    if (!((MeterTestUp) stageThreeTasks.get(f)).getFinished()) {
                                        complete = false;
                                    }
                                }
                            }
                        }
                        break;
                }
                // complete is never set back to false here; a phase leaves the completed state
                // only through the SSL repeat in updateReadyState.
                if (complete) {
                    tPhase.setCompleted(complete);
                }
            }
        }
    }

    /**
     * Lets the next phase start only when every started phase is completed and processed. It
     * handles at most one completed, unprocessed phase per call. Either it computes that phase's
     * statistics, which holds back readiness for this tick, or, if the phase is confirmed and SSL
     * is still off, it turns SSL on and clears the phase's started, confirmed and completed flags
     * so startNextTest runs it again.
     */
    private void updateReadyState() {
        boolean testReady = true;
        for (Object anyRunningTest : testPhases) {
            TestPhase tPhase = (TestPhase) anyRunningTest;
            if (tPhase.isStarted()) {
                if (!tPhase.isCompleted()) {
                    testReady = false;
                } else if (!tPhase.isProcessed()) { // completed but not processed yet
                    if (!tPhase.isConfirmed() || useSsl) {
                        runCurrentTest(tPhase);
                        testReady = false;
                    } else {
                        // repeat the phase with SSL enabled
                        useSsl = true;
                        tPhase.setStarted(false);
                        tPhase.setConfirmed(false);
                        tPhase.setCompleted(false);
                    }
                    // After the SSL reset the phase counts as not started, so testReady can stay
                    // true and the repeat starts once stepTicks allows it.
                    break;
                }
            }
        }

        stepReady = testReady;
    }

    /**
     * Adds one traffic-counter sample per tick to the download or upload test series while that
     * direction's phase is current or was current on the previous tick; times come from
     * elapsedRealtime, in ms.
     */
    private void recordTrafficSamples() {

        long now = SystemClock.elapsedRealtime();
        if (currentType == 2 || lastType == 2) {
            results.addDownloadTestSample(now, trafficDelta(2));
        }
        if (currentType == 3 || lastType == 3) {
            results.addUploadTestSample(now, trafficDelta(3));
        }

        lastType = currentType;

    }

    /**
     * Computes the statistics for the finished phase's type and marks it processed, so
     * updateReadyState handles it only once.
     */
    private void runCurrentTest(TestPhase tPhase) {
        DebugLog.log("currentTestWork: " + tPhase.getType());
        tPhase.setStarted(true);
        switch (tPhase.getType()) {
            case 1:
                results.finishPing();         // vypocitam hodnoty
                break;
            case 2:
                results.finishDownloadTests();         // vypocitam hodnoty
                results.finishDownload();
                break;
            case 3:
                results.finishUpload();         // vypocitam hodnoty
                results.finishUploadNetwork();
                break;
        }
        tPhase.setProcessed(true);
    }

    /**
     * Hands out servers in turn, wrapping to the first after the last. It needs at least one step:
     * with none, steps.get(0) throws IndexOutOfBoundsException.
     */
    private TestServer takeNextStep() {
        int i = queueIndex;
        queueIndex++;
        if (queueIndex >= steps.size()) {
            resetStepIndex();
        }

        return (TestServer) steps.get(i);
    }

    /**
     * Returns the bytes moved in one direction since the previous call for that direction (type 2
     * receive, 3 transmit). It returns 0 for other types or when the device reports no traffic
     * statistics. The first reading only sets the base and returns 0, so readings 1000 then 1500
     * give 0, then 500.
     */
    private long trafficDelta(int type) {

        // getTotalRxBytes returns TrafficStats.UNSUPPORTED when the device does not provide these
        // counters.
        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) {
            long now;
            long last;

            if (type == 2) {
                prevRxBytes = lastRxBytes;
                now = getWifiRxBytes();
                lastRxBytes = now;

                if (baseRxBytes == 0) {
                    baseRxBytes = now;
                    return 0;
                }

                last = prevRxBytes;
            } else if (type == 3) {
                prevTxBytes = lastTxBytes;
                now = getWifiTxBytes();
                lastTxBytes = now;

                if (baseTxBytes == 0) {
                    baseTxBytes = now;
                    return 0;
                }

                last = prevTxBytes;
            } else {
                return 0;
            }

            return now - last;
        } else {
            return 0;
        }
    }

    /**
     * Counts received bytes of the network under test: the mobile counter on a mobile network,
     * otherwise all bytes minus the mobile ones.
     */
    private long getWifiRxBytes() {
        if (isMobileNetwork()) {
            return TrafficStats.getMobileRxBytes();
        } else {
            return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
        }
    }

    /**
     * Transmit counterpart of getWifiRxBytes, built from the same two kinds of counter.
     */
    private long getWifiTxBytes() {
        if (isMobileNetwork()) {
            return TrafficStats.getMobileTxBytes();
        } else {
            return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
        }
    }

    /**
     * Order matters: samples come first, then task states turn into completed phases, then
     * completed phases are processed, and only then can a new phase start. The tick that processes
     * a phase therefore never also starts the next one.
     */
    private void tick() {
        if (stopped) {
            return;
        }

        if (!running) {
            return;
        }

        recordTrafficSamples();
        finishPendingTests();
        updateReadyState();

        advanceIfReady();
    }

    private void resetStepIndex() {
        queueIndex = 0;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    /**
     * Marks the test begun and posts the first tick at once; later ticks repost themselves every
     * tickMs.
     */
    public void start() {
        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) {
            trafficAvailable = true;
        }

        this.begun = true;
        running = true;
        handler.post(tickRunnable);         // run repeatedly
    }

    public void addStep(String addr, int port, int portSsl) {
        steps.add(new TestServer(addr, port, portSsl));
    }

    /**
     * type selects ping (1), download (2) or upload (3), and count is how many tasks the phase
     * launches.
     */
    public void addPhase(int type, int count) {
        testPhases.add(new TestPhase(type, count, results));
    }

    public void clearSteps() {
        steps.clear();
    }

    /**
     * Indexes each started phase's stage list up to the phase's count; a phase that has not started
     * has no tasks yet. Stage three uses the list that webSocketUpload selects.
     */
    public void forceStop() {
        DebugLog.log("MeterTest doForceStop");
        // stopped makes tick return at once and ends the tick chain; the tasks of started phases
        // are then stopped one by one.
        stopped = true;

        for (Object object : testPhases) {
            TestPhase tPhase = (TestPhase) object;
            if (!tPhase.isStarted()) {
                continue;
            }
            switch (tPhase.getType()) {
                case 1:
                    for (int f = 0; f < tPhase.getCount(); f++) {
                        ((MeterTestPing) stageOneTasks.get(f)).forceStop();
                    }
                    break;
                case 2:
                    for (int f = 0; f < tPhase.getCount(); f++) {
                        ((MeterTestDown) stageTwoTasks.get(f)).forceStop();
                    }
                    break;
                case 3:
                    for (int f = 0; f < tPhase.getCount(); f++) {
                        if (!webSocketUpload) {
                            ((MeterTestUpHttp) stageThreeHttpTasks.get(f)).forceStop();
                        } else {
                            ((MeterTestUp) stageThreeTasks.get(f)).forceStop();
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Read when a phase starts: it chooses the traffic counters, forces HTTP upload and is passed
     * to the download and upload tasks.
     */
    public void setMobileNetwork(boolean mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    public boolean isMobileNetwork() {
        return mobileNetwork;
    }

    public void setSkipFirstPhase(boolean skipFirstPhase) {
        this.skipFirstPhase = skipFirstPhase;
    }

    public boolean isSkipFirstPhase() {
        return skipFirstPhase;
    }

    public BravoVo getResults() {
        return results;
    }

    /**
     * Returns null when no server has been added.
     */
    public TestServer getFirstStep() {

        if (steps.size() > 0) {
            return (TestServer) steps.get(0);
        } else {
            return null;
        }
    }

    public boolean isFirstStage() {
        return currentType == 1;
    }

    public boolean isSecondStage() {
        return currentType == 2;
    }

    public boolean isThirdStage() {
        return currentType == 3;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStarted() {
        return begun;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isHandled() {
        return handled;
    }
}
