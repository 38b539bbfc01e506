/*
 * End-to-end tests for Main, configuration loading and database setup, each in a fresh temporary
 * directory. config writes a properties file with a newly found port. library() builds a database
 * whose scan root holds the FLAC fixture; tests that build a Backend stop it before starting the
 * server, which closes its connection. Main.stop runs after every test.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.DatabaseConnection;
import galsavio.tamjb.Persistence.FileInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tjb.BackendException;
import tjb.ConfigurationException;
import tjb.DatabaseUpdateException;
import tjb.DatabaseUpdater;

class ServerTest {
    @TempDir
    Path dir;

    private final HttpClient client = HttpClient.newHttpClient();
    private int port;

    @AfterEach
    void stop() {
        Main.stop();
    }

    /** Writes a config with a free port and the given extra lines. */
    private String config(String extra) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the server
        // can bind it. Each call rewrites app.properties with a new port and keeps it in the
        // field.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = dir.resolve("app.properties");
        Files.writeString(config, "connectionString=jdbc:sqlite:" + dir.resolve("lib.db")
                + "\nwebRoot=" + dir.resolve("web") + "\nlistenPort=" + port + "\n" + extra);
        return config.toString();
    }

    /** Makes the library database, its scan root holding the FLAC fixture as name. */
    private Backend library(String name) throws Exception {
        Path music = dir.resolve("music");
        AudioFileVisitorTest.copy("tagged.flac", music, name);
        String url = "jdbc:sqlite:" + dir.resolve("lib.db");
        Backend.createDatabase(url);
        Backend backend = new Backend(url, null);
        backend.setScanRoot(music.toString());
        return backend;
    }

    private HttpResponse<String> send(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + Main.getPort() + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void createDatabaseMakesTheSchema() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("new.db");
        CreateDatabase.main(new String[] {url});
        try (DatabaseConnection dbc = new DatabaseConnection("test", url);
             ResultSet rs = dbc.getConnection().createStatement().executeQuery(
                     "SELECT group_concat(name) FROM sqlite_master WHERE type = 'table'")) {
            assertEquals("files,settings", rs.getString(1));
            // The schema is at version 1 and DatabaseUpdater has one step, so asking for 2 fails
            // the check version > STEPS.length (2 > 1).
            assertThrows(DatabaseUpdateException.class, () -> new DatabaseUpdater(dbc).update(2));
        }
    }

    @Test
    void startServeStopAndStartAgain() throws Exception {
        Path web = Files.createDirectories(dir.resolve("web/css"));
        // index.html and notes.txt go in web, site.css in web/css. notes.txt exists yet must
        // answer 404, as must a missing file and a path climbing out of web.
        Files.writeString(web.resolveSibling("index.html"), "<p>home</p>");
        Files.writeString(web.resolve("site.css"), "p {}");
        Files.writeString(web.resolveSibling("notes.txt"), "text");
        String config = config("");

        // Two rounds check that a stopped server starts again and that Main.getPort reads 0 once
        // stopped.
        for (int run = 0; run < 2; run++) {
            Main.start(config);
            HttpResponse<String> home = send("GET", "/");
            assertEquals("<p>home</p>", home.body());
            assertEquals("text/html", home.headers().firstValue("Content-Type").get());
            HttpResponse<String> css = send("GET", "/css/site.css");
            assertEquals("p {}", css.body());
            assertEquals("text/css", css.headers().firstValue("Content-Type").get());
            assertEquals(404, send("GET", "/notes.txt").statusCode());
            assertEquals(404, send("GET", "/missing.html").statusCode());
            assertEquals(404, send("GET", "/../index.html").statusCode());
            Main.stop();
            assertEquals(0, Main.getPort());
        }
    }

    @Test
    void badConfigurationIsRefused() throws Exception {
        Files.writeString(dir.resolve("bad.properties"), "connectionString=jdbc:sqlite:x.db\n");
        // bad.properties has only connectionString, lacking webRoot and listenPort.
        assertThrows(MissingPropertyException.class,
                () -> new ServerController().loadConfig(dir.resolve("bad.properties").toString()));
        // The last listenPort in the file wins.
        String config = config("listenPort=80a");
        assertThrows(ConfigurationException.class, () -> new ServerController().loadConfig(config));
        assertThrows(BackendException.class,
                () -> new Backend("jdbc:sqlite:" + dir.resolve("lib.db"), "/no/such/fifo"));
        // A start that failed leaves no server behind, so the next start runs.
        Main.start(config);
        // A fresh config brings a fresh port; status answers paused because playing stays false
        // until play is called.
        Main.start(config(""));
        assertEquals("paused", send("GET", "/func/status").body());
    }

    @Test
    void playWritesPcmUntilPaused() throws Exception {
        // library() stores only the scan root, so the status assertion below expects the started
        // server to have catalogued sub/b.flac. When gone.flac is picked, opening its missing file
        // throws IOException in playTrack, which playLoop logs before picking again.
        Backend backend = library("sub/b.flac");
        // A catalogued track whose file is gone is skipped.
        backend.addFile(new FileInfo(0, "gone.flac", "", "", "gone", 0, "", 0, TrackStatus.OK, 0,
                new AudioPowerLevels(), TrackEvaluation.ALL_GOOD));
        backend.stop();
        // A regular file serves as the fifo here: Backend opens it for appending, so its size
        // grows with the PCM written.
        Path fifo = Files.createFile(dir.resolve("pcm"));
        Main.start(config("fifoName=" + fifo));

        assertEquals(400, send("GET", "/func/setScanRoot").statusCode());
        assertEquals(404, send("GET", "/func/nosuch").statusCode());
        assertEquals("playing", send("GET", "/func/play").body());
        // Polls every 100 ms, up to 100 times, until at least 4 * 44100 bytes have arrived.
        for (int i = 0; i < 100 && Files.size(fifo) < 4 * 44100; i++)
            Thread.sleep(100);
        assertTrue(Files.size(fifo) >= 4 * 44100);
        assertEquals("playing sub/b.flac", send("POST", "/func/status").body());
        assertEquals("paused", send("GET", "/func/pause").body());
        // The first wait lets the player finish the 8192-byte buffer in hand; the size must then
        // hold still across a second 300 ms wait.
        Thread.sleep(300);
        long size = Files.size(fifo);
        Thread.sleep(300);
        assertEquals(size, Files.size(fifo));
        assertEquals("paused", send("GET", "/func/status").body());
    }

    @Test
    void terminationRunsTheWholeStop() throws Exception {
        // Catalogued before the start, so the player has a track as soon as play is called.
        Backend backend = library("b.flac");
        Files.walkFileTree(dir.resolve("music"), new AudioFileVisitor(backend, dir.resolve("music")));
        backend.stop();
        Path fifo = dir.resolve("fifo");
        // mkfifo makes a named pipe; opening it for writing blocks until a reader opens it, and
        // nothing here ever reads it.
        new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor();
        // The server runs in a child JVM on the test's class path so that destroy ends a real
        // process; its output and errors share one stream.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                config("fifoName=" + fifo)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reads until a line starting with Ctrl-C, which the test takes as the sign that the
        // server is up.
        while (!out.readLine().startsWith("Ctrl-C"))
            ;
        // Sent to the port field, since Main.getPort in this JVM knows nothing of the child.
        client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/func/play"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The player now waits for a reader of the fifo, so stop() waits for it and then says so.
        Thread.sleep(1000);
        // A thread blocked opening the fifo does not react to interrupt, so Backend.stop's
        // 5-second join runs out. The assertion reads the child's output to its end for the line
        // reporting that.
        server.toHandle().destroy();
        assertTrue(out.lines().anyMatch(line -> line.contains("backend thread won't die")));
    }
}
