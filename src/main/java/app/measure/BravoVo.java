/*
 * Gathers one run's results: ping times, per-transfer download and upload series, and a second
 * download and upload series that MeterTest fills from device traffic counters on each tick. Each
 * add method forwards a sample to one accumulator. Each finish method turns an accumulator's
 * stored samples into statistics, so it must come after the samples it should cover.
 */
package app.measure;

import cz.renvilin.rychlost.DebugLog;

import bravoVo.DownloadValues;
import bravoVo.PingValues;
import bravoVo.UploadValues;
import state.MeterTestState;

// Main test results class
public class BravoVo {

    public PingValues pingValues = new PingValues();     // jedno zobrazeni
    public DownloadValues downloadValues = new DownloadValues(); // Download test
    public UploadValues uploadValues = new UploadValues();
    public DownloadValues downloadTestValues = new DownloadValues();     // other tests
    public UploadValues uploadTestValues = new UploadValues();     // other tests
    public MeterTestState meterTestState = new MeterTestState();

    public BravoVo() {

    }

    /**
     * MeterTest follows this with finishDownload, which recomputes the traffic-counter series from
     * the same samples.
     */
    public void finishDownloadTests() {
        downloadValues.computeStats();
        downloadTestValues.computeStats();
    }

    public void finishDownload() {
        downloadTestValues.computeStats();
    }

    public void finishPing() {
        pingValues.computeStats();
    }

    public void finishUpload() {
        DebugLog.log("calcup");
        uploadValues.computeStats();
    }

    public void finishUploadNetwork() {
        DebugLog.log("calcUpNetwork");
        uploadTestValues.computeStats();
    }

    public void addDownloadSample(long now, long rxDiffDown) {
        downloadValues.addSample(now, rxDiffDown);
    }

    public void addDownloadTestSample(long now, long rxDiffDown) {
        downloadTestValues.addSample(now, rxDiffDown);
    }

    public void addPingSample(int ping) {
        pingValues.addSample(ping);
    }

    public void addUploadSample(long now, long txDiffUp) {
        uploadValues.addSample(now, txDiffUp);
    }

    public void addUploadTestSample(long now, long txDiffUp) {
        uploadTestValues.addSample(now, txDiffUp);
    }

    /**
     * Lists only the ping, download and upload series; the two traffic-counter series and
     * meterTestState are left out.
     */
    @Override
    public String toString() {
        return "BravoVo{" +
                "pingValues=" + pingValues.toString() +
                ", downValues=" + downloadValues.toString() +
                ", upValues=" + uploadValues.toString() +
                '}';
    }
}
