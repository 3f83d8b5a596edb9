/*
 * Authenticates a request from its Authorization header: any non-empty value not starting with
 * "Token" is parsed by BasicAuthenticationToken, and the resulting username and password are
 * decoded and sent through the shared Shiro login.
 */
package eu.fenrirel.iuclid.auth.db;

import com.google.common.base.Strings;

import eu.fenrirel.iuclid6.comm.common.BasicAuthenticationToken;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;
import eu.fenrirel.iuclid6.domain.utils.StringUtils;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Authenticates via IUCLID database and the <code>Authorization</code> header.
 * 
 */
public class DatabaseTokenShiroAuthenticator extends AbstractShiroAuthenticator {

    /**
     * User name and password authentication headers.
     */
    public static final String AUTHORIZATION_HEADER = "Authorization";

    @Override
    public String getName() {
        return "iuclid6-database-token";
    }

    /**
     * Headers starting with "Token", such as "Token abc", are left to other authenticators, while
     * a value such as "Basic ..." is accepted.
     */
    @Override
    public boolean canAuthenticate(final HttpServletRequest request) {
        // check for basic authentication
        return !Strings.isNullOrEmpty(request.getHeader(AUTHORIZATION_HEADER)) && !request.getHeader(AUTHORIZATION_HEADER).startsWith("Token");
    }

    @Override
    public Principal authenticate(final HttpServletRequest request) throws AuthenticationFailedException {
        final BasicAuthenticationToken basicAuthToken = new BasicAuthenticationToken(request.getHeader(AUTHORIZATION_HEADER));
        String userName = basicAuthToken.getUsername();
        String password = basicAuthToken.getPassword();
        if (!StringUtils.isNullOrEmpty(userName)) {
            userName = StringEscapeUtils.unescapeJava(userName);
        }
        if (!StringUtils.isNullOrEmpty(password)) {
            password = StringEscapeUtils.unescapeJava(password);
        }
        final UsernamePasswordToken token = new UsernamePasswordToken(userName, password);
        return this.loginAuthenticate(token);
    }

}
