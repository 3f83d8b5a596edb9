/*
 * Wraps a request so that getUserPrincipal returns the principal given at construction, not the
 * container's. Every other call goes to the wrapped request through HttpServletRequestWrapper's
 * delegation.
 */
package eu.fenrirel.iuclid.auth.web;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * {@link HttpServletRequest} that carries the authenticated principal.
 */
public class PrincipalRequestWrapper extends HttpServletRequestWrapper {

    private final Principal principal;

    public PrincipalRequestWrapper(final Principal principal, final HttpServletRequest request) {
        super(request);
        this.principal = principal;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }
}
