/*
 * Keeps registered authenticators in one shared set ordered by priority, and hands each request to
 * the first one that reports it can handle it. Registering initializes an authenticator before
 * adding it, and unregistering destroys it before removing it.
 */
package eu.fenrirel.iuclid.auth.service;

import eu.fenrirel.iuclid.auth.IuclidAuthenticationService;
import eu.fenrirel.iuclid.auth.spi.IuclidAuthenticator;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.security.Principal;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IuclidAuthenticationServiceImpl implements IuclidAuthenticationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IuclidAuthenticationServiceImpl.class);

    // ordered by priority; identity breaks ties so authenticators sharing a priority are all kept
    private final SortedSet<IuclidAuthenticator> iuclidAuthenticators = new TreeSet<>(Comparator.comparingInt(IuclidAuthenticator::getPriority).thenComparingInt(System::identityHashCode));

    /**
    * {@inheritDoc}
    */
    @Override
    public Principal authenticate(HttpServletRequest request) throws AuthenticationFailedException {
        // Iteration runs in ascending priority; authenticators with equal priority run in
        // identity-hash order.
        for (IuclidAuthenticator iuclidAuthenticator : iuclidAuthenticators) {
            if (iuclidAuthenticator.canAuthenticate(request)) {
                // Only the first match is used: its exception propagates, and later authenticators
                // are not tried.
                return iuclidAuthenticator.authenticate(request);
            }
        }

        LOGGER.debug("No authenticator could handle request.");
        // Callers must handle null, since an unmatched request does not throw.
        return null;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void register(IuclidAuthenticator iuclidAuthenticator) {
        LOGGER.info("Registering authenticator {}", iuclidAuthenticator.getName());
        // Calling init first means an authenticator is ready before authenticate can reach it.
        iuclidAuthenticator.init();
        iuclidAuthenticators.add(iuclidAuthenticator);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void unregister(IuclidAuthenticator iuclidAuthenticator) {
        LOGGER.info("Unregistering authenticator {}", iuclidAuthenticator.getName());
        iuclidAuthenticator.destroy();
        // The set finds entries by priority and identity hash, so removal succeeds only if the
        // priority is unchanged since registration; destroy has already run either way.
        if (!iuclidAuthenticators.remove(iuclidAuthenticator)) {
            LOGGER.warn("IuclidAuthenticator {} was not registered", iuclidAuthenticator.getName());
        }
    }
}
