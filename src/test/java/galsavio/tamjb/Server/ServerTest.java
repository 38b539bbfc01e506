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

    @AfterEach
    void stop() {
        Main.stop();
    }

    /** Writes a config with a free port and the given extra lines. */
    private String config(String extra) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = dir.resolve("app.properties");
        Files.writeString(config, "connectionString=jdbc:sqlite:" + dir.resolve("lib.db")
                + "\nwebRoot=" + dir.resolve("web") + "\nlistenPort=" + port + "\n" + extra);
        return config.toString();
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
            assertThrows(DatabaseUpdateException.class, () -> new DatabaseUpdater(dbc).update(2));
        }
    }

    @Test
    void startServeStopAndStartAgain() throws Exception {
        Path web = Files.createDirectories(dir.resolve("web/css"));
        Files.writeString(web.resolveSibling("index.html"), "<p>home</p>");
        Files.writeString(web.resolve("site.css"), "p {}");
        Files.writeString(web.resolveSibling("notes.txt"), "text");
        String config = config("");

        for (int run = 0; run < 2; run++) {
            Main.start2(config);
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
        assertThrows(MissingPropertyException.class,
                () -> new ServerController().loadConfig(dir.resolve("bad.properties").toString()));
        // The last listenPort in the file wins.
        String config = config("listenPort=80a");
        assertThrows(ConfigurationException.class, () -> new ServerController().loadConfig(config));
        assertThrows(BackendException.class,
                () -> new Backend("jdbc:sqlite:" + dir.resolve("lib.db"), "/no/such/fifo"));
    }

    @Test
    void playWritesPcmUntilPaused() throws Exception {
        Path music = dir.resolve("music");
        AudioFileVisitorTest.copy("tagged.flac", music, "sub/b.flac");
        String url = "jdbc:sqlite:" + dir.resolve("lib.db");
        Backend.createDatabase(url);
        Backend backend = new Backend(url, null);
        backend.setScanRoot(music.toString());
        // A catalogued track whose file is gone is skipped.
        backend.addFile(new FileInfo(0, "gone.flac", "", "", "gone", 0, "", 0, TrackStatus.OK, 0,
                new AudioPowerLevels(), TrackEvaluation.ALL_GOOD));
        backend.stop();
        Path fifo = Files.createFile(dir.resolve("pcm"));
        Main.start2(config("fifoName=" + fifo));

        assertEquals(400, send("GET", "/func/setScanRoot").statusCode());
        assertEquals(404, send("GET", "/func/nosuch").statusCode());
        assertEquals("playing", send("GET", "/func/play").body());
        for (int i = 0; i < 100 && Files.size(fifo) < 4 * 44100; i++)
            Thread.sleep(100);
        assertTrue(Files.size(fifo) >= 4 * 44100);
        assertEquals("playing sub/b.flac", send("POST", "/func/status").body());
        assertEquals("paused", send("GET", "/func/pause").body());
        Thread.sleep(300);
        long size = Files.size(fifo);
        Thread.sleep(300);
        assertEquals(size, Files.size(fifo));
        assertEquals("paused", send("GET", "/func/status").body());
    }
}
