/*
 * Builds a plain-text report of every network interface the JVM can see. describeNetworkInterfaces
 * gets the interface list and calls appendInterfaceDetails for each interface, writing into one
 * shared StringBuilder. Any SocketException becomes a "failure:" line plus its stack trace in the
 * report instead of being thrown.
 */
package com.evvera.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Network diagnostics utilities.
 */
public class NetworkDiagnostics {

    public static String describeNetworkInterfaces() {
        final StringBuilder buf = new StringBuilder();

        Enumeration<NetworkInterface> nets;
        // If listing fails, the report holds only the error and its stack trace.
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            buf.append(String.format("failure: %s\n\n", e));
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            buf.append(sw.toString());
            return buf.toString();
        }

        // NetworkInterface.getNetworkInterfaces can return null when no interfaces are found, so
        // this case gets its own message.
        if (nets == null) {
            buf.append("NetworkInterface.getNetworkInterfaces() returned no interfaces (null)");
            return buf.toString();
        }

        // A failure on one interface is recorded and the loop goes on with the next one. Text
        // already appended for that interface stays in front of the failure line.
        for (NetworkInterface netIf : Collections.list(nets)) {
            try {
                appendInterfaceDetails(buf, netIf);
            } catch (SocketException e) {
                buf.append(String.format("failure: %s\n\n", e));
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                buf.append(sw.toString());
            }
            // Adds a blank line after every interface block, the last one included.
            buf.append("\n\n");
        }

        return buf.toString();
    }

    /**
     * Appends name, parent, addresses, sub-interfaces and flags for one interface. Any of these
     * queries may throw SocketException, which is left for the caller to record.
     */
    protected static void appendInterfaceDetails(StringBuilder buf, NetworkInterface netIf) throws SocketException {
        buf.append(String.format("Name: %s\n", netIf.getName()));

        final NetworkInterface parent = netIf.getParent();
        if (parent != null) {
            buf.append(String.format("Parent Info:%s\n", parent));
        }

        // Collections.list copies the address enumeration into a list before iterating.
        final List<InetAddress> inetAddressList = Collections.list(netIf.getInetAddresses());
        for (final InetAddress inetAddress : inetAddressList) {
            if (inetAddress == null) {
                buf.append("skipping null InetAddress\n");
                continue;
            }
            buf.append(String.format("InetAddress: %s\n", inetAddress));
            buf.append(String.format("  type: %s\n", inetAddress.getClass().getName()));
            buf.append(String.format("  loopback? %s\n", inetAddress.isLoopbackAddress()));
            buf.append(String.format("  link-local? %s\n", inetAddress.isLinkLocalAddress()));
        }

        final List<InterfaceAddress> interfaceAddressList = netIf.getInterfaceAddresses();
        for (final InterfaceAddress interfaceAddress : interfaceAddressList) {
            if (interfaceAddress == null) {
                buf.append("skipping null InterfaceAddress\n");
                continue;
            }
            buf.append(" Interface Address\n");
            buf.append(String.format("  Address: %s\n", interfaceAddress.getAddress()));
            buf.append(String.format("  Broadcast: %s\n", interfaceAddress.getBroadcast()));
        }

        final List<NetworkInterface> subInterfaceList = Collections.list(netIf.getSubInterfaces());
        for (final NetworkInterface subInterface : subInterfaceList) {
            if (subInterface == null) {
                buf.append("skipping null NetworkInterface sub-interface\n");
                continue;
            }
            buf.append(String.format("\tSub Interface Display name: %s\n", subInterface.getDisplayName()));
            buf.append(String.format("\tSub Interface Name: %s\n", subInterface.getName()));
        }

        buf.append(String.format("Up? %s\n", netIf.isUp()));
        buf.append(String.format("Supports multicast? %s\n", netIf.supportsMulticast()));
        buf.append(String.format("Virtual? %s\n", netIf.isVirtual()));
        buf.append(String.format("Loopback? %s\n", netIf.isLoopback()));
        buf.append(String.format("PointToPoint? %s\n", netIf.isPointToPoint()));
        // Arrays.toString prints "null" when the interface has no hardware address or it cannot be
        // read.
        buf.append(String.format("Hardware address: %s\n", Arrays.toString(netIf.getHardwareAddress())));
        buf.append(String.format("MTU: %s\n", netIf.getMTU()));
    }
}
