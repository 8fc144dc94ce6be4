/*
 * Holds one phase's type, task count and lifecycle flags, which MeterTest moves from started to
 * completed to processed. confirmed, when set on a completed phase while SSL is off, makes
 * MeterTest clear the flags and run the phase again with SSL.
 */
package app.measure;

public class TestPhase {

    private boolean started = false;
    private boolean processed = false;
    private boolean completed = false;
    /**
     * MeterTest only reads this and clears it on the SSL repeat.
     */
    private boolean confirmed = false;

    private int type;
    private int count;

    private BravoVo results;

    public TestPhase(int type, int count, BravoVo results) {
        this.type = type;
        this.count = count;
        this.results = results;
    }

    public int getCount() {
        return count;
    }    

    public int getType() {
        return type;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setCompleted(boolean complete) {
        this.completed = complete;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }


}
