package app.speedtest;

import cz.renvilin.rychlost.DebugLog;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

public class SubnetUtils
{
    String cidr;
    String baseIp;
    int bitMask;
    long addressCount = 0;

    public static int bytesToInt(byte[] bytes)
    {
        // Reads four bytes big-endian; masking with 0xFF stops sign extension, e.g. {192,168,1,1}
        // gives 0xC0A80101.
        return bytes[3] & 0xFF |
                (bytes[2] & 0xFF) << 8 |
                (bytes[1] & 0xFF) << 16 |
                (bytes[0] & 0xFF) << 24;
    }

    public static int reverseIntBytes(int n)
    {
        byte[] bts = BigInteger.valueOf(n).toByteArray();
        // toByteArray yields exactly four bytes only for n of at least 0x800000 or below
        // -0x800000. In that case 0x01020304 becomes 0x04030201; otherwise 0 is returned.
        if (bts.length == 4) {
            byte[] rev = new byte[]{bts[3], bts[2], bts[1], bts[0]};

            return bytesToInt(rev);
        } else {
            return 0;
        }
    }


    public static String intToHostAddress(int n)
    {
        String result = "";

        // getByAddress accepts only 4 or 16 bytes, so any other length from toByteArray ends in
        // the exception path and returns "". For example, 0xC0A80101 yields 192.168.1.1.
        byte[] bts = BigInteger.valueOf(n).toByteArray();
        try {
            InetAddress inetAddress = InetAddress.getByAddress(bts);
            result = inetAddress.getHostAddress();
        } catch (UnknownHostException exc) {
            return result;
        }
        return result;
    }

    public static long ipToLong(String addr)
    {
        String[] segs = addr.split("\\.");
        if (segs.length == 4) {
            return Long.parseLong(segs[3]) +
                    256 * Long.parseLong(segs[2]) +
                    65536 * Long.parseLong(segs[1]) +
                    16777216 * Long.parseLong(segs[0]);
        } else {
            return 0;
        }
    }

    public static String longToDottedIp(long ip)
    {
        return (ip >> 24 & 0xFF) + "." +
                (ip >> 16 & 0xFF) + "." +
                (ip >> 8 & 0xFF) + "." +
                (ip & 0xFF);
    }

    public static String longToDottedIpAlt(long ip)
    {
        return (ip >> 24 & 0xFF) + "." +
                (ip >> 16 & 0xFF) + "." +
                (ip >> 8 & 0xFF) + "." +
                (ip & 0xFF);
    }

    public static String longToReversedIp(long ip)
    {
        // Same octets as longToDottedIp in reverse order, so 167772161 prints as 1.0.0.10.
        return (ip & 0xFF) + "." +
                (ip >> 8 & 0xFF) + "." +
                (ip >> 16 & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    public static String longToFormattedIp(long ip)
    {
        return String.format("%d.%d.%d.%d",
                (ip >> 24 & 0xFF),
                (ip >> 16 & 0xFF),
                (ip >> 8 & 0xFF),
                (ip & 0xFF));
    }

    public static String getWlanMacAddress()
    {
        String result = "";
        try {
            ArrayList<NetworkInterface> all;
            all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is used. If it is absent,
                // has no hardware address, or listing fails, the result is "".
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    // Drops the trailing colon left by the loop, so bytes 0x00 and 0x1A give
                    // 00:1A.
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }

        } catch (Exception e) {
            return result;
        }
        return result;
    }

    private void calculateBaseIp()
    {
        if (cidr.length() <= 0) {
            return;
        }

        String[] segments = cidr.split("/");
        if (segments.length != 2) {
            return;
        }

        baseIp = segments[0];
        // A non-numeric prefix throws NumberFormatException out of the constructor or setCidr.
        bitMask = Integer.parseInt(segments[1]);

        DebugLog.log("baseip is " + baseIp);

        int hostBits = 32 - bitMask;
        // A prefix above 32 stops here, keeping the previous addressCount and the unrounded
        // baseIp.
        if (hostBits < 0)
            return;
        double dAddressCount = Math.pow(2.0, hostBits);
        addressCount = (long) dAddressCount;
        // round the address down to the start of its subnet
        double subnetIndex = ipToLong(baseIp) / addressCount;
        double subnetStart = Math.floor(subnetIndex) * addressCount;
        baseIp = longToDottedIp((long) subnetStart);

        DebugLog.log("baseip set " + baseIp);
    }

    public long getAddressCount()
    {
        return addressCount;
    }

    public SubnetUtils(String cidr)
    {
        setCidr(cidr);
        calculateBaseIp();
    }

    public String getBaseIp()
    {
        return baseIp;
    }

    public void setCidr(String cidr)
    {
        this.cidr = cidr;
        calculateBaseIp();
    }

    @Override
    public String toString()
    {
        return "MySubnetUtils{" +
                "vstup='" + cidr + '\'' +
                ", baseIP='" + baseIp + '\'' +
                ", bitMask=" + bitMask +
                ", addressCount=" + addressCount +
                '}';
    }
}
