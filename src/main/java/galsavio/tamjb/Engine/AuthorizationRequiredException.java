package galsavio.tamjb.Engine;

/**
 * Thrown when a request needs authorization.
 */
public class AuthorizationRequiredException extends RuntimeException {
    public AuthorizationRequiredException(String message) {
        super(message);
    }
}
