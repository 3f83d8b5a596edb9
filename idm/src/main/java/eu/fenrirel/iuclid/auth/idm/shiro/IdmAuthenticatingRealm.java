/*
 * Shiro realm that accepts only JwtAuthenticationToken and authenticates it by asking the S2S
 * token client to validate the parsed JWT. On success it returns an account whose principal is the
 * token's user and whose credentials are the token's raw representation. On rejection it throws
 * AuthenticationException.
 */
package eu.fenrirel.iuclid.auth.idm.shiro;

import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;

import java.util.function.Supplier;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.realm.AuthenticatingRealm;

public class IdmAuthenticatingRealm extends AuthenticatingRealm {

    private final Supplier<S2STokenClient> s2sTokenClientSupplier;
    private S2STokenClient s2sTokenClient;

    public IdmAuthenticatingRealm(Supplier<S2STokenClient> s2sTokenClientSupplier) {
        // With the token class restricted, Shiro's supports check turns away other token types
        // before doGetAuthenticationInfo runs, so the cast below holds.
        this.setAuthenticationTokenClass(JwtAuthenticationToken.class);
        this.s2sTokenClientSupplier = s2sTokenClientSupplier;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        JwtAuthenticationToken jwtToken = JwtAuthenticationToken.class.cast(token);

        if (!s2sTokenClient().validate(jwtToken.getToken())) {
            throw new AuthenticationException("Invalid Access Token");
        }

        // Because the account reuses the token's own credentials, Shiro's default credentials
        // matcher compares equal values and the login proceeds.
        return new SimpleAccount(jwtToken.getPrincipal(), jwtToken.getCredentials(), getName());
    }

    // be lazy...
    private S2STokenClient s2sTokenClient() {
        if (s2sTokenClient == null) {
            s2sTokenClient = s2sTokenClientSupplier.get();
        }
        return s2sTokenClient;
    }
}
