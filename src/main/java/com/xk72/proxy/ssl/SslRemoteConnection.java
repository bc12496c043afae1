/*
 * Upstream connection that speaks either plain HTTP or HTTPS on top of the inherited CONNECT
 * logic. For https events it opens a tunnel, runs a client-mode TLS handshake over the raw socket,
 * and then swaps the socket and streams for TLS ones. A HandshakeListener made for each handshake
 * stores the peer certificates in this object and lets callers block in awaitHandshake until the
 * handshake is done. The event set at construction or through setEvent is the one handed to
 * openTunnel.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public final class SslRemoteConnection extends ConnectRemoteConnection {

    static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLRemoteConnection");

    /**
     * Package-private so HandshakeListener can fill it when a handshake completes; it is null
     * until then.
     */
    Certificate[] peerCertificates;
    private HandshakeListener handshakeListener;
    private ProxyEvent event;
    /**
     * True after an https connect and false after a plain one; needsNewConnection compares it with
     * each event's protocol.
     */
    private boolean useSsl;

    public SslRemoteConnection(ProxyServer proxyServer, ProxyEvent event) {
        super(proxyServer);
        this.event = event;
    }

    public final Certificate[] getPeerCertificates() {
        return this.peerCertificates;
    }

    /**
     * Returns at once when no handshake was started, e.g. after a plain http connect.
     */
    public final boolean awaitHandshake() {
        if (this.handshakeListener != null) {
            return this.handshakeListener.awaitHandshake();
        }
        return true;
    }

    private boolean isSsl() {
        return this.useSsl;
    }

    @Override
    public final boolean needsNewConnection(ProxyEvent event) {
	    // A change between https and http always forces a new connection; otherwise the inherited
	    // rules decide.
	    if (event.getProtocol().equals("https") == isSsl()) {
            return super.needsNewConnection(event);
        }
        return true;
    }

    public final void setEvent(ProxyEvent event) {
        this.event = event;
    }

    @Override
    public final void connect(ProxyEvent event) throws IOException {
        if (event.getProtocol().equals("https")) {
            this.useSsl = true;
            // The tunnel gets both the request event and the stored event.
            openTunnel(event, this.event);
            // When the inherited skipHandshake is set, the socket stays plain and no listener is
            // made, so awaitHandshake returns at once.
            if (!skipHandshake) {
                this.startSslHandshake(event, null);
            }
        } else {
            this.useSsl = false;
            super.connect(event);
        }
    }

    private void initSslSocket(ProxyEvent event) throws IOException {
        SSLSocket sslSocket = (SSLSocket) SSLContextFactory.createServerContext(event.getHost(), event.getPortOrDefault())
                .getSocketFactory()
                .createSocket(this.rawSocket, event.getHost(), event.getPortOrDefault(), true);
        String[] supportedProtocols = sslSocket.getSupportedProtocols();
        List list = new ArrayList();
        for (int i = 0; i < supportedProtocols.length; i++) {
            String protocol = supportedProtocols[i];
            if (!protocol.startsWith("SSLv2")) {
                list.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols((String[]) list.toArray(new String[list.size()]));
        this.handshakeListener = new HandshakeListener(this, event);
        sslSocket.addHandshakeCompletedListener(this.handshakeListener);
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        this.socket = sslSocket;
        this.out = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
        this.in = new ProxyInputStream(sslSocket.getInputStream());
    }

    private void startSslHandshake(ProxyEvent event, String[] supportedProtocols) throws IOException {
        // Wraps the tunnelled raw socket in an SSLSocket with autoClose true, built from a context
        // for the target host and port, with that host name passed for the handshake.
        SSLSocket sslSocket = (SSLSocket) SSLContextFactory.createServerContext(event.getHost(), event.getPortOrDefault())
                .getSocketFactory()
                .createSocket(this.rawSocket, event.getHost(), event.getPortOrDefault(), true);
        String[] list = sslSocket.getSupportedProtocols();
        List preferredProtocols = new ArrayList();
        for (int i = 0; i < list.length; i++) {
            String protocol = list[i];
            // Every protocol whose name starts with SSLv2 is left out of the enabled list.
            if (!protocol.startsWith("SSLv2")) {
                preferredProtocols.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols((String[]) preferredProtocols.toArray(new String[preferredProtocols.size()]));
        // The listener is attached before startHandshake, so its timer covers the whole handshake
        // and the completion event cannot be missed.
        this.handshakeListener = new HandshakeListener(this, event);
        sslSocket.addHandshakeCompletedListener(this.handshakeListener);
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        // From here on, all reads and writes to the upstream go through TLS.
        this.socket = sslSocket;
        this.out = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
        this.in = new ProxyInputStream(sslSocket.getInputStream());
    }

    private static String[] filterSslv2Protocols(String[] supportedProtocols) {
        List protocols = new ArrayList();
        for (int i = 0; i < supportedProtocols.length; i++) {
            String protocol = supportedProtocols[i];
            if (!protocol.startsWith("SSLv2")) {
                protocols.add(protocol);
            }
        }
        return (String[]) protocols.toArray(new String[protocols.size()]);
    }
}
