/*
 * Exposes whether a proxy server handles SSL and which location patterns that SSL handling covers.
 */
package com.xk72.proxy.ssl;

import com.xk72.net.LocationPattern;

import java.util.Collection;

public interface ProxyServerSettings {
    boolean isSslEnabled();

    Collection<? extends LocationPattern> getSslLocations();
}
