package com.xk72.proxy.reverse;

import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.server.ProxyServerBase;

/**
 * Serves plain clients as if it were the remote host, which it forwards every request to.
 */
public class ReverseProxyServer extends ProxyServerBase {
  private final String remoteHost;

  /**
   * -1 for the protocol's default.
   */
  private final int remotePort;

  private final boolean preserveHostHeader;

  /**
   * @param remotePort -1 for the protocol's default
   */
  public ReverseProxyServer(String remoteHost, int remotePort, boolean preserveHostHeader) {
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    this.preserveHostHeader = preserveHostHeader;
  }

  @Override
  protected ProxyHandler createHandler() {
    // A new handler is created for each connection, on that connection's thread.
    return new ReverseProxyHandler(this);
  }

  /**
   * Clients never sent a CONNECT, so none is answered.
   */
  @Override
  public boolean isConnectReplySuppressed() {
    return true;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public boolean isPreserveHostHeader() {
    return preserveHostHeader;
  }
}
