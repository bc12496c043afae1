package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.io.StreamDrainer;

import java.awt.Component;
import java.io.File;

/** Hands the CA certificate to the Windows certificate import wizard. */
public final class WindowsSupport {

    private WindowsSupport() {
    }

    public static void installCertificate(Component parent) {
        try {
            // Windows imports a base64 (PEM) .crt file as well as a binary one.
            File file = File.createTempFile("charles-ca", ".crt");
            // The file is deleted only when the JVM exits, because the wizard reads it after this
            // method has returned.
            file.deleteOnExit();
            LinuxSupport.writePem(file);
            // The method returns without waiting for the wizard or checking its result.
            Process p = Runtime.getRuntime().exec(new String[] {"rundll32.exe", "cryptext.dll,CryptExtAddCER", file.getAbsolutePath()});
            // Both pipes are drained so that the child process never blocks on a full pipe.
            StreamDrainer.drain(p.getInputStream());
            StreamDrainer.drain(p.getErrorStream());
        } catch (Exception e) {
            CharlesContext.getInstance().error(e);
        }
    }
}
