package eu.fenrirel.iuclid.auth;

import eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface to be implemented that returns the Authenticated user principal
 */
public interface IuclidAuthenticationService {

    /**
     * Authenticates an incoming HttpServletRequest
     * 
     * @param httpServletRequest
     * @return {@link Principal} of the authenticated user
     * @throws AuthenticationFailedException
     */
    public Principal authenticate(HttpServletRequest httpServletRequest) throws AuthenticationFailedException;

    /**
     * Registers an {@link IuclidAuthenticator} instance
     * 
     * @param iuclidAuthenticator
     */
    public void register(IuclidAuthenticator iuclidAuthenticator);

    /**
     * Unregisters an {@link IuclidAuthenticator} instance
     * 
     * @param iuclidAuthenticator
     */
    public void unregister(IuclidAuthenticator iuclidAuthenticator);
}
