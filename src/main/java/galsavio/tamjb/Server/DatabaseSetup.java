/*
 * Opens a database connection for the given connection string and runs the schema updater to
 * version 1, closing the connection afterward.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Persistence.DatabaseConnection;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.DatabaseUpdateException;
import tjb.DatabaseUpdater;

/**
 * Sets up the database if necessary.
 */
public class DatabaseSetup {
    private static final Logger log = LoggerFactory.getLogger(DatabaseSetup.class);
    public static void initializeDatabase(String connectionString)
            throws DatabaseUpdateException, SQLException, ClassNotFoundException {
        try (DatabaseConnection dbc =
                     new DatabaseConnection("tjb", connectionString)) {
            DatabaseUpdater setup = new DatabaseUpdater(dbc);
            // Version 1 is the target passed to the updater; try-with-resources closes the
            // connection even when update throws.
            setup.update(1);
        }
    }
}
