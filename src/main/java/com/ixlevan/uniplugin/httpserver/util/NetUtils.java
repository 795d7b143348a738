/*
 * Walks the network interfaces and their addresses in the order the system lists them, skipping
 * IPv6 and loopback addresses.
 */
package com.ixlevan.uniplugin.httpserver.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetUtils {

    /**
     * 本机第一个非回环的 IPv4 地址, 没有时为 null
     */
    public static InetAddress getLocalIPAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // The SocketException is only printed, and the method then gives null as if no address
            // had been found.
            e.printStackTrace();
        }
        return null;
    }
}
