package com.xk72.charles;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CertificateEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Loads the key entries of PKCS#12 files, asking for each file's passphrase once.
 */
public class PKCS12CertificateLoader {

    /**
     * Keyed by absolute file. Failures and cancels are not stored, so the next request for that
     * file asks again.
     */
    private final Map<File, Collection<CertificateEntry>> loaded = new HashMap<File, Collection<CertificateEntry>>();
    private BufferedReader console;

    /**
     * Returns the file's key entries, or null when no passphrase is given or the file can't be read.
     * A file loaded once is not read again.
     */
    public synchronized Collection<CertificateEntry> loadCertificates(File file, String reason) {
        // The whole method is synchronized, so a second request for a file waits out the first
        // prompt and then gets the stored entries. The absolute path lets relative and absolute
        // spellings share one entry.
        File key = file.getAbsoluteFile();
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        try {
            // open the file first, so a missing file is reported without asking
            FileInputStream in = new FileInputStream(file);
            char[] passphrase;
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try {
                passphrase = askPassphrase(reason + "\nPassphrase for the client certificate " + file + ":");
                if (passphrase == null) {
                    return null;
                }
                keyStore.load(in, passphrase);
            } finally {
                in.close();
            }
            // Only key entries are kept and trusted certificate entries are skipped; a file with
            // none stores an empty list.
            List<CertificateEntry> entries = new ArrayList<CertificateEntry>();
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    // Each key is read with the store's passphrase, so a key under a different
                    // password fails the whole file.
                    entries.add(new CertificateEntry((PrivateKey) keyStore.getKey(alias, passphrase),
                            (X509Certificate) keyStore.getCertificate(alias), keyStore.getCertificateChain(alias)));
                }
            }
            loaded.put(key, entries);
            return entries;
        } catch (Exception e) {
            CharlesContext.getInstance().error("Could not load the client certificate " + file + ": " + e);
            return null;
        }
    }

    /** Asks in a password dialog over the window, else reads a line from standard input; null when cancelled. */
    private char[] askPassphrase(final String prompt) {
        final CharlesFrame frame = CharlesContext.getInstance().getFrame();
        if (frame == null) {
            System.out.print(prompt + " ");
            try {
                // One reader serves every prompt, so input it has already read ahead is not lost
                // between prompts.
                if (console == null) {
                    console = new BufferedReader(new InputStreamReader(System.in));
                }
                String line = console.readLine();
                // End of input counts as a cancel.
                return line != null ? line.toCharArray() : null;
            } catch (IOException e) {
                return null;
            }
        }
        // The anonymous Runnable can capture only final locals, so a one-element array carries the
        // answer back.
        final char[][] result = new char[1][];
        Runnable ask = new Runnable() {
            @Override
            public void run() {
                JPasswordField field = new JPasswordField(20);
                int choice = JOptionPane.showConfirmDialog(frame, new Object[] { prompt, field }, "Client Certificate",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Cancelling or closing the dialog leaves the result null.
                if (choice == JOptionPane.OK_OPTION) {
                    result[0] = field.getPassword();
                }
            }
        };
        try {
            // callers are connection threads, never the event thread
            SwingUtilities.invokeAndWait(ask);
        } catch (Exception e) {
            return null;
        }
        return result[0];
    }
}
