/*
 * Checks a scan of a music tree through AudioFileVisitor against a real SQLite library that
 * Backend.createDatabase builds. The tree mixes tagged, untagged, fake, misnamed and freshly
 * modified files; it is walked twice by a backend whose player never starts, then the files table
 * is read over plain JDBC.
 */
package galsavio.tamjb.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.tamjb.Engine.Backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioFileVisitorTest {
    @TempDir
    Path dir;

    /** Copies a test resource to dir/name, its time set back past the 15 seconds. */
    static Path copy(String resource, Path dir, String name) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.copy(AudioFileVisitorTest.class.getResourceAsStream("/" + resource), file);
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60000));
        return file;
    }

    @Test
    void scanStoresAudioFilesAndRescanAddsNone() throws Exception {
        Path root = dir.resolve("music");
        copy("tagged.mp3", root, "a.mp3");
        copy("tagged.flac", root, "sub/b.flac");
        copy("untagged.mp3", root, "U.MP3");
        copy("untagged.mp3", root, "notes.txt");
        Files.writeString(root.resolve("fake.mp3"), "not audio");
        // fake.mp3 has an audio name but text content and an old time; the expected rows hold no
        // fake.mp3, and no notes.txt either, whose content is audio but whose name is not.
        Files.setLastModifiedTime(root.resolve("fake.mp3"), FileTime.fromMillis(0));
        Files.copy(root.resolve("a.mp3"), root.resolve("new.mp3"));
        // new.mp3 is a real tagged copy stamped now, and the expected rows leave it out while it
        // is that fresh.
        Files.setLastModifiedTime(root.resolve("new.mp3"), FileTime.fromMillis(System.currentTimeMillis()));

        String url = "jdbc:sqlite:" + dir.resolve("lib.db");
        Backend.createDatabase(url);
        Backend backend = new Backend(url, null);
        Files.walkFileTree(root, new AudioFileVisitor(backend, root));
        long firstSeen = lastSeen(url, "a.mp3");
        // Sleeping 5 ms makes the second scan's currentTimeMillis stamp strictly larger, which the
        // final assertTrue needs.
        Thread.sleep(5);
        Files.walkFileTree(root, new AudioFileVisitor(backend, root));
        backend.stop();

        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT path, title, artist, album, trackNumber, "
                     + "genre, duration, status FROM files ORDER BY path")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= 8; i++)
                    rows.append(rs.getString(i)).append(i < 8 ? "|" : "\n");
            }
            // Rows sort by path in byte order, so U.MP3 (0x55) comes before a.mp3 (0x61). The
            // untagged file expects its file name as title, empty texts and zeros. Two scans must
            // still leave one row per file.
            assertEquals("U.MP3|U.MP3|||0||0|OK\n"
                    + "a.mp3|First Tone|Test Artist|Test Album|3|Ambient|1|OK\n"
                    + "sub/b.flac|Second Tone|Test Artist|Test Album|4|Ambient|1|OK\n",
                    rows.toString());
        }
        assertTrue(lastSeen(url, "a.mp3") > firstSeen);
    }

    private static long lastSeen(String url, String path) throws Exception {
        try (Connection c = DriverManager.getConnection(url);
             PreparedStatement ps = c.prepareStatement("SELECT lastSeen FROM files WHERE path = ?")) {
            ps.setString(1, path);
            return ps.executeQuery().getLong(1);
        }
    }
}
