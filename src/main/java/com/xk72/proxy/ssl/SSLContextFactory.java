/*
 * Builds SSL contexts for the proxy. It makes contexts that present a certificate minted on demand
 * for a host or copied from a real certificate and signed by the CA set through
 * setCertificateAuthority. It also makes contexts that present configured client certificates to
 * upstream servers, and an intercepting context whose trust managers are given the CA. Minted key
 * stores are cached in memory; ones seeded from a real certificate are also written under the
 * application data certs folder and reloaded from there. setCertificateAuthority must run first,
 * because it sets the CA and derives the password every key store here uses.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.util.DigestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class SSLContextFactory {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLContextFactory");

    private static String KEY_ALGORITHM = "RSA";

    private static String SIGNATURE_ALGORITHM = "SHA256WITHRSA";

    private static final int V3_VERSION = 3;
    /**
     * The chain holds the leaf certificate first and the CA certificate second.
     */
    private static final int CHAIN_LENGTH = 2;

    /**
     * This password is derived from the CA and protects every key store and key this class creates
     * or reads. A store persisted under a different CA therefore fails to load and is regenerated.
     */
    private static char[] password;

    /**
     * Keyed by a CertificateCacheKey built from the subject and the seed certificate, which is
     * null for host-based contexts. Every access synchronizes on the map itself.
     */
    private static Map<CertificateCacheKey, KeyStore> keyStoreCache = new HashMap<CertificateCacheKey, KeyStore>();

    /**
     * Starts at the clock time in milliseconds and rises by one for each context requested, even
     * when the key store comes from the cache.
     */
    private static long serialCounter = System.currentTimeMillis();

    private static X509Certificate caCertificate;

    private static PrivateKey caPrivateKey;

    /**
     * When this is null, createServerContext presents no client certificates.
     */
    private static ClientCertificateInstaller certificateInstaller;

    public static void setCertificateInstaller(ClientCertificateInstaller installerClass) {
        certificateInstaller = installerClass;
    }

    public static SSLContext createContextForHost(String host) {
        // The subject is a fixed distinguished name with the host as common name. With no seed,
        // these stores are cached only in memory, never on disk.
        return createContextForName("CN=" + host + ", C=NZ, O=Example Proxy Ltd, OU=Charles");
    }

    private static SSLContext createContextForName(String name) {
        // 1000*60*60*24*30 ms is 30 days, so validity runs from 30 days ago to 365 days ahead. The
        // long literals keep the 365-day product (31,536,000,000) from overflowing int.
        return createContext(new X500Principal(name), new Date(System.currentTimeMillis() - 1000l * 60l * 60l
                * 24l * 30l), new Date(System.currentTimeMillis() + 1000l * 60l * 60l * 24l * 365l),
                null);
    }

    public static void setCertificateAuthority(X509Certificate caCertificate, PrivateKey caPrivateKey) {
        SSLContextFactory.caPrivateKey = caPrivateKey;
        SSLContextFactory.caCertificate = caCertificate;
        // The SHA-1 digest of a fixed prefix plus the CA's subject, issuer and serial becomes the
        // password, so the same CA yields the same password on every run.
        String s = "2" + caCertificate.getSubjectDN() + caCertificate.getIssuerDN() + caCertificate.getSerialNumber();
        password = DigestUtil.digest(s, "SHA-1").toCharArray();
    }

    public static String getPassword() {
        // Throws NullPointerException until setCertificateAuthority has set the password.
        return new String(password);
    }

    public static SSLContext createContextForCertificate(X509Certificate certificate) {
        // Mirrors a real certificate's subject and validity. Passing it as the seed makes the
        // result persist on disk and carry its copyable extensions.
        return createContext(certificate.getSubjectX500Principal(), certificate.getNotBefore(),
                certificate.getNotAfter(), certificate);
    }

    private static SSLContext createContext(X500Principal principal, Date notBefore, Date notAfter,
            X509Certificate seedCertificate) {
        return generateContext(principal, BigInteger.valueOf(serialCounter++), notBefore, notAfter,
                seedCertificate);
    }

    private static SSLContext generateContext(X500Principal principal, BigInteger serialNumber,
            Date notBefore, Date notAfter, X509Certificate seedCertificate) {

        try {
            try {
                KeyStore keyStore = null;

                synchronized (keyStoreCache) {
                    keyStore = keyStoreCache.get(new CertificateCacheKey(principal, seedCertificate));
                }

                if (keyStore == null) {
                    keyStore = loadKeyStore(principal, seedCertificate);
                }

                if (keyStore == null) {
                    // The lookup order is memory cache, then disk, then generation, and only
                    // generation needs the CA. Without the CA, this IOException reaches the caller
                    // unchecked through sneakyThrow.
                    if (caCertificate == null || caPrivateKey == null) {
                        throw new IOException("SSLContextFactory does not have a CA certificate set");
                    }

                    // generate the key pair
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
                    // A fresh 2048-bit RSA key pair is generated for every certificate that is not
                    // found in the cache or on disk.
                    generator.initialize(2048);
                    KeyPair keyPair = generator.generateKeyPair();

                    // This Signature instance only supplies the provider name passed to the
                    // generator.
                    Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                    X509Certificate x509Cert = null;

                    int version;
                    if (seedCertificate != null) {
                        // A seed of version 1 or 2 selects the v1 generator, which carries no
                        // extensions.
                        version = seedCertificate.getVersion();
                    } else {
                        version = V3_VERSION; // default version 3
                    }
                    if (version == V3_VERSION) {
                        // generate the certificate
                        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
                        gen.setSerialNumber(serialNumber);
                        gen.setIssuerDN(caCertificate.getSubjectX500Principal());
                        gen.setSubjectDN(principal);
                        gen.setNotBefore(notBefore);
                        gen.setNotAfter(notAfter);
                        gen.setPublicKey(keyPair.getPublic());
                        gen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);

                        if (seedCertificate != null) {
                            // Seed extensions are copied first. isCopyableExtension keeps out the
                            // seed's own key identifiers, so the identifiers added next describe
                            // the CA and the new key.
                            copyExtensions(seedCertificate, gen);
                        }

                        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                                new AuthorityKeyIdentifierStructure(caCertificate));
                        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                                new SubjectKeyIdentifierStructure(keyPair.getPublic()));

                        // The leaf is signed with the CA private key, so clients that trust the CA
                        // accept it.
                        x509Cert = gen.generate(caPrivateKey, signature.getProvider().getName());
                    } else {
                        // generate the certificate
                        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
                        gen.setSerialNumber(serialNumber);
                        gen.setIssuerDN(caCertificate.getSubjectX500Principal());
                        gen.setSubjectDN(principal);
                        gen.setNotBefore(notBefore);
                        gen.setNotAfter(notAfter);
                        gen.setPublicKey(keyPair.getPublic());
                        gen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);

                        x509Cert = gen.generate(caPrivateKey, signature.getProvider().getName());
                    }

                    // set up the keystore
                    Certificate[] chain = new Certificate[CHAIN_LENGTH];
                    chain[0] = x509Cert;
                    chain[1] = caCertificate;

                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, password);
                    // A single private-key entry under a fixed alias, protected with the shared
                    // password.
                    keyStore.setKeyEntry("mycert", keyPair.getPrivate(), password, chain);

                    // write to a byte[], then read the keystore back from there
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    keyStore.store(out, password);
                    keyStore.load(new ByteArrayInputStream(out.toByteArray()), password);

                    synchronized (keyStoreCache) {
                        // The store is cached before the disk write, so a failed write still
                        // leaves it usable for the rest of the run.
                        keyStoreCache.put(new CertificateCacheKey(principal, seedCertificate), keyStore);
                    }
                    // Writes only when a seed exists; host-based stores are generated again in
                    // each run.
                    storeKeyStore(principal, seedCertificate, keyStore);
                }
                KeyManagerFactory factory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // init must get the same password used in setKeyEntry, or the private key cannot
                // be recovered.
                factory.init(keyStore, password);
                TrustManager[] trustManagers = createTrustManagers();
                SSLContext context = createProtocolContext();
                context.init(factory.getKeyManagers(), trustManagers, null);
                return context;
            } catch (IOException e) {
                // IOExceptions pass through unchanged, and other security failures become
                // IOExceptions carrying only their text. sneakyThrow then rethrows the result
                // without a throws clause.
                throw e;
            } catch (GeneralSecurityException e) {
                throw new IOException(e.toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void storeKeyStore(X500Principal principal, X509Certificate seedCertificate,
            KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (seedCertificate != null) {
            try {
                File keystoreFile = keyStoreFile(principal, seedCertificate);
                // mkdirs creates the certs folder on first use. A write failure is only logged,
                // and the in-memory copy stays in use.
                keystoreFile.getParentFile().mkdirs();
                FileOutputStream fileOut = new FileOutputStream(keystoreFile);
                try {
                    keyStore.store(fileOut, password);
                } finally {
                    fileOut.close();
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING,
                        "Failed to store generated SSL certificated: " + e.getMessage(),
                        e);
            }
        }
    }

    private static KeyStore loadKeyStore(X500Principal principal, X509Certificate seedCertificate) {
        File keystoreFile = null;
        if (seedCertificate != null) {
            keystoreFile = keyStoreFile(principal, seedCertificate);
            // Any load failure, including a password mismatch after the CA changes, returns null.
            // The caller then generates a new store and overwrites this file.
            if (keystoreFile.exists()) {
                try {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    FileInputStream fileInputStream = new FileInputStream(keystoreFile);
                    keyStore.load(fileInputStream, password);
                    fileInputStream.close();

                    synchronized (keyStoreCache) {
                        keyStoreCache.put(new CertificateCacheKey(principal, seedCertificate), keyStore);
                    }
                    return keyStore;
                } catch (IOException e) {
                    return null;
                } catch (GeneralSecurityException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    private static File keyStoreFile(X500Principal principal, X509Certificate seedCertificate) {
        if (seedCertificate != null) {
            // The file name joins a SHA-1 digest of the subject, the seed's decimal serial and a
            // digest of its issuer, so seeds with the same subject but a different issuer or
            // serial get separate files.
            String fileName = DigestUtil.digest(principal.getName(), "SHA-1") + "-"
                    + seedCertificate.getSerialNumber().toString() + "-"
                    + DigestUtil.digest(seedCertificate.getIssuerX500Principal().toString(), "SHA-1") + ".keystore";
            return new File(CharlesContext.getInstance().getApplicationDataPath() + File.separator + "certs",
                    fileName);
        } else {
            return null;
        }
    }

    private static void copyExtensions(X509Certificate seedCertificate, X509V3CertificateGenerator gen) throws CertificateException {
        Set criticalExtensionOIDs = seedCertificate.getCriticalExtensionOIDs();
        // A null set means the seed has no extensions of that kind. Copied extensions keep the
        // criticality they had on the seed.
        if (criticalExtensionOIDs != null) {
            for (Iterator oidIterator = criticalExtensionOIDs.iterator(); oidIterator.hasNext();) {
                String oid = (String) oidIterator.next();
                if (isCopyableExtension(oid)) {
                    gen.copyAndAddExtension(oid, true, seedCertificate);
                }
            }
        }
        Set nonCriticalExtensionOIDs = seedCertificate.getNonCriticalExtensionOIDs();
        if (nonCriticalExtensionOIDs != null) {
            for (Iterator oidIterator = nonCriticalExtensionOIDs.iterator(); oidIterator.hasNext();) {
                String oid = (String) oidIterator.next();
                if (isCopyableExtension(oid)) {
                    gen.copyAndAddExtension(oid, false, seedCertificate);
                }
            }
        }
    }

    /**
     * Rejects authority info access, certificate policies and CRL distribution points. It also
     * rejects both key identifiers, which generateContext adds fresh.
     */
    private static boolean isCopyableExtension(String oid) {
        if (oid.equals(X509Extensions.AuthorityInfoAccess.toString())) {
            return false;
        }
        if (oid.equals(X509Extensions.CertificatePolicies.toString())) {
            return false;
        }
        if (oid.equals(X509Extensions.AuthorityKeyIdentifier.toString())) {
            return false;
        }
        if (oid.equals(X509Extensions.SubjectKeyIdentifier.toString())) {
            return false;
        }
        if (oid.equals(X509Extensions.CRLDistributionPoints.toString())) {
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {
        FileInputStream fileIn = new FileInputStream(
                "/Applications/Charles.app/Contents/Resources/Java/user.P12");
        KeyStore p12Store = KeyStore.getInstance("PKCS12");
        p12Store.load(fileIn, "P12_PASSWORD".toCharArray());
        KeyStore newKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        newKeyStore.load(null);
        for (Enumeration e = p12Store.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            Certificate cert = p12Store.getCertificate(alias);
            Certificate[] chain = p12Store.getCertificateChain(alias);
            Key key = p12Store.getKey(alias, "P12_PASSWORD".toCharArray());
            System.out.println(key);
            newKeyStore.setCertificateEntry(alias, cert);
            newKeyStore.setKeyEntry(alias, key, "".toCharArray(), chain);
        }
    }

    public static SSLContext createServerContext(String host, int port) throws IOException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the runtime's default trust anchors for
            // upstream servers.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            KeyStore p12Store = KeyStore.getInstance(KeyStore.getDefaultType());
            // The store starts empty, so with no installer the context presents no client
            // certificate.
            p12Store.load(null, password);

            if (certificateInstaller != null) {
                certificateInstaller.installClientCertificates(host, port, p12Store, password);
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // Installed keys were stored with this same password, which init needs in order to
            // recover them.
            keyManagerFactory.init(p12Store, password);

            SSLContext context = createProtocolContext();
            context.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    private static SSLContext createProtocolContext() throws NoSuchAlgorithmException {
        try {
            // SSL_TLS is requested first, and plain SSL is used when this runtime does not provide
            // it.
            return SSLContext.getInstance("SSL_TLS");
        } catch (NoSuchAlgorithmException e) {
            return SSLContext.getInstance("SSL");
        }
    }

    private static TrustManager[] createTrustManagers() {
        TrustManager[] trustManagers = new TrustManager[1];
        try {
            // prefer the extended trust manager when it can be loaded on this runtime
            trustManagers[0] = (TrustManager)(Class.forName("com.xk72.proxy.ssl.NullX509ExtendedTrustManager")).newInstance();
        } catch (Throwable t) {
            trustManagers[0] = new TrustAllManager();
        }
        return trustManagers;
    }

    public static SSLContext createInterceptingContext() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException {

        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // Each X509 default trust manager is wrapped in a CATrustManager given the CA as currently
        // set, which is null before setCertificateAuthority. Other kinds of trust manager stay as
        // they are.
        for (int i = 0; i < trustManagers.length; i++) {
            TrustManager trustManager = trustManagers[i];
            if (trustManager instanceof X509TrustManager) {
                CATrustManager ctm = new CATrustManager((X509TrustManager) trustManager);
                ctm.setCACertificate(caCertificate);
                trustManagers[i] = ctm;
            }
        }

        SSLContext context = createProtocolContext();
        context.init(null, trustManagers, null);
        return context;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable escapes unchanged. The declared
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
