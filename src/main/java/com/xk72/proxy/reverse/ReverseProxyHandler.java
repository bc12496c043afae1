/*
 * Adapts the HTTP proxy handler so that requests go to the one remote host and port configured on
 * the ReverseProxyServer. If a request has no first line, a CONNECT line aimed at the remote
 * endpoint is built. Relative request URLs are made absolute against the remote host. Unless the
 * server preserves the Host header, Host is replaced, and a Referer that points back at this proxy
 * from a local client is redirected to the remote host. The original Host value is always saved as
 * an event attribute before any rewrite.
 */
package com.xk72.proxy.reverse;

import com.xk72.lib.PortUtils;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.ssl.HttpProxyHandler;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class ReverseProxyHandler extends HttpProxyHandler {
  private static String originalHostAttribute = "ReverseProxyHandler.ORIGINAL_HOST";

  private ReverseProxyServer server;

  public ReverseProxyHandler(ReverseProxyServer server) {
    super(server);
    this.server = server;
  }

  @Override
  protected final String prepareConnectLine(ProxyEvent event) throws ProxyException {
    final HttpFields fields = (HttpFields) event.getRequestHeader();
    String connectLine = fields.getFirstLine(); 
    if (connectLine == null) {
      // A remote port of -1 means unset, so the target falls back to 443. For example, remote host
      // h with port 8443 gives "CONNECT h:8443 HTTP/1.0", and with port -1 gives "CONNECT h:443
      // HTTP/1.0".
      fields.setFirstLine("CONNECT " + server.getRemoteHost() + ":" + (server.getRemotePort() != -1 ? Integer.toString(server.getRemotePort()) : "443") + " HTTP/1.0");
    }
    return super.prepareConnectLine(event);
  }

  @Override
  protected final void rewriteRequestUrl(ProxyEvent event, String url) throws ProxyException {
    // turn into a real URL using reverse proxy parameters
    url = "http://" + server.getRemoteHost() +
          ((server.getRemotePort() != -1 && !PortUtils.isDefaultPort(server.getRemotePort(), "http")) ? ":" + server.getRemotePort() : "") +
          url;
    super.rewriteRequestUrl(event, url);
  }

  @Override
  protected final void rewriteHostHeader(ProxyEvent event) {
    // Always store the original host value
    event.setAttribute(ReverseProxyHandler.originalHostAttribute, event.getRequestHeader().getField("Host"));
    
    // The original Host was recorded above, so it survives this replacement. The new Host uses the
    // remote host and adds the port only when it is set and not the default for the event's own
    // protocol.
    if (!server.isPreserveHostHeader()) {
      event.getRequestHeader().removeField("Host");
      event.getRequestHeader().addField("Host", server.getRemoteHost() + ((server.getRemotePort() != -1 && !PortUtils.isDefaultPort(server.getRemotePort(), event.getProtocol())) ? ":" + server.getRemotePort() : ""));
  
      String referrer = event.getRequestHeader().getField("Referer");
      if (referrer != null) {
        // A Referer that cannot be parsed or whose host cannot be resolved is silently left as it
        // was.
        try {
          URL referrerURL = new URL(referrer);
          // Only a Referer naming this proxy's own listening port is considered, and a Referer
          // with no explicit port counts as port 80.
          if ((referrerURL.getPort() == server.getPort()) || ((referrerURL.getPort() == -1) && (server.getPort() == 80))) {
            // The Referer may be a loopback address or an absolute IP address
            boolean hostIsLocal = false;  
            InetAddress referrerAddress = InetAddress.getByName(referrerURL.getHost());
            InetAddress localhost = InetAddress.getLocalHost();
            // A Referer host equal to this machine's address counts as local only when the client
            // also connected from that address.
            if (referrerAddress.equals(localhost) && event.getClientAddress().equals(localhost)) {
              hostIsLocal = true;
            } else {
              // these InetAddress methods may be missing on older runtimes
              try {
                // Otherwise, a link-local Referer host, or a loopback Referer host from a loopback
                // client, counts as local; a NoSuchMethodError leaves hostIsLocal false.
                if (referrerAddress.isLinkLocalAddress() || (referrerAddress.isLoopbackAddress() && event.getClientAddress().isLoopbackAddress())) {
                  hostIsLocal = true;
                }
              } catch (NoSuchMethodError e) {
              }
            }
            if (hostIsLocal) {
              // Point the Referer at the remote host instead of this proxy
              String newReferrer = referrerURL.getProtocol() + "://" + server.getRemoteHost() + 
                      (server.getRemotePort() != -1 ? ":" + server.getRemotePort() : "") + 
                      referrerURL.getFile();
              // The rebuilt Referer keeps its scheme and path-plus-query. Unlike the Host header,
              // it appends any set remote port, even a default one.
              event.getRequestHeader().removeField("Referer");
              event.getRequestHeader().addField("Referer", newReferrer);
            }
          }
        } catch (MalformedURLException e) {
        } catch (UnknownHostException e) {
        }
      }
    }
  }

}
