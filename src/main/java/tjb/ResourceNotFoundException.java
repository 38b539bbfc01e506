package tjb;

/**
 * Thrown when a requested file does not exist or may not be served.
 */
public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
