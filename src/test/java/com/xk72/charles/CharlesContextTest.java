package com.xk72.charles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.xk72.proxy.ProxyTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharlesContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A headless start creates the CA once and reuses it afterwards. */
    @Test
    public void startsWithOneCertificateAuthority() throws Exception {
        File config = folder.newFile("charles.config");
        Files.write(config.toPath(), "proxy.port=0\n".getBytes());
        System.setProperty("charles.config", config.getPath());
        CharlesContext context = new CharlesContext(true);
        context.init();
        File ca = new File(config.getParentFile(), "ca.p12");
        assertTrue(ca.isFile());
        X509Certificate certificate = context.getCACertificate();
        assertNotNull(certificate);
        long modified = ca.lastModified();
        long length = ca.length();

        CharlesContext second = new CharlesContext(true);
        second.init();
        assertEquals(certificate, second.getCACertificate());
        assertEquals(modified, ca.lastModified());
        assertEquals(length, ca.length());
        System.clearProperty("charles.config");
    }

    /** Main opens each session file once the proxy listens; a missing one is reported, the config file is not opened. */
    @Test
    public void mainStartsBehindTheNoticeAndOpensSessionFiles() throws Exception {
        int port = ProxyTestSupport.freePort();
        File config = folder.newFile("charles.config");
        Files.write(config.toPath(), ("proxy.port=" + port + "\nstartup.checkUpdates=false\n").getBytes());
        File session = folder.newFile("saved.log");
        Files.write(session.toPath(), "GET http://a.test/ 200\n".getBytes());
        File missing = new File(folder.getRoot(), "missing.log");
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(System.out);
        try {
            Main.main(new String[] { "-headless", "-config", config.getPath(), session.getPath(), missing.getPath() });
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("charles.config");
        }
        String output = printed.toString();
        assertTrue(output, output.startsWith("Charles is shareware."));
        assertTrue(output, output.contains("HTTP proxy listening on port " + port));
        new Socket("127.0.0.1", port).close();
        assertTrue(output, output.contains("GET http://a.test/ 200"));
        assertTrue(output, output.contains("java.io.FileNotFoundException: " + missing.getPath()));
        assertFalse(output, output.contains("proxy.port="));
        CharlesContext.getInstance().getProxyManager().getHttpProxy().stop();
    }
}
