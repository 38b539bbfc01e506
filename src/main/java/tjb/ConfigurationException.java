package tjb;

/**
 * Thrown when the configuration holds an invalid value.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
