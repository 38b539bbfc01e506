package tjb;

/**
 * Thrown when a function name is not known.
 */
public class FunctionNotFoundException extends Exception {
    public FunctionNotFoundException(String message) {
        super(message);
    }
}
