/*
 * Opens plain TCP upstream sockets for the proxy. connect goes straight to the target, or to the
 * external proxy, and leaves the request to be sent as usual. openTunnel asks an external proxy
 * for a CONNECT tunnel; on refusal it throws an exception that carries the proxy's reply and body.
 * Both methods record the event's own host and port through connected, so reuse checks compare
 * against the real target rather than the proxy.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP upstream connection, made directly or through the external proxy.
 */
public class ConnectRemoteConnection extends RemoteConnection {

    /**
     * The external proxy refused a CONNECT; the buffer holds its reply.
     */
    public static class ExternalProxyNegotiationException extends IOException {
        /**
         * The refusing proxy's status line, fields and any Content-Length body, ready to hand on.
         */
        private final byte[] buffer;

        public ExternalProxyNegotiationException(String message, byte[] buffer) {
            super(message);
            this.buffer = buffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    /**
     * The TCP socket that open created. close shuts it after the base class closes socket, so it
     * is closed even when socket refers to another object.
     */
    protected Socket rawSocket;
    protected boolean skipHandshake;

    public ConnectRemoteConnection(ProxyServer proxyServer) {
        super(proxyServer);
    }

    /**
     * Connects to the event's host and port, or to the external proxy when one is in use.
     */
    @Override
    public void connect(ProxyEvent event) throws IOException {
        if (proxyServer.usesExternalProxy(event.getHost(), event.getProtocol())) {
            open(event, proxyServer.getExternalProxyHost(), proxyServer.getExternalProxyPort());
        } else {
            open(event, event.getHost(), event.getPortOrDefault());
        }
        connected(event);
    }

    /**
     * Opens rawSocket to the event's host and port, through the external proxy by a CONNECT when
     * one is in use.
     */
    public void openTunnel(ProxyEvent event, ProxyEvent outerEvent) throws IOException {
        if (!proxyServer.usesExternalProxy(event.getHost(), event.getProtocol())) {
            open(event, event.getHost(), event.getPortOrDefault());
        } else {
            open(event, proxyServer.getExternalProxyHost(), proxyServer.getExternalProxyPort());
            String target = event.getHost() + ":" + event.getPortOrDefault();
            // The request line and the Host field both name host:port with the default filled in,
            // for example "CONNECT example.com:443 HTTP/1.1". The flush is needed because out is
            // buffered.
            out.writeAscii("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n");
            out.flush();
            HeaderInputStream headerIn = new HeaderInputStream(in);
            HttpFields reply = new HttpFields();
            reply.read(headerIn);
            // parseStatus throws IOException when the reply's first line has no numeric code.
            int status = HttpRequestHandler.parseStatus(reply.getFirstLine());
            if (status != 200) {
                // The reply and its body are handed on as they came
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                reply.write(new ProxyOutputStream(buffer));
                String length = reply.getField("Content-Length");
                if (length != null) {
                    // Reads at most Content-Length bytes of body, and stops early if the proxy
                    // closes the stream.
                    int remaining = Integer.parseInt(length.trim());
                    byte[] b = new byte[4096];
                    int n;
                    while (remaining > 0 && (n = in.read(b, 0, Math.min(b.length, remaining))) != -1) {
                        buffer.write(b, 0, n);
                        remaining -= n;
                    }
                }
                // Closed before throwing, so the refused socket is not left open.
                close();
                throw new ExternalProxyNegotiationException("The external proxy refused: " + reply.getFirstLine(), buffer.toByteArray());
            }
        }
        connected(event);
    }

    private void open(ProxyEvent event, String host, int port) throws IOException {
        long start = System.currentTimeMillis();
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port));
        // The timing also covers building the address, which resolves the host name, so the
        // duration includes the lookup.
        event.setConnectDuration(System.currentTimeMillis() - start);
        rawSocket = s;
        socket = s;
        in = new ProxyInputStream(s.getInputStream());
        // Output is buffered, so writers must flush before waiting for a reply.
        out = new ProxyOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    @Override
    public void close() {
        super.close();
        if (rawSocket != null) {
            try {
                rawSocket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
