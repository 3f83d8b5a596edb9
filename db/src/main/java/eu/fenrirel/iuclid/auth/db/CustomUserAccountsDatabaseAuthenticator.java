package eu.fenrirel.iuclid.auth.db;

import com.google.common.base.Strings;

import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.security.Principal;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.joda.time.DateTime;

/**
 * Authenticator based on the custom user accounts that are specified in the properties/customUserAccounts resource in the domain.xml.
 * 
 */
public class CustomUserAccountsDatabaseAuthenticator extends AbstractShiroAuthenticator {

    /**
     * Property name for request header.
     */
    private static final String REQUEST_HEADER_NAME_PROPERTY = "request_header_name";

    /**
     * Property name for credentials separator.
     */
    private static final String CREDENTIALS_SEPARATOR_PROPERTY = "credentials_separator";

    /**
     * Default credentials separator.
     */
    private static final String DEFAULT_CREDENTIALS_SEPARATOR = ":";

    /**
     * Custom user accounts configured in the domain.xml.
     */
    private Properties customAccounts;

    /**
     * Name of the request header that indicates whether custom user accounts are used.
     */
    private String requestHeaderName;

    /**
     * Indicates how user name and password are separated.
     */
    private String credentialsSeparator;

    /**
     * Names of custom user accounts.
     */
    private Set<String> userAccounts;

    /**
     * Indicates the time of the last (re)loading of custom user accounts.
     */
    private volatile DateTime lastLoadingTime = null;

    @Override
    public void init() {
        super.init();
        // Loading at start lets the first request find the accounts without waiting for a reload.
        this.reloadCustomAccounts();
    }

    /**
     * (Re)loads the custom user accounts for the authenticator.
     * 
     */
    private synchronized void reloadCustomAccounts() {
        // Reloads at most once every 60 seconds. The method is synchronized so that concurrent
        // requests do not reload at the same time.
        if (this.shouldReload()) {
            try {
                final InitialContext initContext = new InitialContext();
                this.customAccounts = (Properties) initContext.lookup("properties/customUserAccounts");
                this.requestHeaderName = this.customAccounts.getProperty(REQUEST_HEADER_NAME_PROPERTY);
                // Without this entry, the separator is a colon.
                this.credentialsSeparator = this.customAccounts.getProperty(CREDENTIALS_SEPARATOR_PROPERTY,
                        DEFAULT_CREDENTIALS_SEPARATOR);
                // Every key other than the two settings is an account name, matched
                // case-insensitively. Its value is user name, separator and password.
                this.userAccounts = this.customAccounts.keySet().stream().map(Object::toString)
                        .filter(key -> !REQUEST_HEADER_NAME_PROPERTY.equalsIgnoreCase(key)
                                && !CREDENTIALS_SEPARATOR_PROPERTY.equalsIgnoreCase(key))
                        .collect(Collectors.toSet());
            } catch (final Exception e) {
                // On failure, fields assigned before the error keep their new values and the
                // others keep their old ones. The failure is logged at debug level only.
                LOGGER.debug(
                        "Custom user accounts have not been properly specified in the domain.xml. The corresponding database authenticator will not be "
                                + "activated");
            } finally {
                // The time is stamped even after a failure, so a broken configuration is retried
                // only once the 60 seconds have passed.
                this.lastLoadingTime = DateTime.now();
            }
        }
    }

    /**
     * Check whether a re-loading of custom user accounts is needed.
     * 
     * @return boolean
     */
    private boolean shouldReload() {
        // Example: after a load at 10:00:00, the next reload happens on the first call after
        // 10:01:00.
        return this.lastLoadingTime == null || this.lastLoadingTime.plusSeconds(60).isBeforeNow();
    }

    @Override
    public String getName() {
        return "iuclid6-custom-accounts";
    }

    @Override
    public boolean canAuthenticate(final HttpServletRequest request) {
        // Reloading here makes edited accounts take effect within about a minute without a
        // restart.
        this.reloadCustomAccounts();
        return this.resolveUserCredentials(request).isPresent();
    }

    @Override
    public Principal authenticate(final HttpServletRequest request) throws AuthenticationFailedException {
        // Precondition: canAuthenticate returned true for this request. Otherwise the Optional is
        // empty and get() throws NoSuchElementException.
        return this.loginAuthenticate(this.resolveUserCredentials(request).get());
    }

    /**
     * Resolves user credentials as a {@link UsernamePasswordToken} from the request (or none, if the request doesn't contain credentials for a
     * custom user account).
     * 
     * @param request
     *            {@link HttpServletRequest}
     * @return Optional of {@link UsernamePasswordToken}
     */
    private Optional<UsernamePasswordToken> resolveUserCredentials(final HttpServletRequest request) {
        // The header name comes from the request_header_name setting.
        final String requestHeader = request.getHeader(this.requestHeaderName);
        if (Strings.isNullOrEmpty(requestHeader)) {
            return Optional.empty();
        }

        // Find the first user account whose credentials appear in the request header as a substring
        // Example for request header: Username-ImpEx: new_user:pass
        // Username-ImpEx is configured as request header name with default credentials separator :
        // new_user:pass is configured as the value of the custom_account1 custom user account
        // In this example, custom_account1 is found because its credentials are a substring of the request header
        return this.userAccounts.stream()
                .filter(userAccount -> requestHeader.contains(this.customAccounts.getProperty(userAccount)))
                .findFirst()
                .map(userAccount -> {
                    // Pattern.quote makes the separator literal, so a | separator does not act as
                    // a regex. The limit of 2 keeps later separators in the password: with a
                    // colon, bob:a:b gives bob and a:b.
                    final String userCredentials = this.customAccounts.getProperty(userAccount);
                    // Retrieve the custom account credentials in the format
                    // username:password
                    // where : is the default value for the credentials separator.
                    // Credentials separator can also be ;, :: or any other value
                    // that can separate username and password.
                    final String[] credentials = userCredentials.split(
                            Pattern.quote(this.credentialsSeparator),
                            2);
                    return new UsernamePasswordToken(
                            credentials[0],
                            credentials[1]);
                });
    }
}
