/*
 * Stand-in for ECHA's IDM token client (not served by any registry): issues tokens for the S2S user.
 */
package eu.europa.echa.idm.nx.token.client.commons;

public interface TokenGenerator {

    JsonWebToken generate();
}
