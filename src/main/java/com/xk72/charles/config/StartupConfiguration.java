package com.xk72.charles.config;

import java.util.Date;

/**
 * Settings applied at startup: throttling and the update check.
 */
public class StartupConfiguration {

    private static final String LAST_CHECK_UPDATES = "startup.lastCheckUpdates";
    private final Configuration configuration;

    StartupConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isThrottling() {
        // Off unless the value is "true", in any case.
        return Boolean.parseBoolean(configuration.getProperty("startup.throttling"));
    }

    public boolean isCheckUpdates() {
        // On when unset; any value but "true" turns it off.
        return Boolean.parseBoolean(configuration.getProperty("startup.checkUpdates", "true"));
    }

    /** Returns the time of the last update check, or null when none is recorded. */
    public Date getLastCheckUpdates() {
        String value = configuration.getProperty(LAST_CHECK_UPDATES);
        try {
            // Stored as milliseconds since the epoch; an unparsable value reads as never checked.
            return value != null ? new Date(Long.parseLong(value)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setLastCheckUpdates(Date date) {
        // The date must not be null.
        configuration.setProperty(LAST_CHECK_UPDATES, String.valueOf(date.getTime()));
    }
}
