package com.xk72.proxy;

import java.io.IOException;

/**
 * A request that the proxy cannot handle.
 */
public class ProxyException extends IOException {

    /**
     * It extends IOException, so it travels through the same throws clauses as stream failures.
     */
    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
