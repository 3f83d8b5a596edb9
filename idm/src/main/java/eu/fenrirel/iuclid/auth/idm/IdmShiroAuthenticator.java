/*
 * Authenticates HTTP requests whose Authorization header starts with "Token" by running a Shiro
 * login against a private security manager. activate reads the priority, and the container injects
 * the token client supplier and the security provider EJB. init must run after setTokenClient,
 * because it hands the supplier to the realm. authenticate parses the header into a
 * JwtAuthenticationToken, binds a new subject to the current thread and logs in; during the login
 * the realm validates the token through the S2S client. A successful login is then checked against
 * IUCLID's own login rules, and each failure surfaces as an AuthenticationFailedException carrying
 * error codes.
 */
package eu.fenrirel.iuclid.auth.idm;

import com.google.common.collect.Lists;

import eu.fenrirel.iuclid.auth.AuthenticationErrors;
import eu.fenrirel.iuclid.auth.idm.shiro.IdmAuthenticatingRealm;
import eu.fenrirel.iuclid.auth.idm.shiro.JwtAuthenticationToken;
import eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;
import eu.fenrirel.iuclid6.configuration.I6ServerConfiguration;
import eu.fenrirel.iuclid6.domain.usermanagement.dto.LoginResultDTO;
import eu.fenrirel.iuclid6.ejb.security.SecurityProviderEJB;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdmShiroAuthenticator implements IuclidAuthenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdmShiroAuthenticator.class);
    /**
     * Created in init, so init must run before authenticate or buildSubject.
     */
    private DefaultSecurityManager securityManager;
    private Supplier<S2STokenClient> supplier;
    private SecurityProviderEJB securityProviderEjb;
    /**
     * Filled in by activate; it stays 0 if activate is never called.
     */
    private int priority;

    protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
        try {
            // The cast unboxes through Integer, so a Long or String value throws and falls back to
            // DEFAULT_PRIORITY in the catch below.
            priority = (int) properties.getOrDefault("priority", DEFAULT_PRIORITY);
        } catch (Exception e) {
            LOGGER.warn(String.format("Unexpected error when retrieving the 'priority' attribute for authenticator '%s'. Authenticator is initialized with the default priority", this.getClass().getSimpleName()), e);
            priority = DEFAULT_PRIORITY;
        }
    }

    @Override
    public String getName() {
        return "iuclid6-idm";
    }

    @Override
    public void init() {
        securityManager = new DefaultSecurityManager();
        DefaultSubjectDAO subjectDAO = new DefaultSubjectDAO();
        DefaultSessionStorageEvaluator sessionStorageEvaluator = new DefaultSessionStorageEvaluator();
        subjectDAO.setSessionStorageEvaluator(sessionStorageEvaluator);
        securityManager.setSubjectDAO(subjectDAO);

        MemoryConstrainedCacheManager cacheManager = new MemoryConstrainedCacheManager();
        securityManager.setCacheManager(cacheManager);

        // with JWT authentication there is no need to persist data in sessions
        sessionStorageEvaluator.setSessionStorageEnabled(false);

        // The realm captures the supplier as it is at this point, so an injection that arrives
        // after init never reaches it.
        securityManager.setRealm(new IdmAuthenticatingRealm(supplier));

        DefaultSessionManager sessionManager = new DefaultSessionManager();
        sessionManager.setGlobalSessionTimeout(I6ServerConfiguration.getEnvironmentSettings().getShiroSessionTimeoutInSeconds());
        securityManager.setSessionManager(sessionManager);
    }

    @Override
    public void destroy() {
    }

    // injected in OSGi container
    public void setTokenClient(Supplier<S2STokenClient> supplier) {
        this.supplier = supplier;
    }

    // injected in OSGi container
    public void setSecurityProviderEjb(SecurityProviderEJB securityProviderEjb) {
        this.securityProviderEjb = securityProviderEjb;
    }

    @Override
    public boolean canAuthenticate(HttpServletRequest request) {
        // Only the prefix is checked here; a header of just "Token" passes, and its parsing is
        // left to JwtAuthenticationToken.
        return request.getHeader(HttpHeaders.AUTHORIZATION) != null && request.getHeader(HttpHeaders.AUTHORIZATION).startsWith(
                "Token");
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public Principal authenticate(HttpServletRequest request) throws AuthenticationFailedException {
        // An unmatched or unparsable header does not fail here; the token is simply left without a
        // parsed JWT.
        JwtAuthenticationToken token = new JwtAuthenticationToken(request.getHeader(HttpHeaders.AUTHORIZATION));
        try {
            LOGGER.debug("Authenticating request with token");

            // The subject is bound to ThreadContext and is not unbound in this method, so it
            // remains the thread's current subject after the method returns.
            Subject subject = buildSubject();
            // The login hands the token to IdmAuthenticatingRealm; a rejected token surfaces as
            // AuthenticationException and is mapped below.
            subject.login(token);

            // Runs only after a successful Shiro login, which applies the IUCLID-specific rules on
            // top of token validity.
            LoginResultDTO loginResultDTO = securityProviderEjb.updateAndRetrieveCurrentUserLoginInfo(true);
            if (!loginResultDTO.isSuccess()) {
                // The error codes are derived from the failed login result rather than fixed here.
                List<String> errorCodes = AuthenticationErrors.getErrorCodesBy(loginResultDTO);
                throw new AuthenticationFailedException("IUCLID-specific authentication rules failed for user", errorCodes);
            }

            // The principal's name is the user taken from the parsed JWT.
            return new ShiroPrincipal(token);
        } catch (AuthenticationException e) {
            // Every Shiro authentication failure, whatever its cause, maps to the single code
            // INVALID_ACCESS_TOKEN and keeps Shiro's message.
            throw new AuthenticationFailedException(e.getMessage(), Lists.newArrayList("INVALID_ACCESS_TOKEN"));
        }
    }

    /**
     * Each call builds a new subject on the shared security manager.
     */
    private Subject buildSubject() {
        Subject.Builder builder = new Subject.Builder(securityManager);
        Subject subject = builder.buildSubject();
        ThreadContext.bind(subject);
        return subject;
    }

    /**
     * Its name is the string form of the token's principal, which is the JWT user.
     */
    private static class ShiroPrincipal implements Principal {

        private final AuthenticationToken token;

        private ShiroPrincipal(AuthenticationToken token) {
            this.token = token;
        }

        @Override
        public String getName() {
            return token.getPrincipal().toString();
        }
    }
}
