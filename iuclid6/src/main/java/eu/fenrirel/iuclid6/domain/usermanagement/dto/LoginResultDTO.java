package eu.fenrirel.iuclid6.domain.usermanagement.dto;

/**
 * Outcome of a login: whether the credentials were accepted and the state of the user account.
 */
public class LoginResultDTO {

    private final boolean successfulCredentials;
    private final boolean locked;
    private final boolean expired;
    private final boolean suspended;

    public LoginResultDTO(final boolean successfulCredentials, final boolean locked, final boolean expired,
            final boolean suspended) {
        this.successfulCredentials = successfulCredentials;
        this.locked = locked;
        this.expired = expired;
        this.suspended = suspended;
    }

    public boolean isSuccessfulCredentials() {
        return this.successfulCredentials;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    /**
     * @return true if the credentials were accepted and the account is neither locked, expired nor suspended
     */
    public boolean isSuccess() {
        return this.successfulCredentials && !this.locked && !this.expired && !this.suspended;
    }
}
