/*
 * Tracks one sub-test through prepare, start and finish. isReadyToRun is true only after
 * prepare(true) and before setStarted(true) or setFinished(true). Elapsed time counts from the
 * last setStarted call.
 */
package app.speedtest;

public class SubTestState
{
    private boolean toRun = false;
    private boolean started = false;
    private boolean finished = false;
    private long startTime = 0;

    public boolean isReadyToRun()
    {
        return (!finished && !started && toRun);
    }

    public long getElapsedMillis()
    {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isToRun()
    {
        return toRun;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void setStarted(boolean started)
    {
        this.started = started;
        // Every call, including setStarted(false), resets the clock; until the first call
        // startTime is 0, so getElapsedMillis returns the current epoch time.
        this.startTime = System.currentTimeMillis();
    }

    public void prepare(boolean willRun)
    {
        started = false;
        finished = false;
        toRun = willRun;
    }

    @Override
    public String toString()
    {
        return "SubTest{" +
                "toRun=" + toRun +
                ", started=" + started +
                ", finished=" + finished +
                '}';
    }
}
