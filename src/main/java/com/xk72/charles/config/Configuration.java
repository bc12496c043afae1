package com.xk72.charles.config;

import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The configuration file: a properties file whose changes are written straight back.
 * The views over its keys (registration, startup, client certificates) are made on each call.
 */
public class Configuration {

    private final File file;
    private final Properties properties = new Properties();

    /** Loads the file when it exists. */
    public Configuration(File file) {
        // Failures are reported through CharlesContext, so a context must exist first. When the
        // read fails, the settings start empty.
        this.file = file;
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                CharlesContext.getInstance().error("Could not read " + file + ": " + e);
            }
        }
    }

    /** Returns the trimmed value, or null when the key is missing or its value is blank. */
    public String getProperty(String key) {
        // A blank value counts as missing, so a key set to "" or to spaces reads back as null.
        String value = properties.getProperty(key, "").trim();
        return value.length() > 0 ? value : null;
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    /** Sets the value (null removes the key) and writes the file back. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // Every change rewrites the whole file straight away.
        save();
    }

    /** Writes the file, unless its folder has gone. */
    public synchronized void save() {
        // Synchronized so saves from the shutdown hook and from other threads don't interleave.
        if (!file.getAbsoluteFile().getParentFile().isDirectory()) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, "Proxy configuration");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CharlesContext.getInstance().error("Could not write " + file + ": " + e);
        }
    }

    public RegistrationConfiguration getRegistrationConfiguration() {
        // The views keep no state of their own; every read and write goes through this
        // configuration.
        return new RegistrationConfiguration(this);
    }

    public StartupConfiguration getStartupConfiguration() {
        return new StartupConfiguration(this);
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return new ClientSSLCertificatesConfiguration(this);
    }
}
