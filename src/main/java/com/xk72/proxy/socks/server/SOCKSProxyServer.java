/*
 * Holds the configuration of a SOCKS proxy server and starts it. Each handler it creates receives
 * this object both as the server and as the ProxyServerSettings that supply SSL interception
 * options. The class keeps package-visible version, address-type and command codes, plus flags for
 * authentication, IPv6 and allowed ports. The main method listens on port 1080, or on the port
 * given as the first argument.
 */
package com.xk72.proxy.socks.server;

import com.xk72.net.LocationPattern;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.server.ProxyServerBase;
import com.xk72.proxy.ssl.ProxyServerSettings;

import java.io.IOException;
import java.util.Collection;

public class SOCKSProxyServer extends ProxyServerBase implements ProxyServerSettings {
  static int socks5Version = 5;

  static int socks4Version = 4;

  static int ipv4AddressType = 1;

  static int connectCommand = 1;

  static int domainAddressType = 3;

  static int ipv6AddressType = 4;

  boolean requireAuth;

  boolean allowIpv6;

  int[] allowedPorts;

  private boolean sslEnabled;

  private Collection<? extends LocationPattern> sslLocations;

  public SOCKSProxyServer() {
    // Logging to file is switched on for every instance at construction.
    setLogToFile(true);
  }

  @Override
  protected final ProxyHandler createHandler() {
    // This server is passed twice: once as the base server and once as the settings source for SSL
    // options.
    return new SOCKSProxyHandler(this, this);
  }

  public static void main(String args[]) throws IOException {
    int port = 1080;
    if (args.length > 0) {
      // A non-numeric argument makes parseInt throw NumberFormatException, so the server is never
      // started.
      port = Integer.parseInt(args[0]);
    }

    final SOCKSProxyServer server = new SOCKSProxyServer();
    server.start(port);
    System.out.println("Started SOCKS proxy on " + port);
  }

  private boolean isRequireAuth() {
    return requireAuth;
  }

  public final void setRequireAuth(boolean requireAuth) {
    this.requireAuth = requireAuth;
  }

  private int[] getAllowedPorts() {
    return allowedPorts;
  }

  public final void setAllowedPorts(int[] allowedPorts) {
    this.allowedPorts = allowedPorts;
  }

  private boolean isAllowIpv6() {
    return allowIpv6;
  }

  public final void setAllowIpv6(boolean allowIpv6) {
    this.allowIpv6 = allowIpv6;
  }

  /**
   * SOCKS clients never sent a CONNECT, so none is answered.
   */
  @Override
  public final boolean isConnectReplySuppressed() {
    return true;
  }

  @Override
  public final boolean isSslEnabled() {
    // This is false until setSslEnabled is called, and getSslLocations returns null until
    // setSslLocations is called.
    return sslEnabled;
  }

  public final void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  @Override
  public final Collection<? extends LocationPattern> getSslLocations() {
    return sslLocations;
  }

  public final void setSslLocations(Collection<? extends LocationPattern> sslLocations) {
    this.sslLocations = sslLocations;
  }

}
