/*
 * Wi-Fi speed test screen: a switch starts a UdpSender aimed at the DHCP gateway, plus a Timer.
 * Every RUN_DELAY ms the Timer hands updateSpeed to the main thread, which feeds the sender's rate
 * and the current RSSI to WifiSpeedTestView. A separate Handler loop calls runPeriodic, which
 * re-reads Wi-Fi and DHCP data through refreshWifi on every tenth tick, or sooner when the resumed
 * fragment sees a server change. refreshWifi empties gateway unless it is a private address, and
 * updateUi treats an empty gateway as no network, hiding the test and stopping the sender and
 * timer. setRunning stops any earlier sender and timer before starting new ones.
 */
package cz.renvilin.rychlost.fragments;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cz.renvilin.rychlost.R;
import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.view.WifiSpeedTestView;

import app.speedtest.UdpSender;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSpeedTestFragment extends MyFragment {

    private SwitchCompat mySwitch;

    Handler handler = new Handler();

    private int tick = 0;
    private int tickIdle = 0;

    /**
     * Period in milliseconds shared by the test timer and the handler loop.
     */
    private final int RUN_DELAY = 500;

    private WifiSpeedTestView wifiSpeedTestView;
    private LinearLayout wifiSpeedTestNote;
    private LinearLayout wstNoWifi;
    private RelativeLayout rlApp;
    private Timer timer = new Timer();
    private UdpSender udpSender;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;
    private TextView wstNoteOverSpeed;

    private int idleCount = 0;
    /**
     * Example: 500 / 50 = 10. The stop fires on the 11th consecutive update without a running
     * sender, about 5.5 s at 500 ms per update.
     */
    private final int idleLimit = RUN_DELAY / 50;

    private int measurePos = 0;

    private boolean appRunning = false;
    private String gateway = "";

    // UI
    private long speedMezera = -1;

    /**
     * Each interval
     */
    private void updateSpeed() {
        // Drops timer posts that are already queued on the main thread after the test was switched
        // off.
        if (!appRunning) return;

        // Any update that finds a running sender resets the idle count, so only consecutive idle
        // updates count toward the limit.
        if (udpSender != null && udpSender.isRunning()) {
            idleCount = 0;
        } else {
            idleCount++;

            if (idleCount > idleLimit) {
                // Reset before restarting, so the rebuilt test gets a full grace period before it
                // can be stopped again.
                idleCount = 0;
                stopTest();
                setRunning(appRunning);
                return;
            }
        }


        try {
            // RSSI is re-read on every update, apart from refreshWifi, so each sample carries the
            // current signal. On failure the previous RSSI is kept.
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            RSSI = wifiInfo.getRssi();
        } catch (Exception e) {
        }

        long rate = -1;
        try {
            // -1 when there is no sender or takeRate throws; no sample is added in that case.
            rate = (udpSender != null) ? udpSender.takeRate() : -1;
        } catch (Exception e) {
        }

        // Limit the graph and the sender to the link speed (Mbit/s -> kB/s)
        if (maxLinkSpeed > 0) {
            // Example: a 300 Mbit/s link gives 300 × 1000 / 8 = 37500 as the cap for both the
            // graph and the sender.
            wifiSpeedTestView.setSpeedMaxForced(maxLinkSpeed * 1000 / 8);

            try {
                // Kept in its own try block so that a missing sender does not skip adding the
                // sample below.
                udpSender.setSpeedLimit(maxLinkSpeed * 1000 / 8);
            } catch (Exception e) {
            }
        }

        // Only non-negative rates are plotted; the last one is also kept in speedMezera for the
        // over-speed note in updateUi.
        if (rate >= 0) {
            speedMezera = rate;

            wifiSpeedTestView.addSample(rate, RSSI);
        }
    }

    /**
     * - called from the timer thread
     * - calls updateSpeed() on the main thread
     */
    private void postUpdate() {

        // Timer threads must not touch views, so each tick posts to a Handler bound to the main
        // looper.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeed();
                    }
                });
    }


    /**
     * helper method to convert int to IP
     */
    public static String formatIp(long ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 0xFF).append(".");
        sb.append((ip >> 8) & 0xFF).append(".");
        sb.append((ip >> 16) & 0xFF).append(".");
        sb.append((ip >> 24) & 0xFF);
        return sb.toString();

    }

    // Wifi
    private int maxLinkSpeed = -1;
    private int kHz = -1;
    private int channel = -1;
    private int frequency = -1;
    private String myIpAddress = "";
    private int RSSI = -1;

    private boolean netAvailable = false;

    private void runPeriodic() {

        // Counts handler loop runs; only its remainder modulo 10 is used.
        tick++;

        DebugLog.log("runPeriodic --");
        
        // && binds tighter than ||. A refresh happens when the fragment is resumed and a server
        // change is pending, or on every tenth tick (every 5 s at 500 ms) regardless of resumed.
        // consumeServerChange is only called while resumed.
        if (resumed && settings.consumeServerChange() || tick % 10 == 0) {
            try {
                // Once the fragment is detached, getActivity() returns null; the exception is
                // swallowed and the refresh skipped.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshWifi();
                    }
                });
            } catch (Exception e) {
            }
        }
    }


    public void updateUi() {

        // Is there wifi available?
        if (gateway.equals("")) {

            netAvailable = false;
        } else {

            netAvailable = true;
        }

        if (netAvailable) {

            wstNoWifi.setVisibility(View.GONE);
            rlApp.setVisibility(View.VISIBLE);


            // Over 20% speed
            if (appRunning) {

                // Shows the note when the last rate is more than 20% above the link speed.
                // Example: for 100 Mbit/s the threshold is 1.2 × 100 × 1000 / 8 = 15000.
                if (maxLinkSpeed > 0 && speedMezera > 1.2f * maxLinkSpeed * 1000 / 8) {
                    wstNoteOverSpeed.setVisibility(View.VISIBLE);
                } else {
                    wstNoteOverSpeed.setVisibility(View.GONE);
                }
            } else {
                // nothing on!
                wstNoteOverSpeed.setVisibility(View.GONE);
            }

        } else {

            rlApp.setVisibility(View.GONE);
            wstNoWifi.setVisibility(View.VISIBLE);

            // Forces the stopped state before the switch is unchecked. If the switch was on, its
            // listener calls setRunning(false). That call's own refreshWifi and updateUi find the
            // switch already off, so the nesting stops there.
            appRunning = false;
            wifiSpeedTestNote.setVisibility(View.VISIBLE);

            wstNoteOverSpeed.setVisibility(View.GONE);

            try {
                mySwitch.setChecked(false);
            } catch (Exception ex) {
            }

            try {
                udpSender.requestStop();
            } catch (Exception ex) {
            }

            try {
                timer.cancel();
            } catch (Exception ex) {
            }

        }
    }

    // Threads
    /**
     * Stop all threads
     */
    public void stopTest() {

        // Each step is guarded on its own, so a null sender does not prevent cancelling the timer.
        // A cancelled Timer cannot be scheduled again, which is why setRunning creates a new one.
        try {
            udpSender.requestStop();
        } catch (Exception ex) {
        }

        try {
            timer.cancel();
        } catch (Exception ex) {
        }
    }

    public boolean isPrivateAddress(String ip) {
        if (ip.matches("^(192\\.168)\\.(.*?)$")) return true;
        if (ip.matches("^(10)\\.(.*?)$")) return true;

        for (int i = 16; i <= 31; i++) {
            if (ip.matches("^(172\\." + i + ")\\.(.*?)$"))
                return true;
        }

        return false;
    }

    /**
     * Set app to be Running / Stopped
     */
    public void setRunning(boolean appStarted) {
        Log.d("mojx", "setAppRunning: " + appStarted);

        // Runs first because the start decision below reads gateway and netAvailable, which this
        // call sets.
        refreshWifi();


        // Without a gateway refreshWifi's updateUi has forced the stopped state, which stays.
        appRunning = appStarted && netAvailable;

        // Kill all!
        stopTest();

        if (appRunning) {
            wifiSpeedTestNote.setVisibility(View.GONE);

            // If no sender can be created, the timer still runs, and updateSpeed restarts the
            // test after the idle limit.
            if (gateway.length() > 0) {
                try {
                    // getByName on a dotted address only parses it, with no name lookup. Any
                    // exception leaves udpSender unchanged.
                    InetAddress IPAddress = InetAddress.getByName(gateway);

                    Log.d("mojx", "start: " + gateway);

                    int port = 80;
                    int bufferSize = 8192;
                    udpSender = new UdpSender(IPAddress, port, bufferSize);
                    udpSender.start();
                } catch (Exception ex) {
                }
            }

            // A new Timer is needed because stopTest cancelled the old one. With a delay of 0, the
            // first update is posted at once.
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    postUpdate();
                }
            }, 0, RUN_DELAY);

        } else {
            wstNoteOverSpeed.setVisibility(View.GONE);

            wifiSpeedTestNote.setVisibility(View.VISIBLE);

            try {
                udpSender.requestStop();
            } catch (Exception ex) {
            }

            try {
                timer.cancel();
            } catch (Exception ex) {
            }
        }

        wifiSpeedTestView.setAppRunning(appRunning);
        wifiSpeedTestView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Relies on onCreate having already set settings; onCreate runs before onCreateView.
        setFragmentType("WifiSpeedTestFragment");

        rootView = inflater.inflate(R.layout.fragment_wifispeedtest, container, false);

        wifiSpeedTestView = rootView.findViewById(R.id.myProgressView);

        // Apps notes
        wifiSpeedTestNote = rootView.findViewById(R.id.wstNote);

        wstNoWifi = rootView.findViewById(R.id.wstNoWifi);

        rlApp = rootView.findViewById(R.id.rlApp);

        wstNoteOverSpeed = rootView.findViewById(R.id.wstNoteOverSpeed);

        // Turn app ON/Off
        mySwitch = rootView.findViewById(R.id.mySwitch);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Every switch toggle, including setChecked(false) from updateUi, goes through
                // setRunning.
                setRunning(isChecked);
            }
        });

        // Starts the handler loop, which reposts itself every RUN_DELAY ms independently of the
        // test timer, until the view is destroyed.
        handler.post(runnable);

        refreshWifi();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the handler loop; the sender and timer are stopped separately in onPause.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the sender and timer but keeps appRunning, so onResume restarts the test when the
        // switch was on.
        stopTest();
    }

    @Override
    public void onResume() {
        super.onResume();

        setRunning(appRunning);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runPeriodic();

            // Reposting from inside run keeps the loop going until onDestroyView removes this
            // runnable.
            handler.postDelayed(this, RUN_DELAY);
        }
    };

    /**
     * Call when loading this App, every 10 ticks
     */
    public void refreshWifi() {

        // Get fresh info
        try {
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();

            dhcpInfo = wifiManager.getDhcpInfo();

            // Get gateway (little-endian, the last octet may set the sign bit)
            int gatewayInt = dhcpInfo.gateway;
            // A zero gateway value is treated as no gateway.
            if (gatewayInt != 0) {
                this.gateway = formatIp(gatewayInt);

                // Not private network
                if (!isPrivateAddress(this.gateway)) {
                    // A non-private gateway counts as no network, so setRunning never starts a
                    // sender toward it.
                    this.gateway = "";
                } else {

                    // Refresh wifi data
                    maxLinkSpeed = wifiInfo.getLinkSpeed();
                    // Link data is refreshed only for a private gateway; otherwise the previous
                    // values remain.
                    frequency = wifiInfo.getFrequency();
                    myIpAddress = formatIp(wifiInfo.getIpAddress());
                    RSSI = wifiInfo.getRssi();
                }
            } else {
                this.gateway = "";
            }
        } catch (Exception ex) {
            // Any failure, such as requireActivity throwing while detached, also counts as no
            // network.
            this.gateway = "";
        }

        // Update UI
        updateUi();
    }
}
