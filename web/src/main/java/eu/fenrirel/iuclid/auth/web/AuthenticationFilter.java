/*
 * Authenticates each HTTP request through an injected authentication service and passes it down
 * the chain, wrapped with the resulting principal when one is found. The user name is also put
 * into the logging MDC and onto the request as the "user" attribute. Any exception from
 * authentication or from the rest of the chain becomes a 401 or 500 response. The Shiro subject
 * bound to the thread is logged out and unbound after every request.
 */
package eu.fenrirel.iuclid.auth.web;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import eu.fenrirel.iuclid.auth.IuclidAuthenticationService;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.io.IOException;
import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.osgicdi.OSGiService;
import org.glassfish.osgicdi.ServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Servlet filter that intercepts requests and tries to authenticate each
 * {@link HttpServletRequest} through the {@link IuclidAuthenticationService}.
 * If successful then the authenticated principal is added to the
 * {@link HttpServletRequest}.
 */
public class AuthenticationFilter implements Filter {

    /**
     * Used for debug tracing and for error logging of failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationFilter.class);

    /**
     * Body text for the 401 response.
     */
    private static final String AUTH_FAILURE =
        "Authentication failed. Incorrect credentials or user is inactive (locked, suspended, expired)";

    /**
     * Body text for the 500 response.
     */
    private static final String AUTH_INTERNAL_SERVER_FAILURE =
        "Authentication failed due to server connectivity problems. Contact your administrator.";

    /**
     * Injected dynamically, so a call can throw ServiceUnavailableException while the OSGi service
     * is absent; principal() absorbs that case.
     */
    @Inject @OSGiService(dynamic = true)
    private IuclidAuthenticationService authService;

/* -----------------------------------------------------------------------------------------------------------------
 *
 * Filter API
 *
 * -----------------------------------------------------------------------------------------------------------------
 */

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to do
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // These casts sit outside the try, so a non-HTTP request fails with ClassCastException
        // straight to the container, without the 401/500 handling.
        final HttpServletRequest httpServletRequest = HttpServletRequest.class.cast(request);
        final HttpServletResponse httpServletResponse = HttpServletResponse.class.cast(response);

        try {
            LOGGER.debug("Authenticating request");

            // Null means either no principal was produced or the service was unavailable; both let
            // the request continue unauthenticated.
            final Principal principal = principal(httpServletRequest);

            if (principal == null) {
                LOGGER.debug("No principal found - this may be a non-authenticated request");
            } else {
                // add to logging
                MDC.put("user", principal.getName());
                // Exposes the name to downstream code without requiring it to read the principal.
                request.setAttribute("user", principal.getName());
            }

            // Downstream exceptions also land in the catch below, so they are mapped to 401 or 500
            // as well.
            chain.doFilter(principal != null
                ? new PrincipalRequestWrapper(principal, httpServletRequest)
                : httpServletRequest, response);

        } catch (Exception e) {

            // Unwrapping lets a nested exception count: a ServletException wrapping an
            // AuthenticationFailedException still gives 401.
            Throwable rootCause = Throwables.getRootCause(e);
            LOGGER.error("Error occurred during request authentication", rootCause);

            if (rootCause instanceof AuthenticationFailedException) {
                AuthenticationFailedException authenticationFailedException = (AuthenticationFailedException)rootCause;

                // The messages are joined with commas, e.g. "A" and "B" become "A,B".
                String errorHeader = Joiner.on(",").join(authenticationFailedException.getMessages());
                LOGGER.error("Authentication error header: {} - Failure message: {}", errorHeader, authenticationFailedException.getMessage());

                httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                httpServletResponse.setHeader("IUCLID6-ErrorCodes", errorHeader);
                httpServletResponse.getWriter().println(AUTH_FAILURE);
            } else {
                // Any other root cause, including runtime errors from downstream, is reported as a
                // server failure.
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                httpServletResponse.getWriter().println(AUTH_INTERNAL_SERVER_FAILURE);
            }
            // Flushing sends the status, header and message to the client.
            httpServletResponse.getWriter().flush();

        } finally {
            // clear authentication (if any)
            clearSubject();
        }
    }

    /**
     * Only ServiceUnavailableException is swallowed here; other exceptions from authenticate reach
     * doFilter's catch.
     */
    private Principal principal(final HttpServletRequest httpServletRequest) {
        Principal result = null;
        try {
            result = authService.authenticate(httpServletRequest);
        } catch (ServiceUnavailableException sue) {
            LOGGER.error("Can't find principal: IuclidAuthenticationService is unavailable", sue);
        }
        return result;
    }

    @Override
    public void destroy() {
        // nothing to do
    }

/* -----------------------------------------------------------------------------------------------------------------
 *
 * Logout
 *
 * -----------------------------------------------------------------------------------------------------------------
 */

    public static void clearSubject() {
        // Public and static so code outside the filter can also clear the current thread's
        // subject.
        try {
            Subject subject = ThreadContext.getSubject();
            if (subject != null) {
                subject.logout();
            }
        } finally {
            // Runs even if logout throws, so no subject stays bound to a thread that serves the
            // next request.
            ThreadContext.unbindSubject();
        }
    }
}
