package galsavio.tamjb.Interfaces;

/**
 * Thrown when a thread does not end within the wait.
 */
public class ShutdownTimeoutException extends Exception {
    public ShutdownTimeoutException(String message) {
        super(message);
    }
}
