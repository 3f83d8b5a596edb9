package eu.fenrirel.iuclid.auth.spi;

import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates incoming HTTP requests
 */
public interface IuclidAuthenticator {

    /**
     * Authenticators that keep this default share one priority. Ties are ordered by identity hash,
     * so their relative order is not fixed.
     */
    int DEFAULT_PRIORITY = 1;

    /**
     * The name of an Authenticator. This is used for logging purposes.
     * 
     * @return name of the {@link IuclidAuthenticator}
     */
    String getName();

    /**
     * Triggered on the registration of a service.
     */
    void init();

    /**
     * Triggered on the unregistration of a service.
     */
    void destroy();

    /**
     * Checks if this authenticator can be used with an incoming {@link HttpServletRequest}
     * 
     * @param httpRequest
     * @return true if this authenticator can handle the request
     */
    boolean canAuthenticate(HttpServletRequest httpRequest);

    /**
     * Authenticates an incoming HttpServletRequest
     * 
     * @param httpRequest
     * @return {@link Principal} of the authenticated user
     * @throws AuthenticationFailedException
     */
    Principal authenticate(HttpServletRequest httpRequest) throws AuthenticationFailedException;

    /**
     * Returns the priority of the {@link IuclidAuthenticator}. Authenticators are tried in ascending order of
     * priority; the first one that can handle an incoming HttpServletRequest is used.
     * 
     * @return {@link Integer} the priority
     */
    default int getPriority() {
        // The sorted set reads this value on every comparison. It must not change while the
        // authenticator is registered, or unregister may fail to find it.
        return DEFAULT_PRIORITY;
    }
}
