/*
 * Detects macOS and installs the CA certificate as a trusted root in the user's login keychain.
 * installCertificate writes the PEM into a temporary file through LinuxSupport.writePem; the file
 * is deleted when the JVM exits. It then runs the security tool on that file and reports the
 * outcome by the tool's exit status.
 */
package com.xk72.charles.macosx;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.menus.LinuxSupport;
import com.xk72.io.StreamDrainer;

import java.awt.Component;
import java.io.File;

/** macOS parts: detection, and trusting the CA certificate in the login keychain. */
public final class MacSupport {

    private MacSupport() {
    }

    public static boolean isMacOSX() {
        // The empty default makes a missing os.name give false instead of failing.
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /** Writes the CA certificate to a temporary file and adds it as a trusted root. */
    public static void installCertificate(Component parent) {
        try {
            File file = File.createTempFile("charles-ca", ".pem");
            file.deleteOnExit();
            LinuxSupport.writePem(file);
            String keychain = System.getProperty("user.home") + "/Library/Keychains/login.keychain";
            Process p = Runtime.getRuntime().exec(new String[] {"security", "add-trusted-cert", "-r", "trustRoot",
                    "-k", keychain, file.getAbsolutePath()});
            // Both pipes are drained before waitFor, so the tool cannot stall with its output
            // full.
            StreamDrainer.drain(p.getInputStream());
            StreamDrainer.drain(p.getErrorStream());
            if (p.waitFor() == 0) {
                CharlesContext.getInstance().info("The Charles CA certificate was added to your login keychain as a trusted root.");
            } else {
                CharlesContext.getInstance().error("The Charles CA certificate could not be installed.");
            }
        } catch (Exception e) {
            CharlesContext.getInstance().error(e);
        }
    }
}
