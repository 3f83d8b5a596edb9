/*
 * Static access point: getEnvironmentSettings returns a fresh EnvironmentSettings on each call;
 * nothing is cached.
 */
package eu.fenrirel.iuclid6.configuration;

/**
 * IUCLID 6 server configuration.
 */
public final class I6ServerConfiguration {

    private I6ServerConfiguration() {
    }

    public static EnvironmentSettings getEnvironmentSettings() {
        return new EnvironmentSettings();
    }
}
