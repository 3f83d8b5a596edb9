package eu.fenrirel.iuclid.auth.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.fenrirel.iuclid6.domain.utils.ConnectionDetails;

import org.junit.jupiter.api.Test;

class S2STokenUrlTest {

    @Test
    void absoluteUrlIsKeptAndRelativeOneResolvedAgainstTheLocalListener() {
        assertEquals("https://idm.example/s2s", S2STokenUrl.INSTANCE.url(new ConnectionDetails("https://idm.example/s2s", "u", "p")));
        System.setProperty("HTTP_LISTENER_PORT", "8181");
        try {
            assertEquals("http://127.0.0.1:8181/idm/s2s", S2STokenUrl.INSTANCE.url(new ConnectionDetails("/idm/s2s", "u", "p")));
        } finally {
            System.clearProperty("HTTP_LISTENER_PORT");
        }
    }
}
