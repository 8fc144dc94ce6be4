/*
 * Finds the network prefix length of the first interface address that has a broadcast address, so
 * the result can serve as the local subnet size.
 */
package app.speedtest;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public abstract class NetworkUtils
{
    public static int getLocalPrefixLength()
    {
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();

                        List<InterfaceAddress> lstInterfaceAddress = networkInterface.getInterfaceAddresses();

                        for (InterfaceAddress ifAddress : lstInterfaceAddress) {

                            // Addresses without a broadcast, such as IPv6 ones, are skipped. The
                            // first match wins whichever interface it is on, e.g. 24 for a /24
                            // LAN.
                            if (ifAddress.getBroadcast() == null)
                                continue;

                            return ifAddress.getNetworkPrefixLength();
                        }
                    }
                } catch (SocketException ex) {
                }

        // Reached when no address qualifies or the interfaces cannot be listed, so 0 means
        // unknown.
        return 0;
    }
}
