package galsavio.tamjb.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An open connection to the SQLite database, held until close().
 */
public class DatabaseConnection implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(DatabaseConnection.class);

    private final Connection connection;

    /**
     * The url has the form jdbc:sqlite:/path/to/database; the name only tells connections apart in
     * the log.
     */
    public DatabaseConnection(String name, String url)
            throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        log.debug("Opening database {} at {}", name, url);
        connection = DriverManager.getConnection(url);
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
