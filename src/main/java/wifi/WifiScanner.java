/*
 * startScan obtains the WifiManager, registers a WifiReceiver for scan-results broadcasts and asks
 * the system to scan. When the broadcast arrives, the receiver calls ScanHandler directly;
 * ScanHandler reads the results, unregisters, rebuilds the list and then passes the same message
 * to the scanner's handler. If no WifiManager can be obtained, notifyFinished sends that handler
 * the same finish message at once. forceStop unregisters the receiver and marks the scanner
 * stopped, after which setHandler no longer replaces the handler.
 */
package wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.speedtest.NetworkState;
import app.speedtest.WifiChannel;

import cz.renvilin.rychlost.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one wifi scan and stores its results in state.testResult.wifiList. setContext and
 * setHandler must be called before startScan.
 */
public class WifiScanner {
    /**
     * The context used both to obtain the WifiManager and to register and unregister the receiver.
     */
    Context context;
    /**
     * The caller's handler, which gets the finish message either from ScanHandler or from
     * notifyFinished.
     */
    private Handler handler;
    private ScanHandler scanHandler;
    private WifiReceiver receiver;
    private WifiManager wifiManager;
    private Intent receiverIntent;
    /**
     * Set by forceStop and never cleared, so it blocks handler changes for the rest of this
     * object's life.
     */
    private boolean stopped = false;
    private NetworkState state;

    public WifiScanner(NetworkState state) {
        this.state = state;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        // After forceStop the call is ignored and the earlier handler stays in place.
        if (!this.stopped) {
            this.handler = handler;
        }
    }

    public void startScan() {
        DebugLog.log("ClassWifiScan: start");
        // A new ScanHandler is made on each start, and it reaches back to this scanner for
        // wifiManager, state and handler.
        this.scanHandler = new ScanHandler();
        this.scanHandler.setScanner(this);

        try {
            // A failure to obtain the service ends the scan early, so the handler still gets a
            // finish message and never waits for a broadcast.
            this.wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            this.notifyFinished();
            return;
        }
        if (this.wifiManager == null) {
            this.notifyFinished();
            return;
        }

        this.receiver = new WifiReceiver();
        this.receiver.setHandler(this.scanHandler);
        // The receiver is registered before startScan so that the results broadcast cannot arrive
        // before anything is listening.
        this.receiverIntent = this.context.registerReceiver(this.receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.wifiManager.startScan();
    }

    public void forceStop() {
        DebugLog.log("ClassWifiScan forceStop");
        this.unregisterReceiver();
        this.stopped = true;
    }

    /**
     * Sends the same type and value as WifiReceiver, so the handler sees one message whether or
     * not a scan actually ran.
     */
    public void notifyFinished() {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "wifireceiver");
        bundle.putString("value", "finished");
        message.setData(bundle);
        this.handler.handleMessage(message);
    }

    public void unregisterReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, and
            // any exception here is dropped, so a second call after the scan has finished does
            // nothing.
            this.context.unregisterReceiver(this.receiver);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Handles the receiver's finish message. It reads the results, unregisters, rebuilds wifiList,
     * then notifies the scanner's handler.
     */
    private static class ScanHandler extends Handler {
        WifiScanner scanner;

        public void setScanner(WifiScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void handleMessage(final Message message) {
            DebugLog.log("ClassWifiScanHandler: finished");
            // Results are read before unregistering, while wifiManager is still the one set by
            // startScan.
            List scanResults = this.scanner.wifiManager.getScanResults();
            this.scanner.unregisterReceiver();

            try {
                // Clearing first also empties the old list object for anyone still holding it, and
                // the catch covers a null list.
                this.scanner.state.testResult.wifiList.clear();
            } catch (Exception e) {
                ;
            }

            this.scanner.state.testResult.wifiList = new ArrayList();
            Iterator iterator = scanResults.iterator();

            while(iterator.hasNext()) {
                ScanResult result = (ScanResult)iterator.next();
                // Each ScanResult is copied into a WifiChannel with its SSID, BSSID, capabilities,
                // level in dBm, frequency, channel width and both centre frequencies.
                this.scanner.state.testResult.wifiList.add(new WifiChannel(result.SSID, result.BSSID, result.capabilities, result.level, result.frequency, result.channelWidth, result.centerFreq0, result.centerFreq1));
            }
            // The outer handler runs once wifiList is rebuilt, so it sees the new list.
            this.scanner.handler.handleMessage(message);

        }
    }
}
