/*
 * Creates two self-signed RSA certificates, one for "localhost" used by two TLS upstreams and one
 * for "client", and starts the program with interception for localhost and a client certificate
 * for one upstream. Tests reach the upstreams through the program's HTTP proxy port with the
 * intercepting context from SSLContextFactory. They then check the certificate the program
 * generates, its cache on disk, the log line for a handshake with no request, and where a client
 * certificate is presented. TrustAllManager and CertificateCacheKey are also tested directly.
 * start must build client before calling upstream, which reads its certificate, and must set the
 * trust store properties before the program starts.
 */
package com.xk72.proxy.ssl;

import static com.xk72.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import com.xk72.charles.CharlesContext;

import java.io.*;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class SslProxyTest {

    /**
     * One password serves every key store, key entry and the trust store property below.
     */
    static final char[] PASS = "secret".toCharArray();
    static CharlesContext context;
    static KeyStore server, client;
    static int upstream, clientAuthUpstream;

    /** A self-signed certificate and key, with a subjectAltName and policies. */
    static KeyStore selfSigned(String cn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // nanoTime gives the two certificates different serial numbers.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal("CN=" + cn));
        gen.setSubjectDN(new X500Principal("CN=" + cn));
        // Starting validity a minute back means the certificate is already valid when first
        // checked.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        gen.setPublicKey(keyPair.getPublic());
        gen.setSignatureAlgorithm("SHA256WITHRSA");
        gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, cn)));
        // A policy extension whose absence from the intercepting copy is checked in
        // interceptsWithCertificatesFromItsCA.
        gen.addExtension(X509Extensions.CertificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4"))));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty key store.
        keyStore.load(null, PASS);
        // As the JDK's own certificate class, which its key managers expect
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(gen.generate(keyPair.getPrivate()).getEncoded()));
        keyStore.setKeyEntry("key", keyPair.getPrivate(), PASS, new Certificate[] { certificate });
        return keyStore;
    }

    /**
     * Writes the store as PKCS12 under PASS to a temporary file, whose path goes into system
     * properties or program settings.
     */
    static File store(KeyStore keyStore) throws Exception {
        File file = File.createTempFile("store", ".p12");
        FileOutputStream out = new FileOutputStream(file);
        keyStore.store(out, PASS);
        out.close();
        return file;
    }

    /** An upstream on its port answering each request with the client certificate's subject, or "none". */
    static int upstream(KeyStore serverKeys, boolean needClientAuth) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKeys, PASS);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, PASS);
        // Only the client certificate is trusted, so the static client key store must already be
        // set.
        trusted.setCertificateEntry("client", client.getCertificate("key"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Bound to the loopback address only, with a backlog of 50.
        final SSLServerSocket serverSocket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each asks for a client certificate; one refuses a client without one
        if (needClientAuth) {
            serverSocket.setNeedClientAuth(true);
        } else {
            serverSocket.setWantClientAuth(true);
        }
        // Each accepted connection gets its own thread. The loop ends when accept throws, and the
        // daemon flag keeps this thread from holding the JVM open.
        Thread accept = new Thread() {
            public void run() {
                while (true) {
                    try {
                        final SSLSocket socket = (SSLSocket) serverSocket.accept();
                        new Thread() {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
    }

    static void serve(SSLSocket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // Each blank line ends a request's headers and triggers one reply, so several requests
            // can share a connection; request bodies are never read.
            while ((line = in.readLine()) != null) {
                if (line.length() == 0) {
                    String peer;
                    try {
                        // With no client certificate, getPeerPrincipal throws
                        // SSLPeerUnverifiedException, an IOException, which gives "none".
                        peer = socket.getSession().getPeerPrincipal().getName();
                    } catch (IOException e) {
                        peer = "none";
                    }
                    // Content-Length counts characters, which equals the byte count for these
                    // ASCII names.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + peer.length() + "\r\n\r\n" + peer).getBytes());
                }
            }
            socket.close();
        } catch (IOException e) {
            // The client went away
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = selfSigned("localhost");
        client = selfSigned("client");
        upstream = upstream(server, false);
        // Both upstreams present the same localhost certificate and differ only in whether a
        // client certificate is required.
        clientAuthUpstream = upstream(server, true);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, PASS);
        trustStore.setCertificateEntry("upstream", server.getCertificate("key"));
        // The JVM's default trust store now holds only the upstream's certificate.
        System.setProperty("javax.net.ssl.trustStore", store(trustStore).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // Standard input is replaced with one line holding the key store password before the
        // program starts.
        System.setIn(new ByteArrayInputStream("secret\n".getBytes()));
        context = startProgram("ssl.enabled=true", "ssl.locations=localhost",
                "clientCertificate.1.location=localhost:" + clientAuthUpstream,
                "clientCertificate.1.path=" + store(client).getPath());
    }

    static HttpsURLConnection open(int port) throws Exception {
        URL url = new URL("https://localhost:" + port + "/a");
        // The connection goes through the program's HTTP proxy port, so the TLS session is made
        // with the program instead of the upstream.
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", httpPort(context))));
        // Uses the intercepting context from SSLContextFactory, not the JVM default, so the client
        // can accept the certificate the program generates.
        c.setSSLSocketFactory(SSLContextFactory.createInterceptingContext().getSocketFactory());
        return c;
    }

    static X509Certificate servedCertificate() throws Exception {
        HttpsURLConnection c = open(upstream);
        // "none" because this upstream only asks for a client certificate and none is configured
        // for it.
        assertEquals("none", new String(readAll(c.getInputStream())));
        // Index 0 is the leaf, the certificate generated for localhost.
        return (X509Certificate) c.getServerCertificates()[0];
    }

    @Test
    public void interceptsWithCertificatesFromItsCA() throws Exception {
        X509Certificate served = servedCertificate();
        // The program's CA is the issuer, and the subject is copied from upstream.
        assertEquals(context.getCACertificate().getSubjectX500Principal(), served.getIssuerX500Principal());
        assertEquals(new X500Principal("CN=localhost"), served.getSubjectX500Principal());
        // Copied from upstream's certificate but for policies and key identifiers, which are its own
        X509Certificate seed = (X509Certificate) server.getCertificate("key");
        assertEquals(seed.getSubjectAlternativeNames().toString(), served.getSubjectAlternativeNames().toString());
        assertNull(served.getExtensionValue(X509Extensions.CertificatePolicies.getId()));
        assertNotNull(served.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId()));
        assertEquals("SHA256withRSA", served.getSigAlgName());
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) served.getPublicKey()).getModulus().bitLength());
        String line = "GET https://localhost:" + upstream + "/a 200";
        assertEquals(line, awaitLine(line));
    }

    @Test
    public void keystoresAreCachedOnDiskAndReusedAfterARestart() throws Exception {
        X509Certificate served = servedCertificate();
        // The cached file must load as a key store of the default type under SSLContextFactory's
        // password, or load throws.
        File[] files = new File(context.getApplicationDataPath(), "certs").listFiles();
        KeyStore.getInstance(KeyStore.getDefaultType()).load(new FileInputStream(files[0]), SSLContextFactory.getPassword().toCharArray());
        // Clearing the static in-memory cache by reflection makes the next request read from disk.
        // An equal certificate shows the stored one was reused instead of a new one being
        // generated.
        Field cache = SSLContextFactory.class.getDeclaredField("keyStoreCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        assertEquals(served, servedCertificate());
    }

    @Test
    public void rejectedCertificateLeavesAFailure() throws Exception {
        Socket socket = new Socket("127.0.0.1", httpPort(context));
        String target = "localhost:" + upstream;
        // CONNECT opens a tunnel, and the handshake then closes without any request being sent
        // through it.
        exchange(socket, "CONNECT " + target + " HTTP/1.1\r\n\r\n");
        // Layers TLS over the existing tunnel socket, where autoClose true closes the tunnel along
        // with ssl.
        SSLSocket ssl = (SSLSocket) SSLContextFactory.createInterceptingContext().getSocketFactory().createSocket(socket, "localhost", 0, true);
        ssl.startHandshake();
        ssl.close();
        // The program logs the CONNECT as FAILED with the message for a handshake that sent no
        // request.
        assertTrue(awaitLine("CONNECT " + target + " FAILED").contains("No request was made. Possibly the SSL certificate was rejected."));
    }

    @Test
    public void presentsClientCertificateOnlyWhereConfigured() throws Exception {
        assertEquals("CN=client", new String(readAll(open(clientAuthUpstream).getInputStream())));
        // Asked twice, so the certificate is presented on a repeated request as well.
        assertEquals("CN=client", new String(readAll(open(clientAuthUpstream).getInputStream())));
        // servedCertificate asserts "none" for the other upstream, so the certificate goes only to
        // the configured location.
        servedCertificate();
    }

    @Test(expected = CertificateException.class)
    public void trustAllManagerChecksServerChains() throws Exception {
        // The self-signed client certificate is in no trust store, and the test expects
        // CertificateException.
        new TrustAllManager().checkServerTrusted(new X509Certificate[] { (X509Certificate) client.getCertificate("key") }, "RSA");
    }

    @Test(expected = SSLException.class)
    public void interceptingContextRefusesServersNeitherTrusts() throws Exception {
        // A freshly generated certificate that no store holds, reached directly and not through
        // the program.
        SSLSocket socket = (SSLSocket) SSLContextFactory.createInterceptingContext().getSocketFactory().createSocket("127.0.0.1", upstream(selfSigned("localhost"), false));
        socket.startHandshake();
    }

    @Test
    public void cacheKeysCompareBothParts() throws Exception {
        X500Principal a = new X500Principal("CN=a");
        X509Certificate c = (X509Certificate) client.getCertificate("key");
        // A separate but equal principal instance, so equality depends on value and not identity.
        CertificateCacheKey key = new CertificateCacheKey(new X500Principal("CN=a"), c);
        assertTrue(key.equals(new CertificateCacheKey(a, c)) && key.hashCode() == new CertificateCacheKey(a, c).hashCode());
        // A null certificate is allowed, and two such keys with the same principal are equal.
        assertEquals(new CertificateCacheKey(a, null), new CertificateCacheKey(a, null));
        // Keys differ when either the certificate or the principal differs.
        assertFalse(key.equals(new CertificateCacheKey(a, null)) || key.equals(new CertificateCacheKey(new X500Principal("CN=b"), c)));
    }
}
