package com.sahipro.audit.client;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Auditer {

    /**
     * The hardware address of this machine's first network interface that has one, as
     * "AA-BB-CC-DD-EE-FF"; "" when there is none.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (nif.isLoopback() || mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (SocketException e) {
            // No interfaces to read.
        }
        return "";
    }
}
