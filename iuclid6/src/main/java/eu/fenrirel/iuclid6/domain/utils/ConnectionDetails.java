/*
 * Immutable holder of a service's URL, user and password. IdmConnectionConfiguration fills it
 * straight from system properties, and nothing here checks the values, so any of the three can be
 * null.
 */
package eu.fenrirel.iuclid6.domain.utils;

/**
 * Where and as whom to connect to a service.
 */
public class ConnectionDetails {

    private final String url;
    private final String user;
    private final String password;

    public ConnectionDetails(final String url, final String user, final String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }
}
