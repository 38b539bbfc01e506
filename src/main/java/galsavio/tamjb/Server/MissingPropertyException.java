package galsavio.tamjb.Server;

/**
 * Thrown when a required key is absent from the properties file.
 */
public class MissingPropertyException extends Exception {
    public MissingPropertyException(String message) {
        super(message);
    }
}
