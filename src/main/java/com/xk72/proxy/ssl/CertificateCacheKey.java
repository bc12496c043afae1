/*
 * Value key that pairs an X.500 principal with an X.509 certificate, so both fields decide
 * equality and hashing; either field may be null.
 */
package com.xk72.proxy.ssl;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

final class CertificateCacheKey {

    private final X500Principal principal;
    private final X509Certificate certificate;

    public CertificateCacheKey(X500Principal p, X509Certificate c) {
        this.principal = p;
        this.certificate = c;
    }

    @Override
    public final int hashCode() {
        // Folds in certificate then principal with multiplier 31, a null field counting as 0; e.g.
        // both null gives 31 * (31 * 1 + 0) + 0 = 961.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((certificate == null) ? 0 : certificate.hashCode());
        result = PRIME * result + ((principal == null) ? 0 : principal.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CertificateCacheKey other = (CertificateCacheKey) obj;
        // Keys are equal only when each field is equal or null on both sides, certificate checked
        // first, matching the fields hashed above.
        if (certificate == null) {
            if (other.certificate != null)
                return false;
        } else if (!certificate.equals(other.certificate))
            return false;
        if (principal == null) {
            if (other.principal != null)
                return false;
        } else if (!principal.equals(other.principal))
            return false;
        return true;
    }

}
