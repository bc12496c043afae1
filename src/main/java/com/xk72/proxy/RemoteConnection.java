package com.xk72.proxy;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServer;

import java.io.IOException;
import java.net.Socket;

/**
 * An upstream connection with its socket and streams. It may serve another event when it is
 * open, marked reusable and goes to the same protocol, host and port.
 */
public abstract class RemoteConnection {

    protected final ProxyServer proxyServer;
    protected Socket socket;
    protected ProxyInputStream in;
    protected ProxyOutputStream out;
    private String protocol;
    private String host;
    private int port;
    /**
     * This is cleared while an event holds the connection and by close(), and set again by
     * markReusable.
     */
    private boolean reusable;

    protected RemoteConnection(ProxyServer proxyServer) {
        this.proxyServer = proxyServer;
    }

    public abstract void connect(ProxyEvent event) throws IOException;

    /**
     * Records where a fresh connection goes; it can serve its first event.
     */
    protected void connected(ProxyEvent event) {
        this.protocol = event.getProtocol();
        this.host = event.getHost();
        // The default port is stored, so a later event with an explicit 80 and one with no port
        // both match.
        this.port = event.getPortOrDefault();
        this.reusable = true;
    }

    public boolean needsNewConnection(ProxyEvent event) {
        // The host is compared ignoring case, and the protocol is compared exactly. A closed or
        // missing socket always needs a new connection.
        return !(socket != null && !socket.isClosed() && reusable && event.getProtocol().equals(protocol)
                && event.getHost().equalsIgnoreCase(host) && event.getPortOrDefault() == port);
    }

    /**
     * Takes the connection for the event; it is not reusable again until markReusable.
     */
    public void reuseFor(ProxyEvent event) {
        // A second event cannot take the connection until the first calls markReusable.
        reusable = false;
    }

    public void markReusable() {
        reusable = true;
    }

    public ProxyInputStream getInputStream() {
        return in;
    }

    public ProxyOutputStream getOutputStream() {
        return out;
    }

    public void close() {
        // Reuse is ruled out before the socket is closed. A failure while closing is ignored.
        reusable = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
