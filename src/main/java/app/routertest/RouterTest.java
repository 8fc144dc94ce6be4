/*
 * Measures throughput to the Wi-Fi gateway by sending UDP at it and averaging the rate samples a
 * background thread collects. start reads the gateway and link speed from WifiManager, builds the
 * dotted address, then starts a UdpSender and a sampling thread. finishTest is the one exit that
 * reports, and the finished flag, guarded by the object's lock, is shared by the sampler, outside
 * callers and forceStop. A handler set after the test has ended never hears of it.
 */
package app.routertest;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cz.renvilin.rychlost.DebugLog;

import java.net.InetAddress;

import app.speedtest.NetworkState;
import app.speedtest.UdpSender;

/**
 * Measures the speed to the router (the Wi-Fi gateway), reported as "router" messages. UDP goes
 * to the gateway from Android's DHCP info, the way the Wi-Fi speed screen sends it, for up to
 * DURATION_MS or until finishTest(); then "router"/"finished" is sent once. Speeds are kbit/s, as
 * the internet test's: the net speed is the mean UDP send rate (UdpSender's bytes per ms times 8),
 * the speed that rate held to the Wi-Fi link speed when it is known. Nothing here measures TCP, so
 * the TCP speed stays 0. Without a gateway nothing is sent and the test finishes at once with
 * speed 0.
 */
public class RouterTest {
    /**
     * Upper bound of the sampling loop; finishTest or forceStop can end it sooner.
     */
    private static final int DURATION_MS = 8000;
    /**
     * Each sample is one takeRate call after this sleep, so a full run takes at most about 80
     * samples.
     */
    private static final int SAMPLE_MS = 100;
    private static final int PORT = 80;
    private static final int PACKET_SIZE = 8192;

    private final NetworkState state;
    private final Context context;
    private Handler handler;
    private UdpSender sender;
    private String ip = "";
    /**
     * Stays -1 when the Wi-Fi lookup throws, and getSpeed then applies no cap.
     */
    private int linkSpeed = -1; // Mbit/s
    /**
     * rateSum and rateCount are changed and read only under this object's lock, because the
     * sampler writes them while other threads read them.
     */
    private long rateSum = 0;
    private int rateCount = 0;
    /**
     * Once true it stays true; the sampler polls it through isFinished.
     */
    private boolean finished = false;

    public RouterTest(NetworkState state, Context context) {
        this.state = state;
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        int gateway = 0;
        try {
            // Any exception here, such as a missing service or a null DhcpInfo, leaves gateway at
            // 0 and is handled below as "no gateway".
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            state.dhcpInfo = dhcpInfo;
            gateway = dhcpInfo.gateway;
            // If only this call fails, gateway and state.dhcpInfo are already set, so the test
            // still runs, uncapped.
            linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
        } catch (Exception e) {
            // no Wi-Fi: no gateway
        }
        // Finishing at once sends the single "finished" message, and getNetSpeed reports 0 because
        // no sample was taken.
        if (gateway == 0) {
            DebugLog.log("RouterTest: no gateway");
            finishTest();
            return;
        }
        // DhcpInfo holds the address little-endian.
        ip = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
        try {
            // Failing to build the sender ends the test with speed 0, the same way as having no
            // gateway.
            sender = new UdpSender(InetAddress.getByName(ip), PORT, PACKET_SIZE);
        } catch (Exception e) {
            finishTest();
            return;
        }
        DebugLog.log("RouterTest: " + ip);
        sender.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The deadline uses wall-clock time, fixed once when the thread starts.
                long end = System.currentTimeMillis() + DURATION_MS;
                while (!isFinished() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(SAMPLE_MS);
                    } catch (InterruptedException e) {
                        // An interrupt stops sampling early, but the test is still finished and
                        // reported below.
                        break;
                    }
                    long rate = sender.takeRate();
                    // Samples of zero are skipped, so idle intervals do not pull the mean down.
                    if (rate > 0) {
                        synchronized (RouterTest.this) {
                            rateSum += rate;
                            rateCount++;
                        }
                    }
                }
                // Does nothing if a caller has already finished or force-stopped the test.
                finishTest();
            }
        }).start();
    }

    /** Ends the test and sends "finished"; later calls do nothing. */
    public void finishTest() {
        // The check and the set happen together under the lock, so only one of two racing callers,
        // such as the sampler and the UI, goes on to report.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        stopSender();
        DebugLog.log("RouterTest finished: " + getNetSpeed() + " kbit/s to " + ip);
        if (handler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("type", "router");
            bundle.putString("value", "finished");
            message.setData(bundle);
            // handleMessage is called directly rather than posted, so it runs on whichever thread
            // finished the test, which may be the sampling thread.
            handler.handleMessage(message);
        }
    }

    /** Stops without a message. */
    public void forceStop() {
        synchronized (this) {
            // Because finished is now true, a later finishTest returns at once, so no "finished"
            // message ever follows a forced stop.
            finished = true;
        }
        stopSender();
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    private void stopSender() {
        if (sender != null) {
            sender.requestStop();
        }
    }

    /** The UDP rate held to the link speed (Mbit/s) when Android reports one. */
    public long getSpeed() {
        long speed = getNetSpeed();
        // Example: link speed 72 Mbit/s gives a cap of 72000 kbit/s, so a net speed of 90000 is
        // reported as 72000. The long multiply keeps the product out of int range issues.
        if (linkSpeed > 0 && speed > linkSpeed * 1000L) {
            speed = linkSpeed * 1000L;
        }
        return speed;
    }

    public synchronized long getNetSpeed() {
        // Example: samples of 1000 and 1500 bytes/ms give (2500 × 8) / 2 = 10000 kbit/s. The
        // integer division truncates.
        return rateCount == 0 ? 0 : rateSum * 8 / rateCount;
    }

    public long getTcpSpeed() {
        return 0;
    }

    public String getIp() {
        return ip;
    }
}
