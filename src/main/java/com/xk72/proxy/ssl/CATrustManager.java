package com.xk72.proxy.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts server chains issued by the program's CA, and asks the system's trust manager about all
 * others.
 */
public class CATrustManager implements X509TrustManager {

    private final X509TrustManager trustManager;
    private X509Certificate caCertificate;

    public CATrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setCACertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!isIssuedByCA(chain)) {
            trustManager.checkServerTrusted(chain, authType);
        }
    }

    /**
     * True when the leaf certificate is current and signed by the CA.
     */
    private boolean isIssuedByCA(X509Certificate[] chain) {
        if (caCertificate == null || chain == null || chain.length == 0
                || !chain[0].getIssuerX500Principal().equals(caCertificate.getSubjectX500Principal())) {
            return false;
        }
        try {
            chain[0].checkValidity();
            chain[0].verify(caCertificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] issuers = trustManager.getAcceptedIssuers();
        if (caCertificate == null) {
            return issuers;
        }
        X509Certificate[] all = new X509Certificate[issuers.length + 1];
        System.arraycopy(issuers, 0, all, 0, issuers.length);
        all[issuers.length] = caCertificate;
        return all;
    }
}
