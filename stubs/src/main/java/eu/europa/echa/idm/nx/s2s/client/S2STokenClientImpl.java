/*
 * Stand-in for ECHA's IDM S2S token client (not served by any registry): instead of asking the IDM server, it
 * issues and checks HS256 tokens itself, keyed by the SHA-256 of the S2S password.
 */
package eu.europa.echa.idm.nx.s2s.client;

import com.google.common.hash.Hashing;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import eu.europa.echa.idm.nx.token.client.commons.JsonWebToken;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class S2STokenClientImpl implements S2STokenClient {

    private static final long VALIDITY_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final String url;
    private final String user;
    private final byte[] key;

    public S2STokenClientImpl(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.key = Hashing.sha256().hashString(password, StandardCharsets.UTF_8).asBytes();
    }

    @Override
    public JsonWebToken generate() {
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer(url)
                .subject(user)
                .expirationTime(new Date(System.currentTimeMillis() + VALIDITY_MILLIS))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        try {
            jwt.sign(new MACSigner(key));
            return JsonWebToken.valueOf(jwt.serialize());
        } catch (JOSEException | ParseException e) {
            throw new IllegalStateException("Cannot issue a token", e);
        }
    }

    @Override
    public boolean validate(JsonWebToken token) {
        if (token == null) {
            return false;
        }
        try {
            SignedJWT jwt = SignedJWT.parse(token.getRepresentation());
            Date expiration = jwt.getJWTClaimsSet().getExpirationTime();
            return jwt.verify(new MACVerifier(key)) && expiration != null && expiration.after(new Date());
        } catch (JOSEException | ParseException e) {
            return false;
        }
    }
}
