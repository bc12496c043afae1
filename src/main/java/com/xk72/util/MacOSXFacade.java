package com.xk72.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Platform dialogs. */
public final class MacOSXFacade {

    private MacOSXFacade() {
    }

    /** Shows the running Java's version, vendor and home folder. */
    public static void showAboutJava(Component parent) {
        JOptionPane.showMessageDialog(parent,
                "Java version: " + System.getProperty("java.version")
                        + "\nVendor: " + System.getProperty("java.vendor")
                        + "\nHome: " + System.getProperty("java.home"),
                "About Java", JOptionPane.INFORMATION_MESSAGE);
    }
}
