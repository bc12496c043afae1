package com.xk72.proxy.server;

/**
 * What events and upstream connections ask of the server they belong to.
 */
public interface ProxyServer {

    /**
     * True when connections for this host and protocol go through the external proxy.
     */
    boolean usesExternalProxy(String host, String protocol);

    /**
     * Used only when usesExternalProxy is true; otherwise it may be null.
     */
    String getExternalProxyHost();

    int getExternalProxyPort();
}
