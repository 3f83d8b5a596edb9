/*
 * Shiro token built from an Authorization header. The text after "Token" and one or more spaces is
 * parsed into a JsonWebToken, and a failed match or parse leaves the token null. The principal is
 * the JWT user and the credentials are its string representation, so both getters need a parsed
 * token.
 */
package eu.fenrirel.iuclid.auth.idm.shiro;

import eu.europa.echa.idm.nx.token.client.commons.JsonWebToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.authc.AuthenticationToken;

public class JwtAuthenticationToken implements AuthenticationToken {

    private static final long serialVersionUID = 1L;
    /**
     * find matches anywhere in the header and the group is greedy; for example, "Token  abc def"
     * yields group 1 "abc def".
     */
    private static final Pattern PATTERN = Pattern.compile("(?:Token +)(.+)");
    private final JsonWebToken token;

    public JwtAuthenticationToken(String authorizationHeader) {
        JsonWebToken parsed = null;
        Matcher matcher = PATTERN.matcher(authorizationHeader);
        if (matcher.find()) {
            try {
                parsed = JsonWebToken.valueOf(matcher.group(1));
            } catch (Exception e) {
                // an unparsable token is left null
            }
        }
        // valid() reports whether parsing succeeded, which getPrincipal and getCredentials depend
        // on.
        token = parsed;
    }

    @Override
    public Object getPrincipal() {
        return token.getUser();
    }

    @Override
    public Object getCredentials() {
        return token.getRepresentation();
    }

    public boolean valid() {
        return token != null;
    }

    public JsonWebToken getToken() {
        return token;
    }
}
