/*
 * Builds an S2S token client from the configured IDM connection details under the common class
 * loader. The client is returned behind a proxy, so every call made on it also runs under that
 * loader. Any value a client method returns that is a TokenGenerator is proxied once more, so its
 * methods run under the same loader. Each get call creates a new client.
 */
package eu.fenrirel.iuclid.auth.idm;

import eu.fenrirel.iuclid6.configuration.IdmConnectionConfiguration;
import eu.fenrirel.iuclid6.domain.utils.ConnectionDetails;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClientImpl;
import eu.europa.echa.idm.nx.token.client.commons.TokenGenerator;

import java.lang.reflect.Proxy;

public class S2STokenClientProvider implements S2STokenClientSupplier {

    @Override
    public S2STokenClient get() {
        S2STokenClient delegate = ClassLoaderHelper.wrap(this::createClient);
        return (S2STokenClient) Proxy.newProxyInstance(
                S2STokenClient.class.getClassLoader(),
                new Class[]{S2STokenClient.class},
                new ClassLoaderWrappingInvocationHandler(delegate, TokenGenerator.class::isInstance));
    }

    private S2STokenClient createClient() {
        ConnectionDetails connectionDetails = IdmConnectionConfiguration.getIdmTokenS2SServiceConnectionDetails();
        // S2STokenUrl resolves a relative configured URL against the loopback address; the user
        // and password come from the same connection details.
        return new S2STokenClientImpl(S2STokenUrl.INSTANCE.url(connectionDetails), connectionDetails.getUser(), connectionDetails.getPassword());
    }
}
