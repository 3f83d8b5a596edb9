package eu.fenrirel.iuclid6.comm.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User name and password of an <code>Authorization: Basic base64(user:password)</code> header. A value that
 * cannot be decoded leaves both null.
 */
public class BasicAuthenticationToken {

    private static final Pattern PATTERN = Pattern.compile("Basic +(.+)");

    private String username;

    private String password;

    public BasicAuthenticationToken(final String authorizationHeader) {
        final Matcher matcher = PATTERN.matcher(authorizationHeader);
        if (matcher.matches()) {
            try {
                final String credentials = new String(Base64.getDecoder().decode(matcher.group(1).trim()),
                        StandardCharsets.UTF_8);
                final int separator = credentials.indexOf(':');
                if (separator >= 0) {
                    this.username = credentials.substring(0, separator);
                    this.password = credentials.substring(separator + 1);
                }
            } catch (final IllegalArgumentException e) {
                // not base64: the credentials are left null
            }
        }
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
