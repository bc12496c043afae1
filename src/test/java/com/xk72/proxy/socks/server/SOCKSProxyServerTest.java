/*
 * Runs a SOCKSProxyServer on a free port in front of a local HTTP origin, and drives it with
 * hand-built SOCKS 4, 4a and 5 byte sequences. send writes a request and reads a reply of fixed
 * length, and socks5 uses it for the greeting and the connect, checking that both succeed. The
 * tests share one server; refusalsGetTheProtocolsReplies changes its allowed ports and
 * authentication setting and puts them back before it ends, so the other tests see the defaults
 * again.
 */
package com.xk72.proxy.socks.server;

import static com.xk72.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class SOCKSProxyServerTest {

    static SOCKSProxyServer server;
    static HttpServer origin;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        origin = origin();
        port = origin.getAddress().getPort();
        server = new SOCKSProxyServer();
        // Port 0 lets the server pick a free port, which the tests read back through getPort.
        server.start(0);
        collectLines();
    }

    /** Writes the bytes, then reads up to n reply bytes (fewer when the server closes). */
    static byte[] send(Socket socket, int n, int... bytes) throws IOException {
        byte[] request = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            request[i] = (byte) bytes[i];
        }
        socket.getOutputStream().write(request);
        byte[] reply = new byte[n];
        int read = new DataInputStream(socket.getInputStream()).read(reply);
        // When fewer than n bytes come in one read, only their count survives: the result is a
        // zero-filled array of that length, and -1 at end of stream gives an empty array, which
        // tests use to detect a closed connection.
        return read == n ? reply : new byte[Math.max(read, 0)];
    }

    static Socket socks5(int... request) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        // Greeting 5, 1, 0 offers one method, no authentication, and the reply 5, 0 accepts it.
        assertArrayEquals(new byte[] { 5, 0 }, send(socket, 2, 5, 1, 0));
        // Byte 1 of the ten-byte connect reply is the status, and 0 means success.
        assertEquals(0, send(socket, 10, request)[1]);
        return socket;
    }

    @Test
    public void socks5ProxiesAndLogsHttp() throws Exception {
        // Version 5, CONNECT, reserved, address type 3 for a domain name, its length 9, the name,
        // then the port as high byte and low byte.
        Socket socket = socks5(5, 1, 0, 3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', port >> 8, port & 255);
        assertTrue(exchange(socket, "GET /s5 HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").endsWith("body=0"));
        String line = "GET http://127.0.0.1:" + port + "/s5 200";
        assertEquals(line, awaitLine(line));
        // The same line must also appear in SOCKSProxyServer.log in the working directory.
        assertTrue(new String(Files.readAllBytes(new File("SOCKSProxyServer.log").toPath())).contains(line));
    }

    @Test
    public void socks4And4aUseTheTargetWithoutAHostHeader() throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        assertEquals(90, send(socket, 8, 4, 1, port >> 8, port & 255, 127, 0, 0, 1, 0)[1]);
        assertTrue(exchange(socket, "GET /s4 HTTP/1.0\r\n\r\n").endsWith("GET host=127.0.0.1:" + port + " referer=null body=0"));
        socket = new Socket("127.0.0.1", server.getPort());
        assertEquals(90, send(socket, 8, 4, 1, port >> 8, port & 255, 0, 0, 0, 1, 0, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0)[1]);
        assertTrue(exchange(socket, "GET /s4a HTTP/1.0\r\n\r\n").endsWith("GET host=localhost:" + port + " referer=null body=0"));
    }

    @Test
    public void tlsClientIsTunnelledWithoutAConnectReply() throws Exception {
        Socket socket = socks5(5, 1, 0, 1, 127, 0, 0, 1, port >> 8, port & 255);
        // The origin answers the TLS record as a bad HTTP request; nothing comes before its reply
        assertTrue(new String(send(socket, 8, 22, 3, 1, 0, 1, 0, '\r', '\n', '\r', '\n')).startsWith("HTTP/1.1"));
    }

    @Test
    public void refusalsGetTheProtocolsReplies() throws Exception {
        // Version 9 is neither 4 nor 5; the server closes without a reply, so send returns an
        // empty array.
        assertEquals(0, send(new Socket("127.0.0.1", server.getPort()), 2, 9).length);
        Socket socket = new Socket("127.0.0.1", server.getPort());
        send(socket, 2, 5, 1, 0);
        // The refusal of an IPv6 address waits until the whole request is read
        socket.setSoTimeout(300);
        try {
            // Address type 4 means IPv6, so the server waits for 16 address bytes and a port, and
            // this read times out.
            send(socket, 10, 5, 1, 0, 4);
            fail();
        } catch (SocketTimeoutException e) {
            // The remaining 16 address bytes and port 80 complete the request, and status 8
            // refuses the address type.
            assertEquals(8, send(socket, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 80)[1]);
        }
        socket = new Socket("127.0.0.1", server.getPort());
        send(socket, 2, 5, 1, 0);
        // Command 2 is BIND, refused with status 7.
        assertEquals(7, send(socket, 10, 5, 2, 0, 1, 127, 0, 0, 1, 0, 80)[1]);
        server.setAllowedPorts(new int[] { 80 });
        socket = new Socket("127.0.0.1", server.getPort());
        send(socket, 2, 5, 1, 0);
        // With only port 80 allowed, a connect to the origin's port is refused with status 2.
        assertEquals(2, send(socket, 10, 5, 1, 0, 1, 127, 0, 0, 1, port >> 8, port & 255)[1]);
        server.setAllowedPorts(null);
        server.setRequireAuth(true);
        // Once authentication is required, offering only "no authentication" gets 0xFF, meaning no
        // acceptable method.
        assertArrayEquals(new byte[] { 5, (byte) 0xFF }, send(new Socket("127.0.0.1", server.getPort()), 2, 5, 1, 0));
        // SOCKS4 has no authentication step, so the request is rejected with status 91.
        assertEquals(91, send(new Socket("127.0.0.1", server.getPort()), 8, 4, 1, 0, 80, 127, 0, 0, 1, 0)[1]);
        socket = new Socket("127.0.0.1", server.getPort());
        assertArrayEquals(new byte[] { 5, 2 }, send(socket, 2, 5, 1, 2));
        // Subnegotiation version 1 with user "u" and password "p"; reply 1, 0 means accepted.
        assertArrayEquals(new byte[] { 1, 0 }, send(socket, 2, 1, 1, 'u', 1, 'p'));
        server.setRequireAuth(false);
    }
}
