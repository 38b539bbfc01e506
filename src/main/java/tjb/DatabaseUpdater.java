package tjb;

import galsavio.tamjb.Persistence.DatabaseConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the database schema up to a given version. The version is kept in SQLite's user_version,
 * which is 0 in a new database.
 */
public class DatabaseUpdater {
    private static final Logger log = LoggerFactory.getLogger(DatabaseUpdater.class);

    // STEPS[i] takes the schema from version i to version i + 1.
    private static final String[][] STEPS = {
        {
            "CREATE TABLE files (id INTEGER PRIMARY KEY, path TEXT NOT NULL UNIQUE, artist TEXT, "
                    + "album TEXT, title TEXT, trackNumber INTEGER, genre TEXT, duration INTEGER, "
                    + "status TEXT, rating INTEGER, evaluation TEXT, lastSeen INTEGER)",
            "CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)",
        },
    };

    private final Connection connection;

    public DatabaseUpdater(DatabaseConnection dbc) {
        this.connection = dbc.getConnection();
    }

    /**
     * Runs each step above the database's version up to version, in one transaction. A database
     * already at version is left as it is.
     */
    public final void update(int version) throws DatabaseUpdateException, SQLException {
        try (Statement statement = connection.createStatement()) {
            int current;
            try (ResultSet rs = statement.executeQuery("PRAGMA user_version")) {
                current = rs.getInt(1);
            }
            if (current > version || version > STEPS.length)
                throw new DatabaseUpdateException("Cannot update the database from version "
                        + current + " to " + version);
            if (current == version)
                return;

            connection.setAutoCommit(false);
            try {
                for (int step = current; step < version; step++) {
                    for (String sql : STEPS[step])
                        statement.executeUpdate(sql);
                }
                statement.executeUpdate("PRAGMA user_version = " + version);
                connection.commit();
                log.info("Database updated from version {} to {}", current, version);
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }
}
