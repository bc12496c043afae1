package com.xk72.proxy.http;

import static com.xk72.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HeaderInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.ssl.handler.SslConnectionSettings;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpProxyTest {

    static CharlesContext context;
    static HttpServer origin;
    static int port;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        context = startProgram();
        origin = origin();
        port = httpPort(context);
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    static String fetch(String url, byte[] body, boolean chunked) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        if (body != null) {
            c.setDoOutput(true);
            if (chunked) {
                c.setChunkedStreamingMode(1000);
            }
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        return new String(readAll(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
    }

    @Test
    public void getAndPostBodiesArriveWholeAndAreRecorded() throws Exception {
        assertEquals("GET host=127.0.0.1:" + origin.getAddress().getPort() + " referer=null body=0", fetch(base + "/a?q=1", null, false));
        assertEquals(base + "/a?q=1 200", awaitLine("GET " + base + "/a").substring(4));
        assertTrue(fetch(base + "/p", new byte[70000], false).endsWith("body=70000"));
        assertTrue(fetch(base + "/c", new byte[70000], true).endsWith("body=70000"));
        assertEquals(100000, fetch(base + "/bytes/100000", null, false).length());
    }

    @Test
    public void keptAliveClientSendsSeveralRequests() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        String request = "GET " + base + "/k HTTP/1.1\r\nHost: x\r\n\r\n";
        assertTrue(exchange(socket, request).endsWith("body=0"));
        assertTrue(exchange(socket, request).endsWith("body=0"));
        socket.getOutputStream().write(("GET " + base + "/chunked HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes());
        String chunked = new String(readAll(socket.getInputStream()));
        assertTrue(chunked, chunked.contains("Transfer-encoding: chunked") && chunked.endsWith("\r\n0\r\n\r\n"));
        socket.close();
    }

    @Test
    public void failuresAnswerErrorPages() throws Exception {
        assertTrue(fetch("http://nohost.invalid/", null, false).contains("could not be resolved"));
        assertTrue(awaitLine("GET http://nohost.invalid/ FAILED java.net.UnknownHostException") != null);
        int closed = freePort();
        assertTrue(fetch("http://127.0.0.1:" + closed + "/", null, false).contains("Could not connect"));
        Socket socket = new Socket("127.0.0.1", port);
        assertTrue(exchange(socket, "GET /not-absolute HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"));
    }

    @Test
    public void connectTunnelsBothWays() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        String target = "127.0.0.1:" + origin.getAddress().getPort();
        assertEquals("HTTP/1.0 200 Connection established\r\n\r\n", exchange(socket, "CONNECT " + target + " HTTP/1.1\r\n\r\n"));
        assertTrue(exchange(socket, "GET /t HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n").endsWith("body=0"));
        socket.close();
        assertEquals("CONNECT " + target + " 200 [SSL Proxying disabled in Proxy Settings]", awaitLine("CONNECT " + target));
    }

    @Test
    public void throttlingSlowsRelayedBytes() throws Exception {
        long start = System.nanoTime();
        fetch(base + "/bytes/65536", null, false);
        long fast = System.nanoTime() - start;
        context.getProxyManager().setThrottling(true);
        start = System.nanoTime();
        fetch(base + "/bytes/65536", null, false);
        long slow = System.nanoTime() - start;
        context.getProxyManager().setThrottling(false);
        assertTrue(slow + " vs " + fast, slow > 5 * fast && slow > 800000000L);
    }

    @Test
    public void externalProxyCarriesRequestsAndItsRefusals() throws Exception {
        SslConnectionSettings first = new SslConnectionSettings();
        first.setExternalProxy("127.0.0.1", port);
        first.start(0);
        Socket socket = new Socket("127.0.0.1", first.getPort());
        assertTrue(exchange(socket, "GET " + base + "/e HTTP/1.1\r\n\r\n").endsWith("body=0"));
        socket = new Socket("127.0.0.1", first.getPort());
        String reply = exchange(socket, "CONNECT 127.0.0.1:" + freePort() + " HTTP/1.1\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 502") && reply.contains("Could not connect"));
        first.stop();
    }

    @Test
    public void updateHostResolvesUnlessAnExternalProxyDoes() throws Exception {
        SslConnectionSettings server = new SslConnectionSettings();
        ProxyEvent event = new ProxyEvent(server);
        event.setHost("nohost.invalid");
        try {
            server.updateHost(event);
            fail();
        } catch (UnknownHostException e) {
            server.setExternalProxy("127.0.0.1", port);
            server.updateHost(event);
        }
    }

    @Test
    public void headersParseFoldedLinesAndCaseInsensitiveNames() throws Exception {
        HttpFields fields = new HttpFields();
        fields.read(new HeaderInputStream(new ProxyInputStream(new ByteArrayInputStream(
                "\r\nGET / HTTP/1.1\r\nX-A: 1\r\n  2\r\nx-a: 3\r\nHost: h\r\n\r\nrest".getBytes()))));
        assertEquals("GET / HTTP/1.1", fields.getFirstLine());
        assertEquals("1 2", fields.getField("x-A"));
        fields.removeField("X-A");
        assertNull(fields.getField("x-a"));
        assertEquals("h", fields.getField("HOST"));
        try {
            new HttpFields().read(new HeaderInputStream(new ProxyInputStream(new ByteArrayInputStream("\r\n".getBytes()))));
            fail();
        } catch (EOFException e) {
            // The stream ended before a first line
        }
    }

    @Test
    public void keepAliveAndBodyLengthRules() throws Exception {
        HttpFields fields = new HttpFields();
        fields.setFirstLine("HTTP/1.1 200 OK");
        assertTrue(HttpRequestHandler.isKeepAlive("HTTP/1.1", fields));
        assertFalse(HttpRequestHandler.isKeepAlive("HTTP/1.0", fields));
        assertEquals(-1, HttpRequestHandler.bodyLength(fields));
        fields.addField("Connection", "Keep-Alive");
        fields.addField("Content-Length", "12");
        assertTrue(HttpRequestHandler.isKeepAlive("HTTP/1.0", fields));
        assertEquals(12, HttpRequestHandler.bodyLength(fields));
        fields.addField("Transfer-Encoding", "chunked");
        assertEquals(-2, HttpRequestHandler.bodyLength(fields));
        fields.removeField("Connection");
        fields.addField("Connection", "close");
        assertFalse(HttpRequestHandler.isKeepAlive("HTTP/1.1", fields));
        fields.setFirstLine("GET / HTTP/1.1");
        fields.removeField("Transfer-Encoding");
        fields.removeField("Content-Length");
        assertEquals(0, HttpRequestHandler.bodyLength(fields));
    }
}
