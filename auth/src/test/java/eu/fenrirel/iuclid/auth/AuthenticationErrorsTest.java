/*
 * Checks how AuthenticationErrors.getErrorCodesBy maps a LoginResultDTO to error codes: which code
 * a failed login reports, and when account states add more codes.
 */
package eu.fenrirel.iuclid.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.fenrirel.iuclid6.domain.usermanagement.dto.LoginResultDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

class AuthenticationErrorsTest {

    @Test
    void lockedWinsOverBadCredentials() {
        // Arguments are accepted credentials, locked, expired and suspended; a locked account
        // gives ESE002 alone, even with rejected credentials.
        assertEquals(List.of("ESE002"), AuthenticationErrors.getErrorCodesBy(new LoginResultDTO(false, true, false, false)));
        assertEquals(List.of("ESE001"), AuthenticationErrors.getErrorCodesBy(new LoginResultDTO(false, false, false, false)));
    }

    @Test
    void expiredAndSuspendedCountOnlyWithGoodCredentials() {
        assertEquals(List.of("ESE003", "ESE007"), AuthenticationErrors.getErrorCodesBy(new LoginResultDTO(true, false, true, true)));
        assertEquals(List.of("ESE001"), AuthenticationErrors.getErrorCodesBy(new LoginResultDTO(false, false, true, true)));
    }
}
