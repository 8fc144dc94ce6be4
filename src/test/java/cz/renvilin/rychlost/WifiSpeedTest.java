package cz.renvilin.rychlost;

import static cz.renvilin.rychlost.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CompoundButton;

import app.speedtest.UdpSender;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi speed screen. Nothing here switches the test on with a private gateway: the fragment
 * would send to it. The sender itself is tested on loopback only.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSpeedTest {

    /** Gateway a.b.c.d the way DhcpInfo holds it (little-endian). */
    private static void gateway(WifiManager wm, int a, int b, int c, int d) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = a | b << 8 | c << 16 | d << 24;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    @Test
    public void screenShowsTheTestOnlyWithAPrivateGateway() {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(144);
        shadowOf(info).setRssi(-55);
        shadowOf(wm).setConnectionInfo(info);
        gateway(wm, 192, 168, 77, 1);

        // setup() takes the activity through create, start, resume and visible. The idle then runs
        // what those posted, before the menu click opens the Wi-Fi speed screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.nav_wifispeedtest);
        shadowOf(Looper.getMainLooper()).idle();

        CompoundButton sw = activity.findViewById(R.id.mySwitch);
        assertTrue(sw.isShown());
        assertFalse(sw.isChecked());
        assertTrue(activity.findViewById(R.id.wstNote).isShown());
        assertFalse(activity.findViewById(R.id.wstNoWifi).isShown());

        // The screen re-reads Wi-Fi every 5 s: a public gateway, then none, count as no Wi-Fi.
        gateway(wm, 203, 0, 113, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.findViewById(R.id.wstNoWifi).isShown());
        assertFalse(sw.isShown());

        gateway(wm, 192, 168, 77, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(sw.isShown());

        gateway(wm, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.findViewById(R.id.wstNoWifi).isShown());
        assertFalse(sw.isShown());
    }

    /** Bytes a local socket receives from a UdpSender (8 KB packets, as the screen sends) in 1 s. */
    private static long receivedInOneSecond(int speedLimit) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port on 127.0.0.1. The 50 ms timeout lets the loop
        // notice the 1 s deadline even while nothing arrives.
        try (DatagramSocket receiver = new DatagramSocket(0, lo)) {
            receiver.setSoTimeout(50);
            UdpSender sender = new UdpSender(lo, receiver.getLocalPort(), 8192);
            // The limit is in bytes per millisecond. 0 is used for no limit, which is what the
            // unlimited case below relies on.
            sender.setSpeedLimit(speedLimit);
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            long received = 0;
            long end = System.currentTimeMillis() + 1000;
            sender.start();
            while (System.currentTimeMillis() < end) {
                try {
                    receiver.receive(p);
                    received += p.getLength();
                } catch (SocketTimeoutException e) {
                }
            }
            // join gives up after 2 s even if the thread is still running; the receiver closes
            // only after it, when the try block ends.
            sender.requestStop();
            sender.join(2000);
            return received;
        }
    }

    @Test
    public void speedLimitHoldsTheRateDown() throws Exception {
        // 100 bytes/ms: about 100 KB in a second.
        long limited = receivedInOneSecond(100);
        // The 40 000 to 150 000 window loosely brackets the nominal 100 000, allowing for timer
        // slack, thread start-up and the 8192-byte grain (about 12 packets per 100 KB).
        assertTrue("limited: " + limited, limited >= 40_000 && limited <= 150_000);
        long unlimited = receivedInOneSecond(0);
        // Over 1 MB with no limit shows that loopback itself did not hold the limited run down.
        assertTrue("unlimited: " + unlimited, unlimited > 1_000_000);
    }

    @Test
    public void senderKeepsSendingWhenTheLinkSlowsDown() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket receiver = new DatagramSocket(0, lo)) {
            UdpSender sender = new UdpSender(lo, receiver.getLocalPort(), 1000);
            int limit = 340; // bytes/ms: the first sample, 100 packets, takes about 300 ms
            sender.setSpeedLimit(limit);
            sender.start();
            // The link slows down as the sender takes fewer packets per sample: each sample
            // still takes over the 120 ms past which the sender shrinks it.
            for (int i = 0; i < 16; i++) {
                // Each round waits for a finished sample (a positive rate) or an error before it
                // cuts the limit.
                waitFor(() -> sender.takeRate() > 0 || sender.error != null);
                // Integer steps from 340 run 242, 172, 122, 87, 62, 44, 31, 22, 15, 10, 7, 5, then
                // stay at 5 for the last rounds. The floor keeps the limit from reaching 0, which
                // would mean no limit.
                sender.setSpeedLimit(limit = Math.max(5, limit * 5 / 7));
            }
            sender.requestStop();
            sender.join(2000);
            // The error field is read from the test thread after join, once the sender has
            // finished.
            assertNull(sender.error);
        }
    }
}
