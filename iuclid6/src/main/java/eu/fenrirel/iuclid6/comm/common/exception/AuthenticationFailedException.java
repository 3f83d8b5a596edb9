package eu.fenrirel.iuclid6.comm.common.exception;

import java.util.List;

/**
 * Thrown when a request cannot be authenticated; carries the error codes sent back to the client.
 */
public class AuthenticationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Error codes (e.g. ESE001).
     */
    private final List<String> messages;

    public AuthenticationFailedException(final String message, final List<String> messages) {
        super(message);
        this.messages = messages;
    }

    public List<String> getMessages() {
        return this.messages;
    }
}
