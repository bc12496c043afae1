package com.xk72.charles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharlesContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A headless start creates the CA once, reuses it afterwards and listens for HTTP proxy clients. */
    @Test
    public void startsWithOneCertificateAuthority() throws Exception {
        File config = folder.newFile("charles.config");
        FileWriter out = new FileWriter(config);
        out.write("proxy.port=0\n");
        out.close();
        System.setProperty("charles.config", config.getPath());
        CharlesContext context = new CharlesContext(true);
        context.init();
        context.start();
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

        int port = context.getProxyManager().getHttpProxy().getPort();
        assertTrue(port > 0);
        new Socket("127.0.0.1", port).close();
        context.getProxyManager().getHttpProxy().stop();
        System.clearProperty("charles.config");
    }

    @Test(expected = IOException.class)
    public void openFileFailsForMissingFile() throws IOException {
        new FileManager().openFile(new File(folder.getRoot(), "missing.log"));
    }
}
