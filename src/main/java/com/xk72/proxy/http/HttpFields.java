package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * An HTTP header block, read from a stream and written out for forwarding.
 */
public class HttpFields extends Fields {

    /**
     * The line is stored as given, without CRLF; write() adds the line ending.
     */
    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * Reads the first line and the fields up to the empty line. Throws EOFException when the
     * stream ends before a first line.
     */
    public void read(HeaderInputStream in) throws IOException {
        // A stream that ends partway through the fields still leaves the fields read so far, with
        // no error.
        String line = in.readLine();
        // Empty lines between messages are skipped
        while (line != null && line.length() == 0) {
            line = in.readLine();
        }
        if (line == null) {
            throw new EOFException("The stream ended before a header");
        }
        firstLine = line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // A folded line that comes before any field is handled as an ordinary line.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.isEmpty()) {
                // A folded line continues the previous field
                String[] last = fields.get(fields.size() - 1);
                // Continuation lines are joined with a single space, so write() puts the value on
                // one line.
                last[1] = last[1] + " " + line.trim();
            } else {
                int colon = line.indexOf(':');
                // A line with no colon, or one that starts with a colon, is dropped.
                if (colon > 0) {
                    addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
    }

    public void write(ProxyOutputStream out) throws IOException {
        StringBuilder header = new StringBuilder();
        // Every line ends with CRLF, and an empty line closes the block.
        header.append(firstLine).append("\r\n");
        for (int i = 0; i < fields.size(); i++) {
            String[] field = fields.get(i);
            header.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        header.append("\r\n");
        out.writeAscii(header.toString());
    }
}
