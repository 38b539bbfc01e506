/*
 * Command-line entry point that takes one JDBC URL argument and calls Backend.createDatabase on
 * it, printing progress to standard output.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the database.
 */
public class CreateDatabase {
    private static final Logger log = LoggerFactory.getLogger(CreateDatabase.class);

    public static void main(String[] args)  {
        // Any argument count other than one prints usage and exits with status 1 before a database
        // is touched.
        if (args.length != 1) {
            System.err.println("usage: CreateDatabase jdbc:sqlite:/path/to/database");
            System.exit(1);
        }

        try {
            String url = args[0];
            System.out.println("Creating database...");
            Backend.createDatabase(url);
            System.out.println("done!");
        } catch (SQLException | ClassNotFoundException e) {
            // On failure the error goes to standard output and the log, and the process exits with
            // status 1; success returns normally, giving status 0.
            System.out.println("Failed");
            System.out.println(e.toString());
            e.printStackTrace(System.out);
            log.error("createDatabase failed", e);
            System.exit(1);
        }
    }
}
