/*
 * Reads ports and options from the Configuration and starts one server per configured entry,
 * keeping those that started so setThrottling can reach them. The HTTP proxy always starts, on
 * port 8888 unless proxy.port says otherwise; reverse proxies follow in numbered order, then the
 * transparent and SOCKS proxies, each only when its port key is set. Every server goes through the
 * private start, which applies externalProxy and reports a failure through CharlesContext without
 * stopping the others. Configuration returns null for blank values, so a blank port counts as
 * missing.
 */
package com.xk72.charles;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.reverse.ReverseProxyServer;
import com.xk72.proxy.server.ProxyServerBase;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.ssl.handler.SslConnectionSettings;
import com.xk72.proxy.transparent.TransparentProxyServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the proxy servers the configuration names and applies settings to all of them.
 */
public class ProxyManager {

    private final Configuration configuration;
    /**
     * Only servers whose start succeeded are added.
     */
    private final List<ProxyServerBase> servers = new ArrayList<ProxyServerBase>();
    private SslConnectionSettings httpProxy;

    ProxyManager(Configuration configuration) {
        this.configuration = configuration;
    }

    /** Starts the main HTTP proxy, then each reverse proxy, the transparent proxy and the SOCKS proxy. */
    void start() {
        // A missing key yields null, which parseBoolean reads as false.
        boolean sslEnabled = Boolean.parseBoolean(configuration.getProperty("ssl.enabled"));
        List<LocationPattern> sslLocations = new ArrayList<LocationPattern>();
        // "a.test, ,b.test:443" gives two patterns; the default "" splits into one blank piece,
        // which is skipped, leaving the list empty.
        String[] patterns = configuration.getProperty("ssl.locations", "").split(",");
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].trim().length() > 0) {
                sslLocations.add(new LocationPattern(patterns[i].trim()));
            }
        }
        httpProxy = new SslConnectionSettings();
        httpProxy.setSslEnabled(sslEnabled);
        httpProxy.setSslLocations(sslLocations);
        start(httpProxy, configuration.getProperty("proxy.port", "8888"), "HTTP proxy", "");

        // Numbering must be contiguous: with reverse.1 and reverse.3 set, only reverse.1 starts.
        for (int n = 1; configuration.getProperty("reverse." + n + ".port") != null; n++) {
            String remote = configuration.getProperty("reverse." + n + ".remote", "");
            // lastIndexOf splits "backend.test:8080" into host "backend.test" and port 8080; with
            // no colon the whole value is the host and -1 is passed as the port.
            int colon = remote.lastIndexOf(':');
            try {
                start(new ReverseProxyServer(colon < 0 ? remote : remote.substring(0, colon),
                        colon < 0 ? -1 : Integer.parseInt(remote.substring(colon + 1)),
                        Boolean.parseBoolean(configuration.getProperty("reverse." + n + ".preserveHost"))),
                        configuration.getProperty("reverse." + n + ".port"), "Reverse proxy", " for " + remote);
            } catch (NumberFormatException e) {
                // A remote like "host:abc" fails before the server is made, so this reverse proxy
                // is skipped and the loop moves on.
                CharlesContext.getInstance().error("Invalid reverse." + n + ".remote: " + remote);
            }
        }

        String port = configuration.getProperty("transparent.port");
        if (port != null) {
            start(new TransparentProxyServer(), port, "Transparent proxy", "");
        }
        port = configuration.getProperty("socks.port");
        if (port != null) {
            SOCKSProxyServer socks = new SOCKSProxyServer();
            // The SOCKS proxy shares the HTTP proxy's SSL switch and the same pattern list.
            socks.setSslEnabled(sslEnabled);
            socks.setSslLocations(sslLocations);
            start(socks, port, "SOCKS proxy", "");
        }
    }

    /** Applies the external proxy (host:port), starts the server on the port and prints where it listens. */
    private void start(ProxyServerBase server, String port, String name, String detail) {
        String externalProxy = configuration.getProperty("externalProxy");
        try {
            if (externalProxy != null) {
                // "proxy.test:3128" gives host "proxy.test" and port 3128; a value without a colon
                // makes substring throw, and the server is reported as not started.
                int colon = externalProxy.indexOf(':');
                server.setExternalProxy(externalProxy.substring(0, colon), Integer.parseInt(externalProxy.substring(colon + 1)));
            }
            // The port is parsed inside the try, so a non-numeric port is reported the same way as
            // a failure to listen.
            server.start(Integer.parseInt(port));
            servers.add(server);
            // Prints the port the server reports after starting.
            System.out.println(name + " listening on port " + server.getPort() + detail);
        } catch (Exception e) {
            CharlesContext.getInstance().error(name + " not started on port " + port + ": " + e);
        }
    }

    /** Turns throttling on or off for every started server. */
    public void setThrottling(boolean throttling) {
        for (int i = 0; i < servers.size(); i++) {
            servers.get(i).setThrottling(throttling);
        }
    }

    /** Returns the main HTTP proxy, or null before start. */
    public SslConnectionSettings getHttpProxy() {
        // The settings object is created at the start of start, so it exists even if the HTTP
        // proxy failed to listen.
        return httpProxy;
    }
}
