/*
 * Turns a login result into a list of error codes; an empty list means no flag applied.
 */
package eu.fenrirel.iuclid.auth;

import eu.fenrirel.iuclid6.domain.usermanagement.dto.LoginResultDTO;

import java.util.ArrayList;
import java.util.List;

public final class AuthenticationErrors {

    public static List<String> getErrorCodesBy(LoginResultDTO loginResultDTO) {

        List<String> errorCodes = new ArrayList<>();

        // Locking outranks rejected credentials, so a locked account with bad credentials yields
        // only ESE002.
        if (loginResultDTO.isLocked()) {
            errorCodes.add("ESE002"); // account is locked
        } else if (!loginResultDTO.isSuccessfulCredentials()) {
            errorCodes.add("ESE001"); // credentials were not accepted
        }

        // Expiry and suspension count only with accepted credentials, so a locked, expired account
        // with good credentials returns ESE002 then ESE003.
        if (loginResultDTO.isExpired() && loginResultDTO.isSuccessfulCredentials()) {
            errorCodes.add("ESE003"); // expired
        }

        if (loginResultDTO.isSuspended() && loginResultDTO.isSuccessfulCredentials()) {
            errorCodes.add("ESE007");
        }

        return errorCodes;
    }

}
