/*
 * Tests AuthenticationFilter against a mocked IuclidAuthenticationService, one outcome per test: a
 * principal, no principal, an AuthenticationFailedException, and any other exception. Each test
 * calls doFilter once, then checks what reached the FilterChain and the response. JUnit makes a
 * new instance per test, so body starts empty each time.
 */
package eu.fenrirel.iuclid.auth.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import eu.fenrirel.iuclid.auth.IuclidAuthenticationService;
import eu.fenrirel.iuclid6.comm.common.exception.AuthenticationFailedException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class AuthenticationFilterTest {

    @Mock
    private IuclidAuthenticationService authService;

    @Mock
    private HttpServletRequest request;

    @Mock
    private HttpServletResponse response;

    @Mock
    private FilterChain chain;

    @InjectMocks
    private AuthenticationFilter filter;

    private final StringWriter body = new StringWriter();

    @Test
    void authenticatedRequestReachesTheResourceWithItsPrincipal() throws Exception {
        // Principal's only abstract method is getName, so this lambda is a principal named alice.
        when(authService.authenticate(request)).thenReturn(() -> "alice");
        filter.doFilter(request, response, chain);

        // The mock request's own getUserPrincipal is unstubbed and gives null, so reading alice
        // back proves that the filter passed on its wrapper.
        ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
        verify(chain).doFilter(passed.capture(), eq(response));
        assertEquals("alice", ((HttpServletRequest) passed.getValue()).getUserPrincipal().getName());
        verify(request).setAttribute("user", "alice");
    }

    @Test
    void requestWithoutCredentialsPassesOnUnauthenticated() throws Exception {
        // With authenticate unstubbed, the mock returns null, and the filter must pass the
        // original request down the chain.
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
    }

    @Test
    void failedAuthenticationIs401WithTheErrorCodes() throws Exception {
        // The codes must reach the header joined by a comma with no spaces, as ESE002,ESE003.
        when(authService.authenticate(request)).thenThrow(new AuthenticationFailedException("rules failed", List.of("ESE002", "ESE003")));
        // Under MockitoExtension's strict stubbing, this stub also fails the test if the filter
        // never asks for a writer.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        filter.doFilter(request, response, chain);

        verify(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        verify(response).setHeader("IUCLID6-ErrorCodes", "ESE002,ESE003");
        assertTrue(body.toString().startsWith("Authentication failed. Incorrect credentials"));
        verifyNoInteractions(chain);
    }

    @Test
    void anyOtherErrorIs500() throws Exception {
        when(authService.authenticate(request)).thenThrow(new IllegalStateException("database down"));
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        filter.doFilter(request, response, chain);

        verify(response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // A 500 sets no header at all, so the error-code header is only for failed authentication.
        verify(response, never()).setHeader(anyString(), anyString());
        verifyNoInteractions(chain);
    }
}
