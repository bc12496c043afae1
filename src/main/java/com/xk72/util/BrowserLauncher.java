package com.xk72.util;

import com.xk72.charles.CharlesContext;
import com.xk72.io.StreamDrainer;

import java.awt.Desktop;
import java.net.URI;

/** Opens a URL in the user's browser. */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** Uses the desktop's browser when Java supports it, else xdg-open; failures are reported. */
    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Process p = Runtime.getRuntime().exec(new String[] {"xdg-open", url});
                StreamDrainer.drain(p.getInputStream());
                StreamDrainer.drain(p.getErrorStream());
            }
        } catch (Exception e) {
            CharlesContext.getInstance().error("Could not open " + url + " in a browser: " + e);
        }
    }
}
