package com.xk72.charles.config;

import com.xk72.net.LocationPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Client certificates: clientCertificate.N.location and clientCertificate.N.path for N = 1, 2, ...
 */
public class ClientSSLCertificatesConfiguration {

    private final Configuration configuration;

    ClientSSLCertificatesConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /** Reads the certificates from the configuration, stopping at the first missing location. */
    public List<ClientSSLCertificate> getCertificates() {
        List<ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificate>();
        // Numbers must run without gaps: with entries 1 and 3, only entry 1 is read.
        for (int n = 1; configuration.getProperty("clientCertificate." + n + ".location") != null; n++) {
            // The path is null when clientCertificate.N.path is missing or blank.
            certificates.add(new ClientSSLCertificate(configuration.getProperty("clientCertificate." + n + ".location"),
                    configuration.getProperty("clientCertificate." + n + ".path")));
        }
        return certificates;
    }

    /** A host[:port] pattern and the PKCS#12 file presented there. */
    public static class ClientSSLCertificate extends LocationPattern {

        private final String certificatePath;

        public ClientSSLCertificate(String location, String certificatePath) {
            super(location);
            this.certificatePath = certificatePath;
        }

        public String getCertificatePath() {
            return certificatePath;
        }
    }
}
