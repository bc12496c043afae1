package com.xk72.proxy;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one accepted client connection. A server calls it on a thread of its own.
 */
public interface ProxyHandler {
    /**
     * Implementations may block on the socket, since each call runs on a thread of its own.
     */
    void handle(Socket socket) throws IOException;
}
