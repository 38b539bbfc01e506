package galsavio.tamjb.Engine;

import galsavio.tamjb.Interfaces.ShutdownTimeoutException;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.DatabaseConnection;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Server.DatabaseSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendException;
import tjb.DatabaseUpdateException;

/**
 * The music library and its player. The player thread plays random tracks as 16-bit signed
 * little-endian PCM, to the file fifoName or, without one, to the default sound line.
 */
public class Backend {
    private static final Logger log = LoggerFactory.getLogger(Backend.class);

    private final DatabaseConnection dbc;
    private final Connection connection;
    private final String fifoName;
    private Thread player = null;
    private volatile boolean playing = false;
    private volatile String currentTrack = null;

    /**
     * fifoName may be null; when set it must name an existing file.
     */
    public Backend(String connectionString, String fifoName)
            throws SQLException, ClassNotFoundException, BackendException {
        if (fifoName != null && !new File(fifoName).exists())
            throw new BackendException("fifoName names no file: " + fifoName);
        this.fifoName = fifoName;
        dbc = new DatabaseConnection("tjb", connectionString);
        connection = dbc.getConnection();
    }

    /**
     * Creates the database at url with the current schema, as the server's own start does.
     */
    public static void createDatabase(String url) throws SQLException, ClassNotFoundException {
        try {
            DatabaseSetup.initializeDatabase(url);
        } catch (DatabaseUpdateException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Starts the player thread, paused. */
    public final void start() {
        player = new Thread(this::playLoop, "player");
        // A player blocked opening a fifo that no one reads must not keep the process alive.
        player.setDaemon(true);
        player.start();
    }

    /**
     * Ends the player thread and closes the database; the connection stays open when the thread
     * does not end within 5 seconds.
     */
    public final void stop() throws InterruptedException, ShutdownTimeoutException {
        if (player != null) {
            player.interrupt();
            player.join(5000);
            if (player.isAlive())
                throw new ShutdownTimeoutException("player thread is still running");
        }
        try {
            dbc.close();
        } catch (SQLException e) {
            log.error("Could not close the database", e);
        }
    }

    public final void play() {
        playing = true;
    }

    /** Playback stops after the buffer in hand. */
    public final void pause() {
        playing = false;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /** The relative path of the track playing or last played; null before the first. */
    public final String getCurrentTrack() {
        return currentTrack;
    }

    public final synchronized boolean hasFile(String path) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM files WHERE path = ?")) {
            ps.setString(1, path);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public final synchronized void markFileSeen(String path) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE files SET lastSeen = ? WHERE path = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, path);
            ps.executeUpdate();
        }
    }

    public final synchronized void addFile(FileInfo info) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO files (path, artist, "
                + "album, title, trackNumber, genre, duration, status, rating, evaluation, "
                + "lastSeen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, info.getPath());
            ps.setString(2, info.getArtist());
            ps.setString(3, info.getAlbum());
            ps.setString(4, info.getTitle());
            ps.setInt(5, info.getTrackNumber());
            ps.setString(6, info.getGenre());
            ps.setInt(7, info.getDuration());
            ps.setString(8, info.getStatus().name());
            ps.setInt(9, info.getRating());
            ps.setString(10, info.getEvaluation().name());
            ps.setLong(11, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * The stored scan root, or the empty path while none is set or it cannot be read.
     */
    public final synchronized Path getScanRoot() {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT value FROM settings WHERE name = 'scanRoot'");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next())
                return Paths.get(rs.getString(1));
        } catch (SQLException e) {
            log.error("Could not read the scan root", e);
        }
        return Paths.get("");
    }

    public final synchronized void setScanRoot(String path) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO settings (name, value) VALUES ('scanRoot', ?)")) {
            ps.setString(1, path);
            ps.executeUpdate();
        }
    }

    /** A random track with status OK, or null when there is none. */
    private synchronized String pickTrack() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT path FROM files WHERE status = ? ORDER BY RANDOM() LIMIT 1")) {
            ps.setString(1, TrackStatus.OK.name());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Plays tracks while playing is set, until interrupted. The fifo is opened when playback
     * starts, kept open across tracks and closed on pause.
     */
    private void playLoop() {
        OutputStream fifo = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (!playing) {
                    fifo = close(fifo);
                    Thread.sleep(100);
                    continue;
                }
                String track = pickTrack();
                if (track == null) {
                    // Empty library: look again later
                    Thread.sleep(1000);
                    continue;
                }
                if (fifoName != null && fifo == null) {
                    try {
                        fifo = new FileOutputStream(fifoName, true);
                    } catch (IOException e) {
                        log.error("Could not open " + fifoName + "; playback paused", e);
                        playing = false;
                        continue;
                    }
                }
                try {
                    playTrack(track, fifo);
                } catch (IOException | UnsupportedAudioFileException e) {
                    log.warn("Could not play " + track, e);
                    // A fifo whose reader went away is opened again for the next track.
                    fifo = close(fifo);
                }
            }
        } catch (InterruptedException e) {
            // stop() was called
        } catch (SQLException e) {
            log.error("Player could not read the library", e);
        } finally {
            close(fifo);
        }
    }

    /**
     * Decodes one track to PCM at its own rate and channels and writes it to fifo, or to the
     * default sound line when fifo is null.
     */
    private void playTrack(String track, OutputStream fifo)
            throws IOException, UnsupportedAudioFileException {
        File file = getScanRoot().resolve(track).toFile();
        try (AudioInputStream encoded = AudioSystem.getAudioInputStream(file)) {
            AudioFormat source = encoded.getFormat();
            AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    source.getSampleRate(), 16, source.getChannels(), source.getChannels() * 2,
                    source.getSampleRate(), false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(format, encoded)) {
                SourceDataLine line = null;
                if (fifo == null) {
                    try {
                        line = AudioSystem.getSourceDataLine(format);
                        line.open(format);
                        line.start();
                    } catch (LineUnavailableException | IllegalArgumentException e) {
                        log.error("Could not open the sound line; playback paused", e);
                        playing = false;
                        return;
                    }
                }
                currentTrack = track;
                byte[] buffer = new byte[8192];
                int n;
                while (playing && !Thread.currentThread().isInterrupted()
                        && (n = pcm.read(buffer)) != -1) {
                    if (line != null)
                        line.write(buffer, 0, n);
                    else
                        fifo.write(buffer, 0, n);
                }
                if (line != null) {
                    line.drain();
                    line.close();
                }
            }
        }
    }

    private static OutputStream close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                log.warn("Could not close the output", e);
            }
        }
        return null;
    }
}
