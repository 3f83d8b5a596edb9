package eu.fenrirel.iuclid6.ejb.security;

import eu.fenrirel.iuclid6.domain.usermanagement.dto.LoginResultDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;

/**
 * Applies the IUCLID login rules to the user of the current Shiro subject: failed logins, lock, expiry and
 * suspension, kept in table <code>users</code>.
 */
public class SecurityProviderEJB {

    /**
     * Failed logins in a row that lock the account.
     */
    private static final int MAX_FAILED_LOGINS = 5;

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS users (username VARCHAR(255) PRIMARY KEY, "
            + "password VARCHAR(64), locked BOOLEAN DEFAULT FALSE NOT NULL, suspended BOOLEAN DEFAULT FALSE NOT NULL, "
            + "expires_at TIMESTAMP, failed_logins INT DEFAULT 0 NOT NULL)";

    private static final String COUNT_FAILURE = "UPDATE users SET failed_logins = failed_logins + 1, "
            + "locked = locked OR failed_logins + 1 >= " + MAX_FAILED_LOGINS + " WHERE username = ?";

    private static final String RESET_FAILURES = "UPDATE users SET failed_logins = 0 WHERE username = ? AND NOT locked";

    private static final String SELECT_STATE = "SELECT locked, expires_at < CURRENT_TIMESTAMP, suspended FROM users WHERE username = ?";

    private DataSource dataSource;

    /**
     * Set the IUCLID {@link DataSource}; creates table <code>users</code> if missing.
     * 
     * @param dataSource
     *            {@link DataSource}
     */
    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(CREATE_TABLE);
        } catch (final SQLException e) {
            throw new IllegalStateException("Cannot create table users", e);
        }
    }

    /**
     * Updates the failed logins of the current user and returns the state of the account.
     * 
     * @param successfulCredentials
     *            whether the credentials were accepted
     * @return {@link LoginResultDTO}
     */
    public LoginResultDTO updateAndRetrieveCurrentUserLoginInfo(final boolean successfulCredentials) {
        final Object userName = SecurityUtils.getSubject().getPrincipal();
        try (Connection connection = this.dataSource.getConnection();
                PreparedStatement update = connection.prepareStatement(successfulCredentials ? RESET_FAILURES : COUNT_FAILURE);
                PreparedStatement select = connection.prepareStatement(SELECT_STATE)) {
            update.setObject(1, userName);
            update.executeUpdate();
            select.setObject(1, userName);
            try (ResultSet state = select.executeQuery()) {
                if (!state.next()) {
                    return new LoginResultDTO(successfulCredentials, false, false, false);
                }
                return new LoginResultDTO(successfulCredentials, state.getBoolean(1), state.getBoolean(2), state.getBoolean(3));
            }
        } catch (final SQLException e) {
            throw new IllegalStateException("Cannot update the login info of user " + userName, e);
        }
    }
}
