package com.xk72.proxy.http;

import java.io.IOException;

/**
 * A kept-alive upstream connection closed before it answered.
 */
public class RemoteServerClosedConnectionException extends IOException {

    /**
     * The handler records this failure without writing an error page.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
