package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the newest version, as text, from the updates.url configuration key and compares it with
 * this program's version.
 */
public final class UpdateChecker {

    /**
     * Compared with the served version part by part, so it must stay made of dotted numbers.
     */
    public static final String VERSION = "1.0";

    private UpdateChecker() {
    }

    /**
     * A newer version is always announced. From the menu (true) an up-to-date result and a failure
     * are reported too; at startup (false) a failure is silent.
     */
    public static void checkForUpdates(boolean fromMenu) {
        // With no window, info and error print rather than show dialogs.
        CharlesContext context = CharlesContext.getInstance();
        String latest;
        try {
            latest = readLatestVersion(context.getConfiguration().getProperty("updates.url",
                    "http://www.proxy-tool.example/latest-version"));
            if (compareVersions(latest, VERSION) > 0) {
                context.info("Charles " + latest + " is available (this is version " + VERSION
                        + ").\nDownload it from http://www.proxy-tool.example/");
            } else if (fromMenu) {
                context.info("Charles " + VERSION + " is up to date.");
            }
        } catch (Exception e) {
            if (fromMenu) {
                context.error("Could not check for updates: " + e);
            }
        }
    }

    /** The first line the URL serves, trimmed; an empty answer is an IOException. */
    private static String readLatestVersion(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Ten seconds each for connecting and for reading, so a check cannot hang indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Only the first line of the answer is read.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            String line = in.readLine();
            if (line == null || line.trim().length() == 0) {
                throw new IOException("No version found at " + url);
            }
            return line.trim();
        } finally {
            in.close();
        }
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        // "1.10" against "1.9" gives 1 since 10 > 9, and "2" against "2.0" gives 0. A part that is
        // not a number, as in "1.0-beta", throws NumberFormatException, which checkForUpdates
        // treats as a failure.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
