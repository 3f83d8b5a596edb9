/*
 * Drives IuclidAuthenticationServiceImpl with mocked authenticators against one mocked request.
 * The tests cover selection by priority, the null result when no authenticator applies, and the
 * init and destroy calls made by register and unregister. JUnit creates a new instance for each
 * test method, so each test starts with an empty service.
 */
package eu.fenrirel.iuclid.auth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class IuclidAuthenticationServiceImplTest {

    private final IuclidAuthenticationServiceImpl service = new IuclidAuthenticationServiceImpl();

    private final HttpServletRequest request = mock(HttpServletRequest.class);

    /**
     * Builds a mock whose canAuthenticate answers for the shared request and whose authenticate
     * returns a lambda principal naming the given user.
     */
    private IuclidAuthenticator authenticator(int priority, boolean canAuthenticate, String user) {
        IuclidAuthenticator authenticator = mock(IuclidAuthenticator.class);
        when(authenticator.getPriority()).thenReturn(priority);
        when(authenticator.canAuthenticate(request)).thenReturn(canAuthenticate);
        when(authenticator.authenticate(request)).thenReturn(() -> user);
        return authenticator;
    }

    @Test
    void firstAuthenticatorInAscendingPriorityThatCanAuthenticateWins() {
        // Registered out of order: priority 1 cannot authenticate, so 2 is expected as the lowest
        // priority that can, even though 3 was registered first.
        service.register(authenticator(3, true, "third"));
        service.register(authenticator(1, false, "first"));
        service.register(authenticator(2, true, "second"));
        assertEquals("second", service.authenticate(request).getName());
    }

    @Test
    void noAuthenticatorThatCanAuthenticateGivesNull() {
        service.register(authenticator(1, false, "first"));
        assertNull(service.authenticate(request));
    }

    @Test
    void registerInitsAndUnregisterDestroysAndRemovesOnlyThatAuthenticator() {
        IuclidAuthenticator first = authenticator(1, true, "first");
        service.register(first);
        // A second authenticator with equal priority must stay registered; once the first is
        // removed, it answers.
        service.register(authenticator(1, true, "same priority"));
        verify(first).init();

        service.unregister(first);
        verify(first).destroy();
        assertEquals("same priority", service.authenticate(request).getName());
    }
}
