package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Reads header lines one byte at a time, counting the bytes and noting when the first arrived.
 */
public class HeaderInputStream extends FilterInputStream {

    private long byteCount;
    private Date firstByteTime;

    public HeaderInputStream(ProxyInputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // One byte per read, so the header never takes more than it returns and the body stays
        // buffered in the stream below.
        int b = in.read();
        if (b != -1) {
            // True only for the first byte read.
            if (byteCount++ == 0) {
                firstByteTime = new Date();
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns at most one byte, for the same reason.
        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;
        return 1;
    }

    /**
     * Returns the next line without its CR LF, or null when the stream ends before any byte of it.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = read()) != -1 && b != '\n') {
            line.append((char) b);
        }
        // A last line without a newline is still returned.
        if (b == -1 && line.length() == 0) {
            return null;
        }
        // Only a trailing CR is stripped, so bare LF line ends work too.
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
            line.setLength(line.length() - 1);
        }
        return line.toString();
    }

    public long getByteCount() {
        return byteCount;
    }

    public Date getFirstByteTime() {
        return firstByteTime;
    }
}
