package com.xk72.proxy.server;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyHandler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A listening proxy server: accepts connections on a thread of its own, serves each with a new
 * handler on another thread, and records finished events as session lines.
 */
public abstract class ProxyServerBase implements ProxyServer {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.server.ProxyServerBase");

    /**
     * The fixed rate every relayed byte is held to while throttling is on.
     */
    private static final int THROTTLE_BYTES_PER_SECOND = 64 * 1024;

    /**
     * Receives the session line of each finished event.
     */
    public interface SessionListener {
        void addLine(String line);
    }

    /**
     * Static, so one listener serves every server in the JVM.
     */
    private static SessionListener sessionListener;

    private ServerSocket serverSocket;
    private boolean logToFile;
    private boolean throttling;
    private String externalProxyHost;
    private int externalProxyPort;

    protected abstract ProxyHandler createHandler();

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    /**
     * Binds the port (0 for any free one) and starts accepting on a non-daemon thread.
     */
    public void start(int port) throws IOException {
        // Port 0 binds any free port; getPort reports the one chosen.
        serverSocket = new ServerSocket(port);
        // Named after binding, so the name shows the real port; not a daemon, so the JVM stays up
        // until stop.
        Thread acceptThread = new Thread(getClass().getSimpleName() + " on port " + getPort()) {
            @Override
            public void run() {
                // Once stop closes the socket, accept throws and this check ends the loop.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread connectionThread = new Thread("Connection from " + socket.getRemoteSocketAddress()) {
                            @Override
                            public void run() {
                                try {
                                    createHandler().handle(socket);
                                } catch (IOException e) {
                                    LOG.log(Level.FINE, "Connection ended: " + e, e);
                                } finally {
                                    try {
                                        // Closed whatever the handler did; closing an already
                                        // closed socket has no effect.
                                        socket.close();
                                    } catch (IOException e) {
                                        // Ignore
                                    }
                                }
                            }
                        };
                        // Daemon threads, so open client connections do not block JVM exit.
                        connectionThread.setDaemon(true);
                        connectionThread.start();
                    } catch (IOException e) {
                        // The server socket was closed
                    }
                }
            }
        };
        acceptThread.start();
    }

    public void stop() throws IOException {
        // Connections already accepted stay open.
        serverSocket.close();
    }

    public int getPort() {
        // -1 before start.
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    public void setLogToFile(boolean logToFile) {
        this.logToFile = logToFile;
    }

    public void setThrottling(boolean throttling) {
        this.throttling = throttling;
    }

    public void setExternalProxy(String host, int port) {
        this.externalProxyHost = host;
        this.externalProxyPort = port;
    }

    @Override
    public String getExternalProxyHost() {
        return externalProxyHost;
    }

    @Override
    public int getExternalProxyPort() {
        return externalProxyPort;
    }

    @Override
    public boolean usesExternalProxy(String host, String protocol) {
        // The host and protocol are ignored: once a host is set, every connection uses the
        // external proxy.
        return externalProxyHost != null;
    }

    /**
     * Whether CONNECT is answered before tunnelling; servers whose clients never sent one say true.
     */
    public boolean isConnectReplySuppressed() {
        return false;
    }

    /**
     * Called with each count of relayed bytes; holds the caller to the throttled rate when on.
     */
    public void throttle(int bytes) {
        if (throttling && bytes > 0) {
            try {
                // Long arithmetic avoids int overflow; 8192 bytes give 8192 * 1000 / 65536 = 125
                // ms.
                Thread.sleep(bytes * 1000L / THROTTLE_BYTES_PER_SECOND);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Resolves the event's host, recording the time it took, unless an external proxy resolves it.
     */
    public void updateHost(ProxyEvent event) throws UnknownHostException {
        if (usesExternalProxy(event.getHost(), event.getProtocol())) {
            // The external proxy resolves the name, so no DNS time is recorded.
            return;
        }
        long start = System.currentTimeMillis();
        // The address is discarded; the lookup is timed and makes an unknown host fail before
        // connecting.
        InetAddress.getByName(event.getHost());
        event.setDnsDuration(System.currentTimeMillis() - start);
    }

    public void requestStarted(ProxyEvent event) {
        LOG.fine("Request started from " + event.getClientAddress());
    }

    public void requestParsed(ProxyEvent event) {
        LOG.fine("Request parsed: " + event.getMethod() + " " + event.getHost() + event.getFile());
    }

    public void requestPrepared(ProxyEvent event) {
        LOG.fine("Request prepared: " + event.getMethod() + " " + event.getHost() + event.getFile());
    }

    /**
     * Drops an event from the session: it is never recorded.
     */
    public void discardEvent(ProxyEvent event) {
        // Marks the event as recorded, so later eventFailed or eventCompleted calls skip it.
        event.markRecorded();
    }

    public void eventFailed(ProxyEvent event) {
        record(event);
    }

    public void eventCompleted(ProxyEvent event) {
        record(event);
    }

    /**
     * Hands the event's session line to the log file, and to the listener (else standard output).
     */
    private void record(ProxyEvent event) {
        // True when the event was already recorded, so each event yields at most one line even if
        // it both fails and completes.
        if (event.markRecorded()) {
            return;
        }
        String line = event.toString();
        if (logToFile) {
            // Locks on the class, so concurrent events from any server append whole lines.
            synchronized (ProxyServerBase.class) {
                try {
                    // The file is named after the subclass in the working directory, opened in
                    // append mode for each line.
                    Writer writer = new FileWriter(getClass().getSimpleName() + ".log", true);
                    try {
                        writer.write(line + System.getProperty("line.separator"));
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Failed to write the session log: " + e, e);
                }
            }
        }
        if (sessionListener != null) {
            sessionListener.addLine(line);
        } else {
            // Standard output is used only when no listener is set.
            System.out.println(line);
        }
    }
}
