/*
 * Wraps a socket that is already connected so that a socket layered over it, such as a TLS socket,
 * reads from the given ProxyInputStream. Bytes already pulled into that stream's buffer, such as a
 * peeked first byte, are therefore read first rather than lost. Output, addresses, timeouts,
 * shutdown and close go to the wrapped socket. The base Socket behind this object is never
 * connected, so any method not overridden here acts on that unconnected base; a method a layered
 * socket needs must be added as a delegate.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A connected socket whose input is a stream that has already buffered some of its bytes, so a
 * layered socket (such as TLS) reads those bytes first. Everything else goes to the socket.
 */
public class BufferedSocket extends Socket {

    /**
     * Holds the real connection; every delegated call and close act on it.
     */
    private final Socket socket;
    private final ProxyInputStream in;

    public BufferedSocket(Socket socket, ProxyInputStream in) {
        this.socket = socket;
        this.in = in;
    }

    @Override
    public InputStream getInputStream() {
        // Returns the buffered stream rather than the socket's own, so bytes already buffered are
        // read before new ones.
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped socket; the input stream is not closed separately here.
        socket.close();
    }
}
