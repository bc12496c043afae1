/*
 * Holds one key entry read by PKCS12CertificateLoader: its private key, certificate and chain, all
 * fixed when the entry is constructed.
 */
package com.xk72.charles.gui.lib;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** A client certificate loaded from a PKCS#12 file: its private key, certificate and chain. */
public class CertificateEntry {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final Certificate[] certificateChain;

    public CertificateEntry(PrivateKey privateKey, X509Certificate certificate, Certificate[] chain) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        // The chain array is stored and handed out as given, so a change made to it through one
        // reference shows up for every holder.
        this.certificateChain = chain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
