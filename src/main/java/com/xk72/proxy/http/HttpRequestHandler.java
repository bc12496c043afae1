/*
 * Forwards one HTTP request over an open upstream connection, copies the response back to the
 * client, and then decides which connections survive. handle rewrites the request line and writes
 * the header and any body. It relays interim 100 responses and then the final one, calls
 * eventCompleted, and returns one of the three constants. Bodies are copied as they come, with
 * chunked framing kept; the static helpers parse status lines, Connection fields and body lengths.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ProxyServerBase;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends one request upstream and relays its response to the client.
 */
public class HttpRequestHandler {

    /** Both sides stay open for the next request. */
    public static final int KEEP_ALIVE = 1;
    /** The client session ends. */
    public static final int CLOSE_CLIENT = 2;
    /** The client stays open; the upstream connection was closed. */
    public static final int CLOSE_REMOTE = 0;

    private final ProxyServerBase proxyServer;
    private final ProxyEvent event;
    private final ProxyInputStream clientIn;
    private final ProxyOutputStream clientOut;
    private final RemoteConnection remoteConnection;
    private final boolean absoluteUrl;
    private final boolean clientKeepAlive;

    /**
     * @param absoluteUrl the full URL goes on the request line, as an external proxy wants it
     * @param clientKeepAlive the client connection may stay open for more requests
     */
    public HttpRequestHandler(ProxyServerBase proxyServer, ProxyEvent event, ProxyInputStream clientIn, ProxyOutputStream clientOut,
            RemoteConnection remoteConnection, boolean absoluteUrl, boolean clientKeepAlive) {
        this.proxyServer = proxyServer;
        this.event = event;
        this.clientIn = clientIn;
        this.clientOut = clientOut;
        this.remoteConnection = remoteConnection;
        this.absoluteUrl = absoluteUrl;
        this.clientKeepAlive = clientKeepAlive;
    }

    /**
     * Returns KEEP_ALIVE, CLOSE_CLIENT or CLOSE_REMOTE.
     */
    public int handle() throws IOException {
        HttpFields request = (HttpFields) event.getRequestHeader();
        // A missing version counts as HTTP/1.0, which keeps the connection open only on an
        // explicit keep-alive.
        String version = event.getProtocolVersion() != null ? event.getProtocolVersion() : "HTTP/1.0";
        String target = absoluteUrl ? event.getProtocol() + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + event.getFile() : event.getFile();
        request.setFirstLine(event.getMethod() + " " + target + " " + version);

        ProxyOutputStream remoteOut = remoteConnection.getOutputStream();
        ProxyInputStream remoteIn = remoteConnection.getInputStream();
        request.write(remoteOut);
        // A request with neither Transfer-Encoding nor Content-Length has length 0, so nothing is
        // read from the client.
        long requestLength = bodyLength(request);
        if (requestLength == -2) {
            relayChunked(clientIn, remoteOut);
        } else if (requestLength > 0) {
            relay(clientIn, remoteOut, requestLength);
        }
        // Flushed so that anything buffered reaches the server before the wait for a reply.
        remoteOut.flush();

        HttpFields response;
        int status;
        // Each 100 Continue is forwarded and flushed so the client sees it at once, and then the
        // next header is read. The loop ends at the first other status.
        do {
            try {
                response = new HttpFields();
                response.read(new HeaderInputStream(remoteIn));
            } catch (EOFException e) {
                // When a kept-alive connection closes without a response, it raises its own
                // exception type, apart from the failure of a fresh connection.
                if (event.isKeptAlive()) {
                    throw new RemoteServerClosedConnectionException("The remote server closed the kept-alive connection");
                }
                throw new IOException("The remote server closed the connection without a response");
            }
            status = parseStatus(response.getFirstLine());
            event.setStatus(status);
            response.write(clientOut);
            if (status == 100) {
                clientOut.flush();
            }
        } while (status == 100);

        boolean delimited = true;
        // HEAD responses and 1xx, 204 and 304 statuses carry no body.
        if (!"HEAD".equals(event.getMethod()) && status >= 200 && status != 204 && status != 304) {
            long responseLength = bodyLength(response);
            if (responseLength == -2) {
                relayChunked(remoteIn, clientOut);
            } else if (responseLength >= 0) {
                relay(remoteIn, clientOut, responseLength);
            } else {
                // With no length the body runs until the server closes, so the connection cannot
                // be kept.
                relay(remoteIn, clientOut, Long.MAX_VALUE);
                delimited = false;
            }
        }
        clientOut.flush();
        proxyServer.eventCompleted(event);

        // Gives CLOSE_CLIENT when the client may not stay open, when the body ended by close, or
        // when the request's version and Connection field deny keep-alive. Every result other than
        // KEEP_ALIVE closes the upstream connection.
        if (!clientKeepAlive || !delimited || !isKeepAlive(version, request)) {
            remoteConnection.close();
            return CLOSE_CLIENT;
        }
        // The response's version is the first word of its status line, for example HTTP/1.0 from
        // "HTTP/1.0 200 OK".
        if (!isKeepAlive(response.getFirstLine().split(" ")[0], response)) {
            remoteConnection.close();
            return CLOSE_REMOTE;
        }
        return KEEP_ALIVE;
    }

    /**
     * The status code of a status line, or IOException when it has none.
     */
    static int parseStatus(String statusLine) throws IOException {
        // "HTTP/1.1 200 OK" gives 200. A line with no second word, or with a non-numeric one,
        // raises a runtime exception, which is turned into an IOException.
        String[] parts = statusLine.split(" ");
        try {
            return Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new IOException("Invalid status line \"" + statusLine + "\"");
        }
    }

    /**
     * HTTP/1.1 stays open unless Connection says close; HTTP/1.0 only when it says keep-alive.
     */
    static boolean isKeepAlive(String version, HttpFields fields) {
        String connection = fields.getField("Connection");
        // Any version other than exactly HTTP/1.1 is treated as HTTP/1.0.
        if ("HTTP/1.1".equals(version)) {
            return connection == null || !connection.equalsIgnoreCase("close");
        }
        return connection != null && connection.equalsIgnoreCase("keep-alive");
    }

    /**
     * The body's length: -2 when chunked, -1 when not given, else Content-Length.
     */
    static long bodyLength(HttpFields fields) throws IOException {
        String encoding = fields.getField("Transfer-Encoding");
        if (encoding != null && encoding.toLowerCase().indexOf("chunked") != -1) {
            return -2;
        }
        String length = fields.getField("Content-Length");
        if (length == null) {
            // Without a length, a response reads to the end of the stream (-1) and a request has
            // no body (0).
            return fields.getFirstLine().startsWith("HTTP/") ? -1 : 0;
        }
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Invalid Content-Length \"" + length + "\"");
        }
    }

    /**
     * Copies up to length bytes, or to the end of the stream, at the server's throttled rate.
     */
    private void relay(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n == -1) {
                // Long.MAX_VALUE means read to the end, and it is never counted down, so the end
                // of the stream is normal only then.
                if (length == Long.MAX_VALUE) {
                    return;
                }
                throw new EOFException("The stream ended inside a body");
            }
            // Each block is throttled before it is written and flushed after, so the client sees
            // data as it arrives.
            proxyServer.throttle(n);
            out.write(buffer, 0, n);
            out.flush();
            if (length != Long.MAX_VALUE) {
                length -= n;
            }
        }
    }

    /**
     * Copies a chunked body as it is, through its last chunk and trailer.
     */
    private void relayChunked(ProxyInputStream in, ProxyOutputStream out) throws IOException {
        HeaderInputStream lines = new HeaderInputStream(in);
        while (true) {
            String sizeLine = lines.readLine();
            if (sizeLine == null) {
                throw new EOFException("The stream ended inside a chunked body");
            }
            out.writeAscii(sizeLine + "\r\n");
            // Chunk extensions are dropped only for parsing: "1a;x=y" gives hex 1a, which is 26
            // bytes, while the whole line has already been copied.
            String size = sizeLine.indexOf(';') != -1 ? sizeLine.substring(0, sizeLine.indexOf(';')) : sizeLine;
            long length;
            try {
                length = Long.parseLong(size.trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size \"" + sizeLine + "\"");
            }
            // This is the last chunk. Trailer lines are copied up to and including the empty line
            // that ends them; if the stream ends first, a final CRLF is still written.
            if (length == 0) {
                String trailer;
                do {
                    trailer = lines.readLine();
                    out.writeAscii((trailer != null ? trailer : "") + "\r\n");
                } while (trailer != null && trailer.length() > 0);
                return;
            }
            relay(in, out, length);
            // Consumes the CRLF after the chunk data and writes one in its place.
            lines.readLine();
            out.writeAscii("\r\n");
        }
    }
}
