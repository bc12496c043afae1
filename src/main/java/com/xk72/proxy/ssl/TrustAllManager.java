/*
 * An X509 trust manager that runs no checks on client chains and hands server chains to the
 * platform's default trust manager. That default manager is rebuilt on every call.
 * SSLContextFactory falls back to this class when its extended trust manager cannot be loaded.
 */
package com.xk72.proxy.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * Trust manager that accepts every client certificate, and checks server chains against the JVM's
 * trust store.
 */
public final class TrustAllManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        TrustManagerFactory factory;
        try {
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the runtime's default trust store. A setup failure is wrapped
            // as CertificateException, so the chain is rejected.
            factory.init((KeyStore) null);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array means no certificate authorities are advertised to the peer.
        return new X509Certificate[0];
    }
}
