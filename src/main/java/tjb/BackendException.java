package tjb;

/**
 * Thrown when the backend cannot be set up.
 */
public class BackendException extends Exception {
    public BackendException(String message) {
        super(message);
    }
}
