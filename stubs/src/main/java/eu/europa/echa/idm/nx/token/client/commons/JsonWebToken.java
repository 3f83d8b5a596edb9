/*
 * Stand-in for ECHA's IDM token client (not served by any registry): a signed JWT, parsed with nimbus-jose-jwt.
 */
package eu.europa.echa.idm.nx.token.client.commons;

import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

public final class JsonWebToken {

    private final SignedJWT jwt;
    private final String user;

    private JsonWebToken(SignedJWT jwt) throws ParseException {
        this.jwt = jwt;
        this.user = jwt.getJWTClaimsSet().getSubject();
    }

    /**
     * Parses the compact form of a signed JWT.
     */
    public static JsonWebToken valueOf(String representation) throws ParseException {
        return new JsonWebToken(SignedJWT.parse(representation));
    }

    /**
     * @return the subject of the token
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the compact form of the token
     */
    public String getRepresentation() {
        return jwt.serialize();
    }
}
