/*
 * Registers the three database authenticators in one IuclidAuthenticationServiceImpl over a fresh
 * in-memory H2 database for each test. Mocked requests then carry header credentials, a Basic
 * Authorization header or a custom account header. Successful logins are checked by principal
 * name, and refusals by the error codes of the AuthenticationFailedException. The JNDI initial
 * context factory property is set before the authenticators are activated.
 */
package eu.fenrirel.iuclid.auth.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.fenrirel.iuclid.auth.service.IuclidAuthenticationServiceImpl;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;
import eu.fenrirel.iuclid6.ejb.security.SecurityProviderEJB;
import eu.fenrirel.iuclid6.security.SecurityManagerProvider;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.crypto.hash.Sha256Hash;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The database authenticators against the real security manager and login rules on an in-memory H2 database.
 */
class DatabaseAuthenticatorsTest {

    private final IuclidAuthenticationServiceImpl service = new IuclidAuthenticationServiceImpl();

    /**
     * JNDI of the test: properties/customUserAccounts has one account whose credentials separator is a regex character.
     */
    public static class CustomUserAccountsContextFactory implements InitialContextFactory {

        /**
         * Returns a new mocked context on each call. Only the customUserAccounts lookup is
         * stubbed; any other name gives the mock's default null.
         */
        @Override
        public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
            final Properties accounts = new Properties();
            accounts.setProperty("request_header_name", "Username-ImpEx");
            accounts.setProperty("credentials_separator", "|");
            accounts.setProperty("alice_account", "alice|secret");
            final Context context = mock(Context.class);
            when(context.lookup("properties/customUserAccounts")).thenReturn(accounts);
            return context;
        }
    }

    @BeforeEach
    void setUp() throws SQLException {
        final JdbcDataSource dataSource = new JdbcDataSource();
        // A random database name per test keeps lockout counts from carrying between tests.
        // DB_CLOSE_DELAY=-1 keeps the in-memory database, and the table created by setDataSource,
        // alive after that connection closes.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // setDataSource creates table users, so it must run before the INSERT below.
        final SecurityProviderEJB securityProviderEjb = new SecurityProviderEJB();
        securityProviderEjb.setDataSource(dataSource);
        final SecurityManagerProvider securityManagerProvider = new SecurityManagerProvider();
        securityManagerProvider.setDataSource(dataSource);
        // JNDI uses this property to pick the factory for new initial contexts; it is set before
        // any authenticator is activated.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, CustomUserAccountsContextFactory.class.getName());
        for (final AbstractShiroAuthenticator authenticator : List.of(new DatabaseShiroAuthenticator(), new DatabaseTokenShiroAuthenticator(),
                new CustomUserAccountsDatabaseAuthenticator())) {
            authenticator.setSecurityProviderEjb(securityProviderEjb);
            authenticator.setSecurityManagerProvider(securityManagerProvider);
            authenticator.activate(null, Map.of());
            this.service.register(authenticator);
        }
        // Passwords are stored as SHA-256 hex, the form that SecurityManagerProvider's hashed
        // credentials matcher compares against.
        final String password = new Sha256Hash("secret").toHex();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // carol's expiry is in the past, so she counts as expired, and dave is suspended. The
            // locked and failed_logins columns take their defaults.
            statement.execute("INSERT INTO users (username, password, expires_at, suspended) VALUES ('alice', '" + password
                    + "', NULL, FALSE), ('carol', '" + password + "', TIMESTAMP '2000-01-01 00:00:00', FALSE), ('dave', '"
                    + password + "', NULL, TRUE)");
        }
    }

    /**
     * moreHeaders are name/value pairs, and headers that are not stubbed return null from the
     * mock. A refusal surfaces as the AuthenticationFailedException thrown by the service.
     */
    private String authenticate(final String header, final String value, final String... moreHeaders) {
        final HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader(header)).thenReturn(value);
        for (int i = 0; i < moreHeaders.length; i += 2) {
            when(request.getHeader(moreHeaders[i])).thenReturn(moreHeaders[i + 1]);
        }
        return this.service.authenticate(request).getName();
    }

    private String login(final String user, final String password) {
        return this.authenticate(DatabaseShiroAuthenticator.USERNAME_HEADER, user, DatabaseShiroAuthenticator.PASSWORD_HEADER, password);
    }

    private List<String> refusal(final String user, final String password) {
        return assertThrows(AuthenticationFailedException.class, () -> this.login(user, password)).getMessages();
    }

    @Test
    void rightPasswordLogsInAndWrongOneIsBadCredentials() {
        assertEquals("alice", this.login("alice", "secret"));
        assertEquals(List.of("ESE001"), this.refusal("alice", "wrong"));
        // An unknown user gets the same ESE001 as a wrong password.
        assertEquals(List.of("ESE001"), this.refusal("nobody", "secret"));
    }

    @Test
    void fiveFailuresInARowLockTheAccount() {
        // COUNT_FAILURE locks once failed_logins + 1 reaches 5. Four failures leave the count at 4
        // and the success resets it to 0; failures 1 to 4 then still give ESE001, and the fifth
        // locks.
        for (int i = 0; i < 4; i++) {
            this.refusal("alice", "wrong");
        }
        this.login("alice", "secret"); // a success starts the count again
        for (int i = 0; i < 4; i++) {
            assertEquals(List.of("ESE001"), this.refusal("alice", "wrong"));
        }
        assertEquals(List.of("ESE002"), this.refusal("alice", "wrong"));
        // Once the account is locked, even the right password gives ESE002: RESET_FAILURES skips
        // locked rows, and locked takes precedence over good credentials.
        assertEquals(List.of("ESE002"), this.refusal("alice", "secret"));
    }

    @Test
    void expiredAndSuspendedAccountsAreRefused() {
        assertEquals(List.of("ESE003"), this.refusal("carol", "secret"));
        assertEquals(List.of("ESE007"), this.refusal("dave", "secret"));
    }

    @Test
    void basicAuthorizationHeaderLogsIn() {
        final String credentials = Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("alice", this.authenticate("Authorization", "Basic " + credentials));
        // A value that is not base64 leaves BasicAuthenticationToken's username and password null,
        // which is reported as bad credentials.
        assertEquals(List.of("ESE001"), assertThrows(AuthenticationFailedException.class,
                () -> this.authenticate("Authorization", "Basic not-base64!")).getMessages());
    }

    @Test
    void customUserAccountSeparatorIsTakenLiterally() {
        // '|' is a regex metacharacter, so String.split would treat it as a pattern rather than as
        // a literal separator; the value must still split into alice and secret.
        assertEquals("alice", this.authenticate("Username-ImpEx", "alice|secret"));
    }
}
