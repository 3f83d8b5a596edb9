package eu.fenrirel.iuclid.auth.idm;

import eu.fenrirel.iuclid6.domain.utils.ConnectionDetails;

import javax.ws.rs.core.UriBuilder;

/**
 * Resolves the url of the S2STokenService to point to an absolute URL.
 * <p/>
 * The HTTP port of the local fallback is taken from the appropriate system property.
 */
class S2STokenUrl {

    public static final S2STokenUrl INSTANCE = new S2STokenUrl();
    private static final String DEFAULT_HTTP_LISTENING_PORT = "8080";

    /**
     * Returns the configured url if it is absolute; a relative url is resolved
     * against the loopback address and the local HTTP listener port.
     */
    public String url(ConnectionDetails connDetails) {
        String url = connDetails.getUrl();
        if (connDetails.getUrl() != null && !UriBuilder.fromUri(connDetails.getUrl()).build().isAbsolute()) {
            url =
                    UriBuilder.fromPath(connDetails.getUrl())
                            .scheme("http")
                            .host("127.0.0.1")
                            .port(Integer.parseInt(resolveHttpListeningPort()))
                            .build()
                            .toString();
        }
        return url;
    }

    private String resolveHttpListeningPort() {
        return System.getProperty("HTTP_LISTENER_PORT", DEFAULT_HTTP_LISTENING_PORT);
    }
}
