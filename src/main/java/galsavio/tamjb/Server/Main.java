/*
 * Starts the server from a properties file and blocks until the JVM is asked to shut down. start
 * and stop share one static ServerController guarded by lock. A second start is therefore ignored
 * while one is running, and stop may be called from both the shutdown hook and the main thread.
 */
package galsavio.tamjb.Server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.ConfigurationException;
import tjb.DatabaseUpdateException;

public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        // Without exactly one argument, main returns before registering the hook or starting
        // anything.
        if (args.length != 1) {
            System.err.println("usage: Main <app.properties>");
            return;
        }

        // Wait for a CTRL-C to stop
        final CountDownLatch latch = new CountDownLatch(1);
        // The JVM halts once the hooks return, so the hook stops the server itself before it
        // releases the latch; the main thread's stop() then finds nothing left to stop.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public final void run() {
                Main.stop();
                latch.countDown();
            }
        });

        String configPath = args[0];
        // start logs and prints errors instead of throwing, so main waits on the latch even when
        // startup failed.
        start(configPath);

        // Wait for someone to hit ctrl-c
        System.out.println("Ctrl-C to Exit");
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            log.warn("Interrupted");
        }
        // Reached after the latch is released or the wait is interrupted.
        stop();
    }

    /**
     * Guards server; start, stop and getPort read and write server only inside synchronized blocks
     * on it.
     */
    private static final Object lock = new Object();
    private static ServerController server = null;
    public static void start(String configPath) {
        try {
            synchronized (lock) {
                if (server != null) {
                    log.warn("start() called but server is already running; ignoring.");
                    return;
                }
                ServerController controller = new ServerController();
                // server is assigned only after loadConfig returns, so a config or database
                // failure leaves server null and getPort returns 0.
                controller.loadConfig(configPath);
                server = controller;
            }
        } catch (IOException e) {
            log.error("IO error reading config file", e);
            System.err.println("Error reading the config file.");
            System.err.println(e);
        } catch (DatabaseUpdateException e) {
            log.error("Exception updating the database", e);
            System.err.println("Exception updating the database.");
            System.err.println(e);
        } catch (ConfigurationException | SQLException | ClassNotFoundException e) {
            log.error("Exception starting server", e);
            System.err.println("Exception starting server.");
            System.err.println(e);
        } catch (MissingPropertyException e) {
            log.error(e.toString());
            // A missing required property exits the JVM at once; this runs the shutdown hook,
            // whose stop finds server still null.
            System.exit(1);
        }
    }

    /**
     * Does nothing when no server is running; clearing server lets start run again.
     */
    public static void stop() {
        synchronized (lock) {
            if (server == null)
                return;
            server.stop();
            server = null;
        }
    }

    public static int getPort() {
        synchronized (lock) {
            if (server == null)
                return 0;
            // The listen port parsed in loadConfig, returned while a controller is held.
            return server.port;
        }
    }
}
