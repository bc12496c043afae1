/*
 * Runs one client connection as an HTTP proxy session. handle loops once per request: it reads a
 * header into a new ProxyEvent and passes the event to handleRequest. handleRequest either tunnels
 * a CONNECT through handleConnect, or rewrites the absolute URL and the Host header and forwards
 * the request over an upstream RemoteConnection. The connection returned for each request is
 * carried into the next pass so a kept-alive one can be reused, and the finally block of handle
 * closes it. Failures become 502 error pages or are only recorded through the server's eventFailed
 * callback.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServerBase;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Serves one client connection of an HTTP proxy: reads each request, tunnels CONNECT and sends
 * any other method upstream, answering failures with an error page.
 */
public class ProxyHandler implements com.xk72.proxy.ProxyHandler {

    /** The first byte of a TLS record. */
    private static final int TLS_HANDSHAKE_RECORD = 22;

    /**
     * Supplies the lifecycle callbacks, the external-proxy settings, throttling and host
     * resolution for every event on this connection.
     */
    protected ProxyServerBase proxyServer;

    public ProxyHandler(ProxyServerBase proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * Loops until the client ends its stream, a request fails, or handleRequest returns null.
     * remoteConnection is the only state kept from one request to the next.
     */
    @Override
    public void handle(Socket socket) throws IOException {
        ProxyInputStream in = new ProxyInputStream(socket.getInputStream());
        ProxyOutputStream out = new ProxyOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        RemoteConnection remoteConnection = null;
        try {
            // One event per request on the client connection
            while (true) {
                // Peeking after the wait tells a clean close between requests (-1) from the start
                // of the next request, so a closing client gets no error page.
                in.waitForData();
                if (in.peek() == -1) {
                    return;
                }
                ProxyEvent event = new ProxyEvent(proxyServer);
                event.setClientAddress(socket.getInetAddress());
                event.setStartTime(new Date());
                HttpFields requestHeader = new HttpFields();
                HeaderInputStream headerIn = new HeaderInputStream(in);
                // A TLS record has no HTTP header; prepareConnectLine may supply a CONNECT for it
                if (in.peek() != TLS_HANDSHAKE_RECORD) {
                    try {
                        requestHeader.read(headerIn);
                    } catch (EOFException e) {
                        // The stream ended partway through a header, so the session ends before
                        // requestStarted is called.
                        return;
                    }
                }
                event.setRequestHeader(requestHeader);
                // When header reading was skipped for a TLS record, the count stays 0.
                event.setRequestHeaderSize((int) headerIn.getByteCount());
                proxyServer.requestStarted(event);
                try {
                    remoteConnection = handleRequest(event, remoteConnection, in, out, socket);
                } catch (UnknownHostException e) {
                    // The key depends on whether the connection went to the external proxy, so
                    // that the page names that proxy rather than the target host.
                    sendErrorPage(event, out, e, proxyServer.usesExternalProxy(event.getHost(), event.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
                    return;
                } catch (ConnectException e) {
                    sendErrorPage(event, out, e, proxyServer.usesExternalProxy(event.getHost(), event.getProtocol()) ? "connect.externalproxy" : "connect");
                    return;
                } catch (NoRouteToHostException e) {
                    sendErrorPage(event, out, e, proxyServer.usesExternalProxy(event.getHost(), event.getProtocol()) ? "connect.externalproxy" : "connect");
                    return;
                } catch (ProxyException e) {
                    sendError(event, out, e);
                    return;
                } catch (RemoteServerClosedConnectionException e) {
                    // A null stream makes sendError record the failure without writing a page to
                    // the client.
                    sendError(event, null, e);
                    return;
                } catch (IOException e) {
                    try {
                        // This rethrows when no response status has been set yet, and then the
                        // client still gets an error page. Otherwise the failure is only recorded.
                        handleIOException(event, e);
                    } catch (IOException e2) {
                        sendError(event, out, e2);
                    }
                    return;
                }
                // Null comes back when the request asked to close the client, or after a CONNECT
                // tunnel, which has already closed the socket.
                if (remoteConnection == null) {
                    return;
                }
            }
        } finally {
            if (remoteConnection != null) {
                remoteConnection.close();
            }
        }
    }

    /**
     * Handles one request; returns the upstream connection to keep, or null to end the session.
     */
    private RemoteConnection handleRequest(ProxyEvent event, RemoteConnection remoteConnection, ProxyInputStream in, ProxyOutputStream out, Socket socket) throws IOException {
        String firstLine = prepareConnectLine(event);
        StringTokenizer st = new StringTokenizer(firstLine);
        if (st.countTokens() != 3) {
            throw new ProxyException("Invalid first line in request \"" + firstLine + "\"");
        }
        String method = st.nextToken();
        String url = st.nextToken();
        event.setMethod(method);
        event.setProtocolVersion(st.nextToken());

        if (method.equals("CONNECT")) {
            // lastIndexOf splits "example.com:8443" into host "example.com" and port 8443. Without
            // a colon, the port is -1 next to the default port 443 set above.
            int colon = url.lastIndexOf(':');
            event.setProtocol("https");
            event.setDefaultPort(443);
            try {
                event.setHost(colon != -1 ? url.substring(0, colon) : url);
                // For "host:abc" the host is already set when parseInt fails, and the request is
                // rejected as a ProxyException.
                event.setPort(colon != -1 ? Integer.parseInt(url.substring(colon + 1)) : -1);
            } catch (NumberFormatException e) {
                throw new ProxyException("Invalid CONNECT target \"" + url + "\"");
            }
            return handleConnect(event, remoteConnection, in, out, socket);
        }

        // The URL must set host and port before rewriteHostHeader reads them. updateHost resolves
        // the host before any connect, so an unknown name reaches handle as UnknownHostException.
        rewriteRequestUrl(event, url);
        rewriteHostHeader(event);
        prepareRequest(event);
        proxyServer.requestParsed(event);
        proxyServer.updateHost(event);
        proxyServer.requestPrepared(event);

        // A new upstream connection is opened for the first request, or when the current one
        // cannot serve this event. Otherwise the current one is reused and the event is flagged as
        // kept alive.
        if (remoteConnection == null || remoteConnection.needsNewConnection(event)) {
            if (remoteConnection != null) {
                remoteConnection.close();
            }
            remoteConnection = new ConnectRemoteConnection(proxyServer);
            remoteConnection.connect(event);
        } else {
            remoteConnection.reuseFor(event);
            event.setKeptAlive(true);
        }
        // True when the request goes through the external proxy; the handler receives it as its
        // absoluteUrl argument.
        boolean absoluteUrl = proxyServer.usesExternalProxy(event.getHost(), event.getProtocol());
        int result;
        try {
            result = new HttpRequestHandler(proxyServer, event, in, out, remoteConnection, absoluteUrl, true).handle();
        } catch (IOException e) {
            // The connection is closed here because after an exception it is not returned to
            // handle.
            remoteConnection.close();
            throw e;
        }
        // CLOSE_CLIENT ends the session. KEEP_ALIVE marks the connection reusable. Any other
        // result still returns the connection, leaving reuse to needsNewConnection on the next
        // request.
        if (result == HttpRequestHandler.CLOSE_CLIENT) {
            return null;
        }
        if (result == HttpRequestHandler.KEEP_ALIVE) {
            remoteConnection.markReusable();
        }
        return remoteConnection;
    }

    /**
     * Returns the request's first line; subclasses may supply one for a request that has none.
     */
    protected String prepareConnectLine(ProxyEvent event) throws ProxyException {
        // This is null when the header read was skipped for a TLS record, which this base version
        // rejects.
        String firstLine = event.getRequestHeader().getFirstLine();
        if (firstLine == null) {
            throw new ProxyException("Invalid first line in request");
        }
        return firstLine;
    }

    /**
     * Tunnels bytes both ways between the client and the event's host until either side closes.
     * Returns the connection to keep, or null to end the client session.
     */
    protected RemoteConnection handleConnect(ProxyEvent event, RemoteConnection remoteConnection, ProxyInputStream clientInputStream, ProxyOutputStream clientOutputStream, Socket socket) throws IOException {
        // A tunnel replaces any kept-alive upstream connection, so that connection is closed
        // first.
        if (remoteConnection != null) {
            remoteConnection.close();
        }
        proxyServer.updateHost(event);
        final ConnectRemoteConnection tunnel = new ConnectRemoteConnection(proxyServer);
        try {
            tunnel.openTunnel(event, event);
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            // The external proxy's own reply goes to the client
            clientOutputStream.write(e.getBuffer());
            clientOutputStream.flush();
            event.setException(e);
            proxyServer.eventFailed(event);
            return null;
        }
        // Reverse-proxy servers suppress this reply because their clients sent no CONNECT, so
        // their TLS bytes go straight into the tunnel.
        if (!proxyServer.isConnectReplySuppressed()) {
            clientOutputStream.writeAscii("HTTP/1.0 200 Connection established\r\n\r\n");
            clientOutputStream.flush();
        }
        event.setStatus(200);
        try {
            final InputStream clientIn = clientInputStream;
            final OutputStream remoteOut = tunnel.getOutputStream();
            // A daemon thread copies client-to-server bytes while this thread copies
            // server-to-client. When the client's stream ends, only the upstream output is shut
            // down, so the rest of the server's reply can still arrive.
            Thread upstream = new Thread("Tunnel to " + event.getHost()) {
                @Override
                public void run() {
                    try {
                        copy(clientIn, remoteOut);
                        tunnel.rawSocket.shutdownOutput();
                    } catch (IOException e) {
                        tunnel.close();
                    }
                }
            };
            upstream.setDaemon(true);
            upstream.start();
            // This returns when the server side ends. The finally block then closes both sockets,
            // which makes the upstream thread's blocked read fail and end.
            copy(tunnel.getInputStream(), clientOutputStream);
        } catch (IOException e) {
            // Either side closed
        } finally {
            tunnel.close();
            socket.close();
        }
        // The event is reported complete even when copying stopped on an IOException.
        proxyServer.eventCompleted(event);
        return null;
    }

    /**
     * Copies to the end of the stream at the server's throttled rate.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        // Each chunk is flushed at once so small interactive exchanges are not held in a buffer.
        // throttle sleeps in proportion to the chunk size: at 65536 bytes per second, 8192 bytes
        // sleeps 125 ms.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            proxyServer.throttle(n);
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    /**
     * Takes an absolute http URL into the event.
     */
    protected void rewriteRequestUrl(ProxyEvent event, String url) throws ProxyException {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            throw new ProxyException("Not a proxy request: \"" + url + "\"");
        }
        // Only http URLs with a host are accepted. A bare path such as "/index.html" fails as a
        // MalformedURLException, and an https URL outside CONNECT is rejected.
        if (!u.getProtocol().equals("http") || u.getHost().length() == 0) {
            throw new ProxyException("Not a proxy request: \"" + url + "\"");
        }
        event.setProtocol(u.getProtocol());
        event.setDefaultPort(u.getDefaultPort());
        event.setHost(u.getHost());
        event.setPort(u.getPort());
        event.setFile(u.getFile().length() > 0 ? u.getFile() : "/");
    }

    /**
     * Sets the Host header from the event when the request has none.
     */
    protected void rewriteHostHeader(ProxyEvent event) {
        // An existing Host header is kept even if it differs from the URL. Example: host
        // example.com with port 8080 adds "example.com:8080", and port -1 adds just "example.com".
        if (event.getRequestHeader().getField("Host") == null) {
            event.getRequestHeader().addField("Host", event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : ""));
        }
    }

    /**
     * Drops the fields meant for this proxy alone.
     */
    protected void prepareRequest(ProxyEvent event) {
        // This runs before requestParsed, so listeners already see the stripped header.
        event.getRequestHeader().removeField("Proxy-Connection");
        event.getRequestHeader().removeField("Keep-Alive");
    }

    /**
     * Once a response has begun only records the failure; else rethrows for the caller to answer.
     */
    protected void handleIOException(ProxyEvent event, IOException e) throws IOException {
        // A status of 0 means the client has not been answered yet, so rethrowing lets handle send
        // an error page. Once a status is set, another response would corrupt the stream.
        if (event.getStatus() == 0) {
            throw e;
        }
        event.setException(e);
        proxyServer.eventFailed(event);
    }

    /**
     * Records the failure and, when out is given, answers with an error page naming it.
     */
    protected void sendError(ProxyEvent event, ProxyOutputStream out, Exception e) {
        event.setException(e);
        proxyServer.eventFailed(event);
        if (out != null) {
            writeErrorPage(out, "Proxy Error", "The request could not be handled.", e);
        }
    }

    /**
     * Records the failure and answers with the error page that the key picks.
     */
    protected void sendErrorPage(ProxyEvent event, ProxyOutputStream out, Exception e, String key) {
        event.setException(e);
        proxyServer.eventFailed(event);
        String text;
        // Any key not matched here, including "connect", falls through to the remote-host message.
        if (key.equals("unknownhost")) {
            text = "The host name \"" + event.getHost() + "\" could not be resolved.";
        } else if (key.equals("unknownhost.externalproxy")) {
            text = "The external proxy's host name \"" + proxyServer.getExternalProxyHost() + "\" could not be resolved.";
        } else if (key.equals("connect.externalproxy")) {
            text = "Could not connect to the external proxy " + proxyServer.getExternalProxyHost() + ":" + proxyServer.getExternalProxyPort() + ".";
        } else {
            text = "Could not connect to the remote host " + event.getHost() + ":" + event.getPortOrDefault() + ".";
        }
        writeErrorPage(out, "Proxy Error", text, e);
    }

    private static void writeErrorPage(ProxyOutputStream out, String title, String text, Exception e) {
        // The text and the exception string are escaped, but the title is not. The body is encoded
        // to UTF-8 before the header so that Content-Length counts bytes, not characters.
        String body = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + escape(text)
                + "</p><p>" + escape(String.valueOf(e)) + "</p></body></html>\r\n";
        try {
            byte[] bytes = body.getBytes("UTF-8");
            // Connection: close matches handle, which returns after every error page.
            out.writeAscii("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n");
            out.write(bytes);
            out.flush();
        } catch (IOException ioe) {
            // The client has gone
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
