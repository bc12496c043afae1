/*
 * Holds the program-wide state shared by the configuration, certificate authority, proxy servers
 * and window. The constructor publishes itself through a static field, and init must run before
 * start, because init builds the Configuration and ProxyManager that start uses and hands the
 * loaded or newly made CA to SSLContextFactory. start routes server log lines into addSessionLine,
 * starts the proxies, then, unless headless, builds the window on the event thread. Until frame is
 * set, and always when headless, addSessionLine and message print to the console instead of the
 * window.
 */
package com.xk72.charles;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.proxy.server.ProxyServerBase;
import com.xk72.proxy.ssl.ClientCertificateInstaller;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Joins the program: the configuration, the certificate authority, the proxy servers and the window.
 */
public class CharlesContext {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, kept long so multiples such as 3650
     * × DAY don't overflow int.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Protects both the CA keystore file and the key entry inside it.
     */
    private static final char[] CA_PASSWORD = "proxy-ca".toCharArray();
    /**
     * Volatile so a context built on one thread is seen by others calling getInstance; the most
     * recently constructed context wins.
     */
    private static volatile CharlesContext instance;
    private final boolean headless;
    private final FileManager fileManager = new FileManager();
    private final PKCS12CertificateLoader certificateLoader = new PKCS12CertificateLoader();
    private Configuration configuration;
    private ProxyManager proxyManager;
    private String applicationDataPath;
    private X509Certificate caCertificate;
    /**
     * Written on the event thread in start and read from server threads, hence volatile.
     */
    private volatile CharlesFrame frame;

    /** Creates the context; it becomes the one getInstance returns. */
    public CharlesContext(boolean headless) {
        this.headless = headless;
        // Published before init, so Configuration's constructor can already report a read error
        // through getInstance().error.
        instance = this;
    }

    public static CharlesContext getInstance() {
        return instance;
    }

    /** Loads the configuration and the certificate authority, and writes the configuration back at exit. */
    public void init() {
        // The charles.config system property replaces the default file in the .charles folder
        // under the user's home; that folder also receives ca.p12.
        String path = System.getProperty("charles.config");
        File file = path != null ? new File(path)
                : new File(new File(System.getProperty("user.home"), ".charles"), "charles.config");
        File folder = file.getAbsoluteFile().getParentFile();
        // The result is not checked; if the folder can't be made, Configuration.save finds no
        // directory and skips writing.
        folder.mkdirs();
        applicationDataPath = folder.getPath();
        configuration = new Configuration(file);
        proxyManager = new ProxyManager(configuration);
        try {
            loadCertificateAuthority(new File(folder, "ca.p12"));
        } catch (Exception e) {
            // A failed CA load is reported but startup goes on with caCertificate left null; with
            // no window yet the message goes to standard error.
            error(e);
        }
        SSLContextFactory.setCertificateInstaller(new ClientCertificateInstaller());
        // Saves the configuration when the JVM exits, including the exit that closing the main
        // window triggers.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                configuration.save();
            }
        });
    }

    /** Loads the CA certificate and key from the keystore file, or creates and saves them when it is missing. */
    private void loadCertificateAuthority(File file) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        PrivateKey key;
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, CA_PASSWORD);
            } finally {
                in.close();
            }
            key = (PrivateKey) keyStore.getKey("ca", CA_PASSWORD);
            caCertificate = (X509Certificate) keyStore.getCertificate("ca");
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            // The current time in the name and serial makes each generated CA distinct, e.g. now =
            // 1000 gives serial 1000 and a matching name.
            X500Principal name = new X500Principal("CN=Proxy CA " + now + ", O=Example Proxy Ltd");
            X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
            gen.setSerialNumber(BigInteger.valueOf(now));
            gen.setIssuerDN(name);
            gen.setSubjectDN(name);
            // Validity starts a day back, so a client whose clock runs up to a day behind still
            // accepts the certificate.
            gen.setNotBefore(new Date(now - DAY));
            // 3650 × 86,400,000 = 315,360,000,000 ms, about ten years.
            gen.setNotAfter(new Date(now + 3650 * DAY));
            gen.setPublicKey(keyPair.getPublic());
            gen.setSignatureAlgorithm("SHA256WITHRSA");
            // Marked critical and as a CA so certificates signed with this key can chain to it.
            gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            key = keyPair.getPrivate();
            // As the JDK's own certificate class: bouncycastle's needs its provider for the public key
            caCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(gen.generate(key).getEncoded()));
            // Loading with null initialises an empty keystore; entries can't be set on one that
            // was never loaded.
            keyStore.load(null, null);
            keyStore.setKeyEntry("ca", key, CA_PASSWORD, new Certificate[] { caCertificate });
            FileOutputStream out = new FileOutputStream(file);
            try {
                keyStore.store(out, CA_PASSWORD);
            } finally {
                out.close();
            }
        }
        // Reached on both paths, so the factory always gets the CA that is also on disk.
        SSLContextFactory.setCertificateAuthority(caCertificate, key);
    }

    /** Starts the configured proxy servers and opens the main window unless headless. */
    public void start() {
        // Set before the servers start so their earliest log lines already reach this context.
        ProxyServerBase.setSessionListener(new ProxyServerBase.SessionListener() {
            @Override
            public void addLine(String line) {
                addSessionLine(line);
            }
        });
        proxyManager.start();
        if (!headless) {
            try {
                // invokeAndWait makes start return only once frame is set; a failure building the
                // window is reported while the proxies keep running.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        CharlesFrame charlesFrame = new CharlesFrame();
                        charlesFrame.setVisible(true);
                        // Assigned after setVisible, so messages keep going to the console until
                        // the window is showing.
                        frame = charlesFrame;
                    }
                });
            } catch (Exception e) {
                error(e);
            }
        }
    }

    /** Adds a session line to the window, or prints it when there is none. */
    public void addSessionLine(String line) {
        // Read once into a local so the null check and the call use the same window.
        CharlesFrame charlesFrame = frame;
        if (charlesFrame != null) {
            charlesFrame.addSessionLine(line);
        } else {
            System.out.println(line);
        }
    }

    public void error(String message) {
        message(message, JOptionPane.ERROR_MESSAGE);
    }

    public void error(Throwable t) {
        error(t.toString());
    }

    public void info(String message) {
        message(message, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a message dialog over the window, or prints the message when there is none. */
    private void message(final String message, final int type) {
        final CharlesFrame charlesFrame = frame;
        if (charlesFrame == null) {
            (type == JOptionPane.ERROR_MESSAGE ? System.err : System.out).println(message);
            return;
        }
        // invokeLater keeps callers on server threads from blocking while the modal dialog is
        // open.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(charlesFrame, message, "Proxy", type);
            }
        });
    }

    /** Returns the main window, or null when none is shown. */
    CharlesFrame getFrame() {
        // Package-private; PKCS12CertificateLoader uses it to choose between a password dialog and
        // a console prompt.
        return frame;
    }

    public Configuration getConfiguration() {
        // Null until init has run.
        return configuration;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public PKCS12CertificateLoader getPKCS12CertificateLoader() {
        return certificateLoader;
    }

    public String getApplicationDataPath() {
        return applicationDataPath;
    }

    public X509Certificate getCACertificate() {
        // Null before init, and after init when the CA could not be loaded or created.
        return caCertificate;
    }
}
