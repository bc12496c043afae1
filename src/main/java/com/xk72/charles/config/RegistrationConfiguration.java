/*
 * Reads and writes the registration name and key in the shared Configuration; a fresh view is made
 * on each request and holds no state of its own.
 */
package com.xk72.charles.config;

/**
 * The stored registration: registration.name and registration.key.
 */
public class RegistrationConfiguration {

    private final Configuration configuration;

    RegistrationConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getName() {
        return configuration.getProperty("registration.name");
    }

    /**
     * Null removes the key, and each set writes the configuration file at once.
     */
    public void setName(String name) {
        configuration.setProperty("registration.name", name);
    }

    public String getKey() {
        return configuration.getProperty("registration.key");
    }

    public void setKey(String key) {
        configuration.setProperty("registration.key", key);
    }
}
