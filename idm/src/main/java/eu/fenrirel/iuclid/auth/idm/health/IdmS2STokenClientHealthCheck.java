/*
 * Health check keyed "s2s-ws" and tagged idm and ws. It passes when a client obtained from the
 * injected supplier can generate a token, and it fails with whatever exception either call throws.
 * setTokenClient must be called before run.
 */
package eu.fenrirel.iuclid.auth.idm.health;

import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;
import eu.europa.echa.integration.health.spi.SystemHealthCheck;
import eu.europa.echa.integration.health.spi.Tag;
import eu.europa.echa.integration.health.spi.Tags;

import java.util.function.Supplier;

@Tags({@Tag("idm"), @Tag("ws")})
public class IdmS2STokenClientHealthCheck implements SystemHealthCheck {

    private Supplier<S2STokenClient> supplier;

    @Override
    public String key() {
        return "s2s-ws";
    }

    @Override
    public void run() throws Exception {
        S2STokenClient client = supplier.get();
        client.generate();
    }

    public void setTokenClient(Supplier<S2STokenClient> supplier) {
        this.supplier = supplier;
    }
}
