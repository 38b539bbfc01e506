/*
 * Reads the server properties, prepares the database, then starts the scanner thread, the backend
 * and a Simple HTTP server on the configured port, all sharing one Backend. loadConfig must run
 * before stop. stop shuts the pieces down in reverse dependency order and skips any that were
 * never created, so it can be called after a partial start.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.ShutdownTimeoutException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendException;
import tjb.ConfigurationException;
import tjb.DatabaseUpdateException;
import tjb.FunctionDispatcher;

/**
 * Controller for the HTTP server.
 */
public class ServerController {
    private static final Logger log = LoggerFactory.getLogger(ServerController.class);

    // Values loaded from properties file
    private String webRoot;
    private String connectionString;
    /**
     * Package-visible so Main.getPort can read it; set from listenPort in loadConfig.
     */
    int port;
    /**
     * May stay null; passed unchanged to the Backend constructor.
     */
    private String fifoName;

    /**
     * Shared by the scanner and the FunctionDispatcher, so both work on one backend.
     */
    private Backend backend = null;
    private Thread scannerThread = null;
    private Server webServer = null;
    private Connection connection = null;

    public final void loadConfig(String path) throws MissingPropertyException, IOException,
            ConfigurationException, DatabaseUpdateException, SQLException, ClassNotFoundException {
        // Load the config file
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            // A missing or unreadable file throws IOException before any field is set.
            properties.load(in);
        }

        // getRequiredProperty throws MissingPropertyException when a key is absent, which Main
        // handles by exiting.
        connectionString = getRequiredProperty(properties, "connectionString");
        webRoot = getRequiredProperty(properties, "webRoot");

        // Make sure the required values are present.
        if (connectionString == null) {
            throw new ConfigurationException("connectionString not found in the configuration");
        }
        if (webRoot == null) {
            throw new ConfigurationException("webRoot not found in the configuration");
        }

        String portString = properties.getProperty("listenPort");
        if (portString == null)
            throw new ConfigurationException("listenPortString not found in the configuration");
        try {
            // listenPort=8080 gives port 8080; a value such as 80a throws ConfigurationException.
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            throw new ConfigurationException("listenPort is not a valid number: " + portString);
        }

        fifoName = properties.getProperty("fifoName"); // This property is optional

        // Database setup runs before startServices; if it throws, no thread or socket is created.
        DatabaseSetup.initializeDatabase(connectionString);
        startServices(connectionString);
    }

    private void startServices(String connectionString) {
        // Quiet java.util.logging: its handlers only pass SEVERE messages.
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("");
        // Raising each root handler to SEVERE affects all java.util.logging output in the JVM, not
        // just this server's.
        Handler[] handlers = julLogger.getHandlers();
        for (Handler handler : handlers) {
            handler.setLevel(Level.SEVERE);
        }

        // Turn off Jaudiotagger noise below SEVERE level.
        java.util.logging.Logger jautLogger = java.util.logging.Logger.getLogger("org.jaudiotagger");
        if (jautLogger != null)
            jautLogger.setLevel(Level.SEVERE);

        ScannerThread scanner = null;
        try {
            backend = new Backend(connectionString, fifoName);
            // Rescan interval of 4,000,000 ms, about 67 minutes between full walks.
            scanner = new ScannerThread(backend, 4000000);
        } catch(SQLException | ClassNotFoundException | BackendException e) {
            // Startup errors are only logged; loadConfig still returns normally, leaving
            // scannerThread, webServer and connection null for stop to skip.
            log.error("Startup failed", e);
            return;
        }

        scannerThread = new Thread(scanner);

        try {
            // The scanner starts before the HTTP socket binds; an IOException from connect leaves
            // the scanner and backend running until stop.
            scannerThread.start();
            backend.start();
            RequestHandler container = new RequestHandler(new FileResponder(webRoot),
                    new FunctionDispatcher(backend));
            webServer = new ContainerServer(container);
            connection = new SocketConnection(webServer);
            InetSocketAddress address = new InetSocketAddress(port);
            connection.connect(address);
        } catch(IOException e) {
            log.error("Web Server exception", e);
        }
    }

    public final void stop() {
        // Closing the listening connection first stops new requests before the backend they use is
        // stopped.
        if (connection != null) {
            try {
                connection.close();
            } catch(IOException ignored) {
            }
        }
        if (webServer != null) {
            try {
                webServer.stop();
            } catch (IOException ignored) {
            }
        }
        if (scannerThread != null) {
            scannerThread.interrupt();
            try {
                // Waits at most 10000 ms for the walk to see the interrupt; the backend is stopped
                // afterward even if the thread is still alive.
                scannerThread.join(10000); // Wait a bit...
            } catch (InterruptedException e) {
                log.error("Scanner join() was interrupted", e);
            }
        }
        if (backend != null) {
            try {
                // The backend goes last because the scanner and request handling call into it.
                backend.stop();
            } catch (InterruptedException e) {
                log.error("player stop was interrupted");
            } catch (ShutdownTimeoutException e) {
                log.error("backend thread won't die");
            }
        }
    }

    private static String getRequiredProperty(Properties properties,
            String key) throws MissingPropertyException {
        String result = properties.getProperty(key);
        // Only a missing key throws; an empty value such as webRoot= is returned as the empty
        // string.
        if (result == null)
            throw new MissingPropertyException(key);
        return result;
    }
}
