/*
 * An HTTP proxy handler bound to the host and port from one SOCKS request. If the request lacks a
 * first line, a CONNECT line to that target is built and flagged as a raw host name. Relative URLs
 * become absolute, and the request's Host header takes precedence over the SOCKS target.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.server.ProxyServerBase;
import com.xk72.proxy.ssl.HttpProxyHandler;

final class SocksHttpConnectHandler extends HttpProxyHandler {
  private String host;

  private int port;

  SocksHttpConnectHandler(SOCKSProxyHandler handler, ProxyServerBase wrapperServer, String host, int port) {
    super(wrapperServer);
    this.host = host;
    this.port = port;
  }

  @Override
  protected final String prepareConnectLine(ProxyEvent event) throws ProxyException {
    HttpFields fields = (HttpFields) event.getRequestHeader();
    String connectLine = fields.getFirstLine();
    if (connectLine == null) {
      fields.setFirstLine("CONNECT " + host + ":" + (port != -1 ? Integer.toString(port) : "443") + " HTTP/1.0");
      // The flag is set only when the CONNECT line is built here, so requests that already carry a
      // first line stay unflagged.
      event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
    }
    return super.prepareConnectLine(event);
  }

  @Override
  protected final void rewriteRequestUrl(ProxyEvent event, String url) throws ProxyException {
    // turn into a real URL using SOCKS parameters

    Fields fields = event.getRequestHeader();
    String host = fields.getField("Host");
    if (host != null) {
      url = "http://" + host + url;
    } else {
      url = "http://" + this.host + (port != -1 ? ":" + port : "") + url;

    }
    super.rewriteRequestUrl(event, url);
  }
}
