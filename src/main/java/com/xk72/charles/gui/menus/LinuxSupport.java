/*
 * Writes the proxy's CA certificate as a PEM text file and, for Linux, tells the user how to trust
 * it. installCertificate picks a destination with a save dialog and calls writePem, then reports
 * either the failure or the instructions through CharlesContext. The Windows and macOS helpers
 * also use writePem to fill their temporary files.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.JFileChooser;

/** Saves the CA certificate where the user chooses and explains how to trust it. */
public final class LinuxSupport {

    private LinuxSupport() {
    }

    public static void installCertificate(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("charles-ca.crt"));
        // Cancelling or closing the dialog returns with nothing written and no message shown.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            writePem(file);
        } catch (Exception e) {
            CharlesContext.getInstance().error(e);
            // Returning here keeps the success message from appearing after a failed write.
            return;
        }
        CharlesContext.getInstance().info("The Charles CA certificate was saved to " + file + ".\n\n"
                + "To trust it system-wide, copy it to /usr/local/share/ca-certificates/charles-ca.crt\n"
                + "and run: sudo update-ca-certificates\n"
                + "Or import it into your browser's certificate authorities.");
    }

    /** Writes the CA certificate as PEM: base64 lines of 64 characters between the markers. */
    public static void writePem(File file) throws IOException, GeneralSecurityException {
        X509Certificate certificate = CharlesContext.getInstance().getCACertificate();
        if (certificate == null) {
            throw new IOException("No CA certificate available");
        }
        // The encoder makes lines of 64 characters joined by a newline, with none after the last
        // line, so a newline goes before the end marker. A 1000-byte certificate gives 1336
        // characters: 20 full lines and one of 56.
        String base64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded());
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
        } finally {
            out.close();
        }
    }
}
