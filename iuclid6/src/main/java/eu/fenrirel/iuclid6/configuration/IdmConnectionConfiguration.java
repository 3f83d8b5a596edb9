package eu.fenrirel.iuclid6.configuration;

import eu.fenrirel.iuclid6.domain.utils.ConnectionDetails;

/**
 * Connection to the IDM services, read from system properties.
 */
public final class IdmConnectionConfiguration {

    private IdmConnectionConfiguration() {
    }

    /**
     * @return the S2S token service connection: <code>iuclid6.idm.s2s.url</code> (may be relative),
     *         <code>iuclid6.idm.s2s.user</code>, <code>iuclid6.idm.s2s.password</code>
     */
    public static ConnectionDetails getIdmTokenS2SServiceConnectionDetails() {
        return new ConnectionDetails(System.getProperty("iuclid6.idm.s2s.url"), System.getProperty("iuclid6.idm.s2s.user"),
                System.getProperty("iuclid6.idm.s2s.password"));
    }
}
