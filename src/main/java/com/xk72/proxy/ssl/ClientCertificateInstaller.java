/*
 * Fills a key store with the client certificates configured for an HTTPS host and port. The host
 * and port are matched as an https Location against the configured certificate patterns. Each
 * match that has a certificate path has its file loaded through the shared PKCS12 loader. Every
 * loaded entry is added under a numeric alias with the caller's password.
 * SSLContextFactory.createServerContext calls this on a newly created empty store when an
 * installer has been set.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.PKCS12CertificateLoader;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.CertificateEntry;
import com.xk72.net.Location;
import com.xk72.net.LocationPatterns;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Iterator;

public class ClientCertificateInstaller {
    public void installClientCertificates(String host, int port, KeyStore p12Store, char[] password)
            throws KeyStoreException {
        ClientSSLCertificatesConfiguration certificateConfiguration = CharlesContext.getInstance()
                .getConfiguration().getClientSSLCertificatesConfiguration();
        Location location = new Location("https", host, port);
        for (ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate : LocationPatterns.findMatching(location,
                certificateConfiguration.getCertificates())) {
            // A matching entry without a certificate path is skipped rather than treated as an
            // error.
            if (certificate.getCertificatePath() != null) {
                loadClientCertificate(certificate, host, port, p12Store, password);
            }
        }
    }

    private static boolean loadClientCertificate(ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate, String host, int port, KeyStore p12Store, char[] password) throws KeyStoreException {
        
        PKCS12CertificateLoader certificateLoader = CharlesContext.getInstance().getPKCS12CertificateLoader();

        Collection entries = certificateLoader.loadCertificates(new File(certificate.getCertificatePath()), 
                "Attempting secure connection to " + host + ":" + port
                );
        // A null result from the loader adds nothing and yields false; installClientCertificates
        // ignores this return value.
        if (entries != null) {
                for (Iterator i = entries.iterator(); i.hasNext();) {
                    CertificateEntry certificateEntry = (CertificateEntry) i.next();
                    // use the first free numeric alias
                    int index = 1;
                    // The scan starts at 1 and stops at the first alias not yet in the store, so
                    // with 1 and 2 taken the next entry goes under 3. The scan starts again from 1
                    // for each entry.
                    while (p12Store.containsAlias(Integer.toString(index))) {
                        index++;
                    }
                    String alias = Integer.toString(index);
                    p12Store.setCertificateEntry(alias, certificateEntry.getCertificate());
                    // The key entry, with the caller's password and the full chain, uses the same
                    // alias and overrides the certificate entry set just before it.
                    p12Store.setKeyEntry(alias, certificateEntry.getPrivateKey(), password, certificateEntry.getCertificateChain());
                }
                return true;
        } else {
            return false;
        }
    }
}
