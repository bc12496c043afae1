package org.a.a.a;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the outside host-name resolver that ReverseProxyHandler calls: resolves a host name
 * with the JDK's resolver.
 */
public final class a {

    private a() {
    }

    public static InetAddress a(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
