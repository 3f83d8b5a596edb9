/*
 * Authenticates a request whose username and password travel in the IUCLID6-USER and IUCLID6-PASS
 * headers, decoding them and passing them to the shared Shiro login.
 */
package eu.fenrirel.iuclid.auth.db;

import com.google.common.base.Strings;

import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Authenticates via IUCLID database.
 * 
 */
public class DatabaseShiroAuthenticator extends AbstractShiroAuthenticator {

    /**
     * User name for basic authentication.
     */
    public static final String USERNAME_HEADER = "IUCLID6-USER";

    /**
     * Password for basic authentication.
     */
    public static final String PASSWORD_HEADER = "IUCLID6-PASS";

    @Override
    public String getName() {
        return "iuclid6-database";
    }

    /**
     * Only the username header decides eligibility; a missing password header gives a null
     * password that is still passed to the login.
     */
    @Override
    public boolean canAuthenticate(final HttpServletRequest request) {
        // check for basic authentication
        return !Strings.isNullOrEmpty(request.getHeader(USERNAME_HEADER));
    }

    @Override
    public Principal authenticate(final HttpServletRequest request) throws AuthenticationFailedException {
        final String userName = StringEscapeUtils.unescapeJava(request.getHeader(USERNAME_HEADER));
        final String password = StringEscapeUtils.unescapeJava(request.getHeader(PASSWORD_HEADER));
        final UsernamePasswordToken token = new UsernamePasswordToken(userName, password);
        return this.loginAuthenticate(token);
    }

}
