package eu.fenrirel.iuclid6.configuration;

/**
 * Settings of the server environment, read from system properties.
 */
public class EnvironmentSettings {

    private static final int DEFAULT_SHIRO_SESSION_TIMEOUT_IN_SECONDS = 1800;

    /**
     * @return system property <code>iuclid6.shiro.session.timeout</code>, 1800 if unset
     */
    public int getShiroSessionTimeoutInSeconds() {
        return Integer.getInteger("iuclid6.shiro.session.timeout", DEFAULT_SHIRO_SESSION_TIMEOUT_IN_SECONDS);
    }
}
