/*
 * Stand-in for ECHA's IDM S2S token client (not served by any registry).
 */
package eu.europa.echa.idm.nx.s2s.client;

import eu.europa.echa.idm.nx.token.client.commons.JsonWebToken;
import eu.europa.echa.idm.nx.token.client.commons.TokenGenerator;

public interface S2STokenClient extends TokenGenerator {

    /**
     * @return true if the token is not null, its signature checks and it has not expired
     */
    boolean validate(JsonWebToken token);
}
