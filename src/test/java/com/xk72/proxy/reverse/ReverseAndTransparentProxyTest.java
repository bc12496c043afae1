/*
 * Starts the proxy program once with three reverse-proxy listeners and one transparent listener,
 * then sends raw HTTP and TLS bytes to each and checks what reaches the other side. Reverse
 * listeners 1 and 2 both point at the local HTTP origin, and only 2 keeps the client's Host
 * header. Listener 3 points at a bare ServerSocket, so a test can read the forwarded bytes exactly
 * as they arrive. Every test shares the ports and the single running program set up in start, and
 * none changes that setup.
 */
package com.xk72.proxy.reverse;

import static com.xk72.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReverseAndTransparentProxyTest {

    static HttpServer origin;
    static ServerSocket raw;
    static int reverse, preserving, tls, transparent;
    static String remote;

    @BeforeClass
    public static void start() throws Exception {
        origin = origin();
        // Port 0 binds any free port; the TLS test accepts from this socket by hand, so nothing
        // here answers until it does.
        raw = new ServerSocket(0);
        remote = "127.0.0.1:" + origin.getAddress().getPort();
        reverse = freePort();
        preserving = freePort();
        tls = freePort();
        transparent = freePort();
        // Settings go in as key=value strings, and the number in reverse.N ties a listener's port,
        // remote and preserveHost together.
        startProgram("reverse.1.port=" + reverse, "reverse.1.remote=" + remote, "reverse.2.port=" + preserving, "reverse.2.remote=" + remote,
                "reverse.2.preserveHost=true", "reverse.3.port=" + tls, "reverse.3.remote=127.0.0.1:" + raw.getLocalPort(), "transparent.port=" + transparent);
    }

    /**
     * Connection: close asks the server to end the connection after one reply.
     */
    static String get(int port, String host, String referer) throws Exception {
        return exchange(new Socket("127.0.0.1", port), "GET /a HTTP/1.1\r\nHost: " + host + "\r\nReferer: " + referer + "\r\nConnection: close\r\n\r\n");
    }

    @Test
    public void reverseProxyAnswersForTheRemote() throws Exception {
        // The Host sent names the proxy's own port, yet the expected reply shows the remote, so
        // the reverse proxy rewrites Host to its remote.
        assertTrue(get(reverse, "127.0.0.1:" + reverse, "null").endsWith("GET host=" + remote + " referer=null body=0"));
        assertEquals("GET http://" + remote + "/a 200", awaitLine("GET http://" + remote + "/a"));
    }

    @Test
    public void hostAndRefererRules() throws Exception {
        String local = "http://127.0.0.1:" + reverse + "/page";
        // A Referer naming the proxy's own address is rewritten to the remote, while one naming
        // another address, port 9 here, passes unchanged.
        assertTrue(get(reverse, "x", local).endsWith("referer=http://" + remote + "/page body=0"));
        assertTrue(get(reverse, "x", "http://127.0.0.1:9/page").endsWith("referer=http://127.0.0.1:9/page body=0"));
        String kept = "http://127.0.0.1:" + preserving + "/page";
        // With preserveHost on, both Host and Referer reach the origin exactly as the client sent
        // them.
        assertTrue(get(preserving, "kept.test", kept).endsWith("host=kept.test referer=" + kept + " body=0"));
    }

    @Test
    public void tlsClientIsTunnelledWithoutAConnectReply() throws Exception {
        Socket client = new Socket("127.0.0.1", tls);
        // These three bytes begin a TLS handshake record; the proxy must forward them upstream
        // without first answering as it would to an HTTP request.
        client.getOutputStream().write(new byte[] { 22, 3, 1 });
        Socket upstream = raw.accept();
        InputStream in = upstream.getInputStream();
        assertArrayEquals(new byte[] { 22, 3, 1 }, new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
        // A byte written back from upstream reaching the client shows that the tunnel carries data
        // both ways.
        upstream.getOutputStream().write('!');
        assertEquals('!', client.getInputStream().read());
    }

    @Test
    public void transparentProxyForwardsToTheHostHeader() throws Exception {
        // The transparent listener has no configured remote and connects to whatever the Host
        // header names.
        assertTrue(get(transparent, remote, "null").endsWith("GET host=" + remote + " referer=null body=0"));
    }
}
