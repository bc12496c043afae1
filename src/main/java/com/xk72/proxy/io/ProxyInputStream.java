package com.xk72.proxy.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that can wait for data and peek at the next byte without consuming it.
 */
public class ProxyInputStream extends BufferedInputStream {

    public ProxyInputStream(InputStream in) {
        // An 8192-byte buffer.
        super(in, 8192);
    }

    /**
     * Blocks until at least one byte is buffered, or the stream has ended.
     */
    public void waitForData() throws IOException {
        peek();
    }

    /**
     * Returns the next byte without consuming it, or -1 at the end of the stream.
     */
    public synchronized int peek() throws IOException {
        // Mark, read and reset leave the byte in the buffer; synchronized so no other read can
        // slip in between.
        mark(1);
        int b = read();
        reset();
        return b;
    }

    /**
     * True when bytes have been read from the underlying stream but not yet from this one.
     */
    public synchronized boolean hasBufferedData() {
        // count and pos are the buffer's fill level and read position.
        return count > pos;
    }
}
