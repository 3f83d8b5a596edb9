/*
 * Registers an IdmShiroAuthenticator with a fixed S2S token client in a fresh service and sends
 * requests with an Authorization: Token header. A token generated by that client resolves to its
 * user. A token generated with another password, or an unparsable string, is refused with
 * INVALID_ACCESS_TOKEN.
 */
package eu.fenrirel.iuclid.auth.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.fenrirel.iuclid.auth.service.IuclidAuthenticationServiceImpl;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;
import eu.fenrirel.iuclid6.ejb.security.SecurityProviderEJB;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClientImpl;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IdmShiroAuthenticatorTest {

    private static final String S2S_URL = "http://127.0.0.1:8080/idm/s2s";

    /**
     * Shared by setUp as the authenticator's token client and by the tests to generate tokens, so
     * valid tokens come from the client the authenticator uses.
     */
    private static final S2STokenClient CLIENT = new S2STokenClientImpl(S2S_URL, "bob", "s2s-password");

    private final IuclidAuthenticationServiceImpl service = new IuclidAuthenticationServiceImpl();

    @BeforeEach
    void setUp() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The fixed name with DB_CLOSE_DELAY=-1 keeps one database for the whole JVM; CREATE TABLE
        // IF NOT EXISTS in setDataSource tolerates running again for each test.
        dataSource.setURL("jdbc:h2:mem:idm;DB_CLOSE_DELAY=-1");
        SecurityProviderEJB securityProviderEjb = new SecurityProviderEJB();
        securityProviderEjb.setDataSource(dataSource);
        IdmShiroAuthenticator authenticator = new IdmShiroAuthenticator();
        authenticator.activate(null, Map.of());
        authenticator.setSecurityProviderEjb(securityProviderEjb);
        // Supplied as a lambda that returns the same shared client.
        authenticator.setTokenClient(() -> CLIENT);
        service.register(authenticator);
    }

    private String authenticate(String token) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("Authorization")).thenReturn("Token " + token);
        return service.authenticate(request).getName();
    }

    @Test
    void validTokenGivesItsUser() {
        assertEquals("bob", authenticate(CLIENT.generate().getRepresentation()));
    }

    @Test
    void forgedOrUnparsableTokenIsInvalid() {
        // Same user and URL but a different password, so only the password sets it apart from a
        // valid token.
        String forged = new S2STokenClientImpl(S2S_URL, "bob", "other-password").generate().getRepresentation();
        for (String token : List.of(forged, "garbage")) {
            assertEquals(List.of("INVALID_ACCESS_TOKEN"),
                    assertThrows(AuthenticationFailedException.class, () -> authenticate(token)).getMessages());
        }
    }
}
