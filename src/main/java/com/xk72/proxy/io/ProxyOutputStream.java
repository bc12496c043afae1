package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that passes whole arrays on and writes ASCII text.
 */
public class ProxyOutputStream extends FilterOutputStream {

    public ProxyOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The superclass would write one byte at a time; this passes the whole range on.
        out.write(b, off, len);
    }

    public void writeAscii(String s) throws IOException {
        // ISO-8859-1 maps each character below 256 to exactly one byte.
        out.write(s.getBytes("ISO-8859-1"));
    }
}
