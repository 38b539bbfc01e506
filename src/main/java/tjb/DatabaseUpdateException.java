package tjb;

/**
 * Thrown when the database schema cannot be brought to the asked version.
 */
public class DatabaseUpdateException extends Exception {
    public DatabaseUpdateException(String message) {
        super(message);
    }
}
