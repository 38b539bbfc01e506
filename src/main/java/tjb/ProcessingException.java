package tjb;

/**
 * Thrown when a file cannot be processed.
 */
public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }
}
