/*
 * Checks how S2STokenUrl resolves the configured token service URL, and that
 * ClassLoaderWrappingInvocationHandler rethrows a delegate's exception as is. The second test
 * statically stubs FrameworkUtil.getBundle for ClassLoaderHelper. It returns a deep-stubbed bundle
 * whose context yields a GlassFish service, so the proxied call can run without an OSGi framework.
 */
package eu.fenrirel.iuclid.auth.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import eu.fenrirel.iuclid6.domain.utils.ConnectionDetails;
import eu.europa.echa.idm.nx.s2s.client.S2STokenClient;

import java.lang.reflect.Proxy;

import org.glassfish.embeddable.GlassFish;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class S2STokenUrlTest {

    @Test
    void absoluteUrlIsKeptAndRelativeOneResolvedAgainstTheLocalListener() {
        // An absolute URL comes back unchanged and needs no port property.
        assertEquals("https://idm.example/s2s", S2STokenUrl.INSTANCE.url(new ConnectionDetails("https://idm.example/s2s", "u", "p")));
        System.setProperty("HTTP_LISTENER_PORT", "8181");
        try {
            assertEquals("http://127.0.0.1:8181/idm/s2s", S2STokenUrl.INSTANCE.url(new ConnectionDetails("/idm/s2s", "u", "p")));
        } finally {
            System.clearProperty("HTTP_LISTENER_PORT");
        }
    }

    @Test
    void clientFailureReachesTheCallerUnwrapped() {
        S2STokenClient delegate = mock(S2STokenClient.class);
        when(delegate.generate()).thenThrow(new IllegalStateException("IDM is down"));
        S2STokenClient client = (S2STokenClient) Proxy.newProxyInstance(S2STokenClient.class.getClassLoader(),
                new Class[]{S2STokenClient.class}, new ClassLoaderWrappingInvocationHandler(delegate));
        Bundle bundle = mock(Bundle.class, RETURNS_DEEP_STUBS);
        when(bundle.getBundleContext().getService(any())).thenReturn(new GlassFish());
        try (MockedStatic<FrameworkUtil> frameworkUtil = mockStatic(FrameworkUtil.class)) {
            frameworkUtil.when(() -> FrameworkUtil.getBundle(ClassLoaderHelper.class)).thenReturn(bundle);
            // A reflective call would wrap the exception in InvocationTargetException; the
            // assertion requires the original IllegalStateException and its message.
            assertEquals("IDM is down", assertThrows(IllegalStateException.class, client::generate).getMessage());
        }
    }
}
