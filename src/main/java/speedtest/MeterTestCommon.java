package speedtest;

import app.measure.BravoVo;
import app.measure.TestPhase;
import app.speedtest.TestServer;
import cz.renvilin.rychlost.DebugLog;

/**
 * Shared state for one test run. The worker loops in the subclasses end when stopRequested is set,
 * and they report the outcome through the finished and failed flags (set from the worker and read
 * from other threads): finished when the worker ends, failed too when it ends on an error.
 */
public abstract class MeterTestCommon {
    public Thread worker;
    public volatile boolean stopRequested = false;
    public final Object lock = new Object();
    private boolean paused = false;
    private boolean cancelled = false;
    private volatile boolean failed = false;
    private volatile boolean finished = false;
    public TestPhase phase;
    public int testId;
    public BravoVo listener;
    public TestServer server;
    public boolean useSsl;
    public int timeoutMs;
    private boolean mobileNetwork;


    public MeterTestCommon(TestPhase phase, int testId, BravoVo listener, TestServer testserver, boolean testUseSSL, int timeoutMs, boolean mobileNetwork) {
        this.phase = phase;
        this.testId = testId;
        this.listener = listener;
        this.server = testserver;
        this.useSsl = testUseSSL;
        this.timeoutMs = timeoutMs;
        this.mobileNetwork = mobileNetwork;
    }

    /**
     * This only raises the flag. A worker sees it at its next check, so nothing blocked is cut
     * short here.
     */
    public void forceStop() {
        DebugLog.log("MeterTestCommon XXX forceStop");
        stopRequested = true;
    }

    public boolean getFinished() {
        return finished;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
