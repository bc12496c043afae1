package com.xk72.proxy;

/**
 * A request that ends with nothing written back to the client.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * Because it is a ProxyException, it passes through any method that declares IOException.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
