/*
 * Named Supplier of S2S token clients with no members of its own, implemented by
 * S2STokenClientProvider.
 */
package eu.fenrirel.iuclid.auth.idm;

import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;

import java.util.function.Supplier;

public interface S2STokenClientSupplier extends Supplier<S2STokenClient> {
}
