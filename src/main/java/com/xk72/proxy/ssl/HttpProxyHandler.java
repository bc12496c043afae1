/*
 * Handles CONNECT requests by ending TLS at the proxy when interception applies. It opens an
 * SslRemoteConnection to the target and answers the client with a 200. It then waits for the
 * upstream handshake and wraps the client socket in a server-mode SSLSocket whose context is built
 * from the upstream's leaf certificate. Decrypted requests are read in a keep-alive loop, each
 * becoming its own ProxyEvent that shares the CONNECT event's transaction and goes to
 * HttpRequestHandler over a reused or newly opened upstream connection. Otherwise the superclass
 * tunnel handles the CONNECT.
 */
package com.xk72.proxy.ssl;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpRequestHandler;
import com.xk72.proxy.http.ProxyHandler;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.io.BufferedSocket;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServerBase;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpProxyHandler extends ProxyHandler {

    /**
     * Attribute key set to TRUE on each CONNECT event that takes the interception path.
     */
    private static String testEventAttribute = "SSLHttpProxyHandler.TEST_EVENT";

    public HttpProxyHandler(ProxyServerBase proxyServer) {
        super(proxyServer);
        this.proxyServer = proxyServer;
    }

    /**
     * Builds an https Location from the event's host and port (the default when none is given) and
     * matches it against the configured SSL locations; the cast relies on handleConnect having
     * checked the server type first.
     */
    private boolean isSslEnabled(ProxyEvent event) {
        String host = event.getHost();
        int port = event.getPortOrDefault();
        return LocationMatcher.matches(new Location("https", host, port), ((ProxyServerSettings)proxyServer).getSslLocations());
    }

    private boolean isSslEnabledFor(String host, int port) {
        return LocationMatcher.matches(new Location("https", host, port), ((ProxyServerSettings)proxyServer).getSslLocations());
    }

    /**
     * Interception needs three things: a ProxyServerSettings server with SSL enabled, the JSSE,
     * and a matching host. Otherwise a note records the reason and the plain tunnel in the
     * superclass handles the CONNECT.
     */
    @Override
    protected final RemoteConnection handleConnect(ProxyEvent event, RemoteConnection remoteConnection, ProxyInputStream clientInputStream, ProxyOutputStream clientOutputStream, Socket socket) throws IOException {
        boolean sslEnabled = false;
        if (proxyServer instanceof ProxyServerSettings && ((ProxyServerSettings) proxyServer).isSslEnabled()) {
            if (SslDetector.isAvailable()) {
                sslEnabled = isSslEnabled(event);
                if (sslEnabled) {
                    return handleSslConnection(event, remoteConnection, clientInputStream, clientOutputStream, socket);
                } else {
                    event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying not enabled for this host: enable in Proxy Settings, SSL locations");
                }
            } else {
                event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying unavailable in this version of Java");
            }
        } else {
            event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying disabled in Proxy Settings");
        }
        return super.handleConnect(event, remoteConnection, clientInputStream, clientOutputStream, socket);
    }

    /**
     * Returns null on every path except a failed external proxy negotiation on the first connect,
     * where the proxy's reply is relayed and the connection returned; otherwise it loops until a
     * return or an exception.
     */
    private RemoteConnection handleSslConnection(ProxyEvent event, RemoteConnection remoteConnection, ProxyInputStream clientInputStream, ProxyOutputStream clientOutputStream, Socket socket) throws IOException {
        event.setAttribute(testEventAttribute, Boolean.TRUE);

        /* Mark the event as HTTPS on port 443 */
        event.setProtocol("https");
        event.setDefaultPort(443);
        if (event.getPort() == event.getDefaultPort()) {
            event.setPort(-1);
        }

        // Snapshot of the CONNECT target, copied into each sub-event before that request's own
        // headers can alter the host.
        String proto = event.getProtocol();
        int defPort = event.getDefaultPort();
        String host = event.getHost();
        int port = event.getPort();

        proxyServer.updateHost(event);

        SslRemoteConnection sslRemoteConnection = null;
        // An existing SslRemoteConnection is kept, and closed first if this event needs a
        // different connection; any other kind of connection is closed and replaced.
        if (remoteConnection instanceof SslRemoteConnection) {
            sslRemoteConnection = (SslRemoteConnection) remoteConnection;
            if (sslRemoteConnection.needsNewConnection(event)) {
                sslRemoteConnection.close();
            }
            sslRemoteConnection.setEvent(event);
        } else {
            if (remoteConnection != null) {
                remoteConnection.close();
            }
            sslRemoteConnection = new SslRemoteConnection(proxyServer, event);
        }

        try {
            sslRemoteConnection.connect(event);
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            // Negotiation with the external proxy failed; its buffered reply goes to the client
            // unchanged and no interception takes place.
            clientOutputStream.write(e.getBuffer());
            clientOutputStream.flush();
            return sslRemoteConnection;
        } catch (SocketException e) {
            // A reset during connect, which includes the upstream handshake, is rethrown with a
            // message about ciphers; other socket errors pass through as they are.
            if (("Connection reset").equals(e.getMessage())) {
                throw new SocketException("The remote SSL server reset the connection, possibly due to unsupported ciphers.");
            } else {
                throw e;
            }
        }

        // The 200 reply is what prompts the client to start its own TLS handshake, so it must go
        // out before the server-side socket is created.
        if (!proxyServer.isConnectReplySuppressed()) {
            clientOutputStream.writeAscii("HTTP/1.0 200 Connection established\r\n\r\n");
            clientOutputStream.flush();
        }
        // Blocks until the upstream handshake completes, so its peer certificates are ready when
        // the client-facing context is chosen.
        sslRemoteConnection.awaitHandshake();

        // The client port is read from the raw socket before any wrapping.
        int clientPort = socket.getPort();
        // When the client stream already holds buffered bytes, the socket is wrapped together with
        // that stream so those bytes are not skipped by the SSLSocket layered on top.
        if (clientInputStream.hasBufferedData()) {
            socket = new BufferedSocket(socket, clientInputStream);
        }

        SSLContext sslContext = getSslContext(sslRemoteConnection, event.getHost());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // Layers TLS over the existing client socket with autoClose true, so closing the SSLSocket
        // closes it too; server mode without client authentication puts the proxy in the server's
        // role.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, "localhost", clientPort, true);
        sslSocket.setNeedClientAuth(false);
        sslSocket.setUseClientMode(false);

        ProxyInputStream sslInput = new ProxyInputStream(sslSocket.getInputStream());
        ProxyOutputStream sslOutput = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));

        // Flips on the first fully read request; until then the CONNECT event stays open, so early
        // failures are reported against it.
        boolean browserReady = false;
        ProxyEvent subEvent = null;
        // May point to a second upstream connection when a request needs one that
        // sslRemoteConnection cannot serve; finally closes both.
        SslRemoteConnection activeConnection = sslRemoteConnection;

        try {

            /* Loop here for keep-alive support */
            int connection = 0;
            // Each pass handles one request on the decrypted client stream.
            while (true) {
                connection++;

                subEvent = new ProxyEvent(proxyServer);
                // The first request inherits the CONNECT start time and its DNS, connect and SSL
                // timings; later ones are marked kept-alive and restart their clock at the first
                // header byte.
                subEvent.setStartTime(connection == 1 ? event.getStartTime() : new Date());
                subEvent.initWithTransaction(event);
                subEvent.setProtocol(proto);
                subEvent.setDefaultPort(defPort);
                subEvent.setHost(host);
                subEvent.setPort(port);

                /* If this is the first SSL event we can use the dns, connect and ssl duration */
                if (connection == 1) {
                    subEvent.setDnsDuration(event.getDnsDuration());
                    subEvent.setConnectDuration(event.getConnectDuration());
                    subEvent.setSslDuration(event.getSslDuration());
                } else {
                    subEvent.setKeptAlive(true);
                }

                HttpFields requestHeader = new HttpFields();
                HeaderInputStream inHeaderStream = new HeaderInputStream(sslInput);

                try {
                    try {
                        // A socket error while only waiting for data ends the session quietly, and
                        // on the first pass it discards the CONNECT event.
                        sslInput.waitForData();
                    } catch (SocketException e) {
                        if (connection == 1) {
                            proxyServer.discardEvent(event);
                        }
                        return null;
                    }
                    requestHeader.read(inHeaderStream);
                } catch (EOFException e) {
                    if (connection == 1) {
                        event.setException(new ProxyException("No request was made. Possibly the SSL certificate was rejected."));
                        event.addToListAttribute("com.xk72.charles.NOTES", "You may need to configure your browser to trust the Charles CA SSL Certificate.");
                        proxyServer.eventFailed(event);
                    }
                    return null;
                } catch (SocketException e) {
                    if (connection == 1) {
                        event.setException(new ProxyException("The socket was closed before a request was made.", e));
                        proxyServer.eventFailed(event);
                    }
                    return null;
                } catch (SSLException e) {
                    event.setException(e);
                    proxyServer.eventFailed(event);
                    return null;
                }

                if (!browserReady) {
                    proxyServer.discardEvent(event);
                    browserReady = true;
                }

                if (connection > 1) {
                    subEvent.setStartTime(inHeaderStream.getFirstByteTime());
                }

                proxyServer.requestStarted(subEvent);

                subEvent.setRequestHeader(requestHeader);
                subEvent.setRequestHeaderSize((int) inHeaderStream.getByteCount());

                if (requestHeader.getFirstLine() == null) {
                    throw new ProxyException("Invalid first line in request");
                }
                String firstLine = requestHeader.getFirstLine();

                // The request line needs at least three whitespace-separated tokens; e.g. "GET /a
                // HTTP/1.1" gives GET, /a and HTTP/1.1, and any extra tokens are ignored.
                StringTokenizer st = new StringTokenizer(firstLine);
                String method, path, protocolVersion;
                try {
                    method = st.nextToken();
                    path = st.nextToken();
                    protocolVersion = st.nextToken();
                } catch (NoSuchElementException e) {
                    throw new IOException("Invalid first proxy line \"" + firstLine + "\"");
                }

                subEvent.setMethod(method);
                subEvent.setProtocolVersion(protocolVersion);

                // When the CONNECT named a raw address, the Host header supplies the name without
                // any :port; e.g. "example.com:8443" sets host example.com, and the port still
                // comes from the CONNECT.
                if (event.getAttribute("HttpProxyHandler.HOST_NAME_IS_RAW") != null) {
                    String hostHeader = requestHeader.getField("Host");
                    if (hostHeader != null) {
                        if (hostHeader.indexOf(':') != -1) {
                            hostHeader = hostHeader.substring(0, hostHeader.indexOf(':'));
                        }
                        subEvent.setHost(hostHeader);
                    }
                }

                proxyServer.updateHost(subEvent);

                String url = subEvent.getProtocol() + "://" + subEvent.getHost() + (subEvent.getPort() != -1 ? ":" + subEvent.getPort() : "") + (!path.startsWith("/") ? "/" : "") + path;
                URL u;
                try {
                    u = new URL(url);
                } catch (MalformedURLException e) {
                    throw new IOException("Malformed HTTP URL \"" + url + "\"");
                }

                String protocol = u.getProtocol();
                subEvent.setHost(u.getHost());
                subEvent.setPort(u.getPort());
                // A path sent without a leading slash keeps that form: the slash added for parsing
                // is removed from the file again, so x?y stays x?y.
                if (path.startsWith("/")) {
                    subEvent.setFile(u.getFile());
                } else {
                    if (u.getFile().length() > 0) {
                        subEvent.setFile(u.getFile().substring(1));
                    } else {
                        subEvent.setFile("");
                    }
                }
                subEvent.setProtocol(protocol);
                // An empty path is normalised to /.
                if (subEvent.getPath().length() == 0) {
                    subEvent.setPath("/");
                }
                prepareRequest(subEvent);
                proxyServer.requestParsed(subEvent);
                proxyServer.requestPrepared(subEvent);

                // If the current upstream cannot serve this request, a temporary one is closed;
                // the original is reused when it fits, and otherwise a new SslRemoteConnection is
                // opened.
                if (activeConnection.needsNewConnection(subEvent)) {
                    if (activeConnection != sslRemoteConnection) {
                        activeConnection.close();
                    }

                    if (sslRemoteConnection.needsNewConnection(subEvent)) {
                        // Built with the CONNECT event, which connect() passes to openTunnel
                        // alongside the request's own event.
                        activeConnection = new SslRemoteConnection(proxyServer, event);
                        try {
                            activeConnection.connect(subEvent);
                        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                            // The external proxy's reply goes over the decrypted channel here,
                            // since the client is already speaking TLS.
                            sslOutput.write(e.getBuffer());
                            sslOutput.flush();
                            return null;
                        }
                    } else {
                        activeConnection = sslRemoteConnection;
                        activeConnection.reuseFor(subEvent);
                    }
                } else {
                    activeConnection.reuseFor(subEvent);
                }

                HttpRequestHandler httpsRequestHandler = new HttpRequestHandler(proxyServer, subEvent, sslInput, sslOutput, activeConnection, false, true);
                // Result 1 marks both upstream connections reusable and loops, 2 ends the session,
                // and any other value loops without marking.
                int result = httpsRequestHandler.handle();
                switch (result) {
                    case 1:
                        sslRemoteConnection.markReusable();
                        activeConnection.markReusable();
                        break;
                    case 2:
                        return null;
                }

            }
        } catch (UnknownHostException e) {
            // Connection failures become an error page on the decrypted channel, with a different
            // page key when an external proxy is in the route; the next two cases do the same.
            sendErrorPage(subEvent, sslOutput, e, proxyServer.usesExternalProxy(subEvent.getHost(), subEvent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
        } catch (ConnectException e) {
            sendErrorPage(subEvent, sslOutput, e, proxyServer.usesExternalProxy(subEvent.getHost(), subEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        } catch (NoRouteToHostException e) {
            sendErrorPage(subEvent, sslOutput, e, proxyServer.usesExternalProxy(subEvent.getHost(), subEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        } catch (ProxyAbortException e) {
            // Aborts and upstream closes pass no output stream to sendError, unlike
            // ProxyException, which gets the client stream.
            sendError(subEvent, null, e);
        } catch (ProxyException e) {
            sendError(subEvent, sslOutput, e);
        } catch (RemoteServerClosedConnectionException e) {
            sendError(subEvent, null, e);
        } catch (SocketException e) {
            // Socket and other I/O errors go first to handleIOException; only when it throws is an
            // error sent to the client.
            try {
                handleIOException(subEvent, e);
            } catch (SocketException socketException) {
                sendError(subEvent, sslOutput, socketException);
            }
        } catch (IOException e) {
            try {
                handleIOException(subEvent, e);
            } catch (IOException ioException) {
                sendError(subEvent, sslOutput, e);
            }
        } finally {
            // Both upstream connections are closed however the loop ends, the second only when it
            // is distinct, so none is closed twice.
            sslRemoteConnection.close();
            if (activeConnection != sslRemoteConnection) {
                activeConnection.close();
            }
        }
        return null;
    }

    /**
     * Picks the source of the client-facing certificate: the upstream leaf when it is X.509,
     * otherwise the requested host name, which also covers a missing connection or an empty
     * certificate array.
     */
    private static SSLContext getSslContext(SslRemoteConnection sslRemoteConnection, String host) {
        SSLContext sslContext;
        if (sslRemoteConnection != null) {
            Certificate[] peerCerts = sslRemoteConnection.getPeerCertificates();
            if (peerCerts != null && peerCerts.length > 0 && peerCerts[0] instanceof X509Certificate) {
                sslContext = SSLContextFactory.createContextForCertificate((X509Certificate) peerCerts[0]);
            } else {
                sslContext = SSLContextFactory.createContextForHost(host);
            }
        } else {
            sslContext = SSLContextFactory.createContextForHost(host);
        }
        return sslContext;
    }
}
