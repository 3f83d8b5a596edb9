/*
 * Provides the shared login path for authenticators that check a username and password against a
 * Shiro security manager. A subclass turns a request into a UsernamePasswordToken and hands it to
 * loginAuthenticate. That method builds a Shiro subject, binds it to the current thread and logs
 * it in, then asks the SecurityProviderEJB to record the attempt and apply further account rules.
 * A failure at either stage surfaces as an AuthenticationFailedException carrying error codes
 * taken from the login result, and success yields a Principal named after the token's username.
 * The two setters must run before init, which fetches the security manager that subject building
 * needs, and activate sets the priority reported by getPriority.
 */
package eu.fenrirel.iuclid.auth.db;

import eu.fenrirel.iuclid.auth.AuthenticationErrors;
import eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;
import eu.fenrirel.iuclid6.domain.usermanagement.dto.LoginResultDTO;
import eu.fenrirel.iuclid6.ejb.security.SecurityProviderEJB;
import eu.fenrirel.iuclid6.security.SecurityManagerProvider;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for Shiro based authenticators.
 * 
 */
abstract class AbstractShiroAuthenticator implements IuclidAuthenticator {

    /**
     * Logger.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Security related operations.
     */
    private SecurityProviderEJB securityProviderEjb;

    /**
     * Fetch Shiro security manager.
     */
    private SecurityManagerProvider securityManagerProvider;

    /**
     * {@link SecurityManager} instance.
     */
    private org.apache.shiro.mgt.SecurityManager securityManager;

    /**
     * Priority.
     */
    private int priority;

    @Override
    public void init() {
        // Reads the provider set through setSecurityManagerProvider, so that setter must run
        // first; buildSubject uses the stored manager, so init must also precede any login.
        this.securityManager = this.securityManagerProvider.get();
    }

    @Override
    public void destroy() {
        // empty
    }

    /**
     * Activate authenticator.
     * 
     * @param componentContext
     *            {@link ComponentContext}
     * @param properties
     *            service properties
     */
    protected void activate(final ComponentContext componentContext, final Map<String, Object> properties) {
        try {
            // A missing key gives DEFAULT_PRIORITY; a value that is present but not an Integer,
            // for example the string "5", fails the cast and is handled by the catch below.
            this.priority = (Integer) properties.getOrDefault("priority", DEFAULT_PRIORITY);
        } catch (final Exception e) {
            LOGGER.warn(
                    String.format(
                            "Unexpected error when retrieving the 'priority' attribute for authenticator '%s'. Authenticator is initialized with the default priority",
                            this.getClass().getSimpleName()),
                    e);
            this.priority = DEFAULT_PRIORITY;
        }
    }

    /**
     * Login the current user with basic authentication.
     * 
     * @param basicAuthToken
     *            {@link UsernamePasswordToken}
     * @return {@link Principal}
     */
    protected ShiroPrincipal loginAuthenticate(final UsernamePasswordToken basicAuthToken) {
        // The subject is bound to the thread before login, so later Shiro lookups of the current
        // subject on this thread see it.
        final Subject subject = this.buildSubject(basicAuthToken.getUsername());
        // login the user
        try {
            subject.login(basicAuthToken);
            // calculate secondary rules (e.g. account expired, account disabled
            // etc.)
            final LoginResultDTO loginResultDTO = this.securityProviderEjb.updateAndRetrieveCurrentUserLoginInfo(true);
            // Shiro accepted the password, but the login result can still reject the user; its
            // error codes travel with the thrown exception.
            if (!loginResultDTO.isSuccess()) {
                final List<String> errorCodes = AuthenticationErrors.getErrorCodesBy(loginResultDTO);
                throw new AuthenticationFailedException(
                        "IUCLID-specific authentication rules failed for user", errorCodes);
            }
            return new ShiroPrincipal(basicAuthToken);
        } catch (final AuthenticationException e) {
            // update the login info for the user
            final LoginResultDTO loginResultDTO = this.securityProviderEjb.updateAndRetrieveCurrentUserLoginInfo(false);
            // The attempt is recorded as failed (false) before rethrowing, so the caller gets the
            // codes from that result together with Shiro's message.
            final List<String> errorCodes = AuthenticationErrors.getErrorCodesBy(loginResultDTO);
            throw new AuthenticationFailedException(e.getMessage(), errorCodes);
        }
    }

    /**
     * Build the basic {@link Subject} object.
     * 
     * @param userName
     *            username
     * @return {@link Subject}
     */
    private Subject buildSubject(final String userName) {
        Subject.Builder builder = new Subject.Builder(this.securityManager);
        if (userName != null) {
            // The empty string is the realm name of the principal; with a null username the
            // subject is built without principals.
            builder = builder.principals(new SimplePrincipalCollection(userName, ""));
        }
        final Subject subject = builder.buildSubject();
        // Replaces any subject already bound to this thread.
        ThreadContext.bind(subject);
        return subject;
    }

    /**
     * Principal.
     * 
     */
    private static class ShiroPrincipal implements Principal {

        /**
         * Current token.
         */
        private final AuthenticationToken token;

        /**
         * Constructor.
         * 
         * @param token
         *            {@link AuthenticationToken}
         */
        private ShiroPrincipal(final AuthenticationToken token) {
            this.token = token;
        }

        @Override
        public String getName() {
            // For a UsernamePasswordToken the principal is the username, so this returns the login
            // name.
            return this.token.getPrincipal().toString();
        }

    }

    /**
     * Set {@link SecurityProviderEJB}.
     * 
     * @param securityProviderEjb
     *            {@link SecurityProviderEJB}
     */
    public void setSecurityProviderEjb(final SecurityProviderEJB securityProviderEjb) {
        this.securityProviderEjb = securityProviderEjb;
    }

    /**
     * Set {@link SecurityManagerProvider}.
     * 
     * @param securityManagerProvider
     *            {@link SecurityManagerProvider}
     */
    public void setSecurityManagerProvider(final SecurityManagerProvider securityManagerProvider) {
        this.securityManagerProvider = securityManagerProvider;
    }

    /**
     * @see eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator#getPriority()
     */
    @Override
    public int getPriority() {
        return this.priority;
    }

}
