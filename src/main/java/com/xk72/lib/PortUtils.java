package com.xk72.lib;

public final class PortUtils {

    private PortUtils() {
    }

    /**
     * True when the port is the protocol's default: 80 for http, 443 for https.
     */
    public static boolean isDefaultPort(int port, String protocol) {
        // The protocol must be lowercase to match. For example, ("HTTP", 80) and a null protocol
        // both give false.
        return ("http".equals(protocol) && port == 80) || ("https".equals(protocol) && port == 443);
    }
}
