package galsavio.tamjb.Engine;

/**
 * Thrown when a request is not allowed.
 */
public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
