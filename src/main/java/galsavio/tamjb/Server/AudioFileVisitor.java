/*
 * Walks a directory tree and records MP3 and FLAC files in the backend, keyed by their path
 * relative to the scan root. For each visited file, processFile skips links, non-regular files and
 * files changed in the last 15 seconds. A path the backend already holds is only marked as seen;
 * any other path has its tags read with Jaudiotagger and is added as a new FileInfo. Per-file
 * failures are logged and the walk goes on; an interrupt of the walking thread ends the walk early
 * by returning TERMINATE.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.FileType;
import tjb.FileTypeDetector;
import tjb.ProcessingException;

/**
 * Visitor for FileTreeWalk for audio files.
 */
public class AudioFileVisitor extends SimpleFileVisitor<Path> {
    private static final Logger log = LoggerFactory.getLogger(AudioFileVisitor.class);
    /**
     * Receives the hasFile, markFileSeen and addFile calls for every audio file found.
     */
    private final Backend backend;
    /**
     * Directory the walk starts from; stored paths are made relative to it, so it must be the same
     * root passed to Files.walkFileTree.
     */
    private final Path root;

    AudioFileVisitor(Backend backend, Path root) {
        this.backend = backend;
        this.root = root;
    }

    /* Process one file returned by walk. */
    private FileVisitResult processFile(Path file, BasicFileAttributes attrs) {
        // Checked first on every file so that an interrupt, as sent by ServerController.stop, ends
        // the whole walk instead of finishing the tree.
        if (Thread.currentThread().isInterrupted())
            return FileVisitResult.TERMINATE;

        // Symbolic links and anything that is not a regular file, such as a device file, are
        // skipped without stopping the walk.
        if (attrs.isSymbolicLink() || !attrs.isRegularFile())
            return FileVisitResult.CONTINUE;

        try {
            File f = file.toFile();

            // Skip files modified within the last 15 seconds
            long now = System.currentTimeMillis();
            // lastModified returns 0 when the file cannot be read, which makes delta large, so
            // such a file is not skipped here.
            long lastMod = f.lastModified();
            long delta = now-lastMod;
            // A file written 9000 ms ago gives delta 9000 and is left for a later walk; at 15000
            // ms or more it is processed.
            if (delta < 15000) // 15 seconds
                return FileVisitResult.CONTINUE;

            // Only the detector's MP3 and FLAC results are handled; every other type falls to
            // default and is ignored.
            switch (FileTypeDetector.detect(f.getName())) {
                // Audio files - read their tags and store them
                case FileType.MP3:
                case FileType.FLAC:
                    try {
                        // For root /music and file /music/a/b.mp3 this gives a/b.mp3, the key used
                        // for every backend call below.
                        Path relativeFile = root.relativize(file);
                        relativeFile = relativeFile.normalize(); // Fix ..'s if necessary
                        // A relative path with no components cannot be stored, so it is rejected;
                        // the ProcessingException reaches the outer catch, is logged, and the walk
                        // continues.
                        if (relativeFile.getNameCount() <= 0)
                            throw new ProcessingException("Scanner found a file with no name?");
                        // A path that still starts with .. after normalizing points outside root,
                        // so it is rejected the same way.
                        String firstName = relativeFile.getName(0).toString();
                        // Is the first component ".." ? Nope, that won't work
                        if(firstName.equals("..")) {
                            throw new ProcessingException("Scanner found a file name that " +
                                    "starts with '..'?");
                        }
                        String path = relativeFile.toString();
                        // Tags are read only for paths not yet stored; known paths are just marked
                        // as seen.
                        if (backend.hasFile(path))
                            backend.markFileSeen(path);
                        else {
                            // A file that is not valid audio throws one of the Jaudiotagger
                            // exceptions caught below, which logs a warning and adds nothing.
                            AudioFile af = AudioFileIO.read(file.toFile());
                            Tag tag = af.getTag();
                            // With no tag the entry uses the file name as title, empty artist,
                            // album and genre, and zero track number and duration.
                            if (tag == null) {
                                // No tags...use defaults
                                FileInfo fileInfoNew = new FileInfo(0, path, "", "",
                                        file.getFileName().toString(), 0,
                                        "", 0, TrackStatus.OK, 0, new AudioPowerLevels(),
                                        TrackEvaluation.ALL_GOOD);
                                backend.addFile(fileInfoNew);
                            } else {
                                AudioHeader ah = af.getAudioHeader();
                                String title = tag.getFirst(FieldKey.TITLE);
                                // An empty or missing title falls back to the file name, e.g.
                                // b.mp3; a missing genre becomes unknown, and a missing artist or
                                // album becomes empty.
                                if (title == null || title.isEmpty())
                                    title = file.toFile().getName();
                                String genre = tag.getFirst(FieldKey.GENRE);
                                if (genre == null)
                                    genre = "unknown";
                                String artist = tag.getFirst(FieldKey.ARTIST);
                                if (artist == null)
                                    artist = "";
                                String album = tag.getFirst(FieldKey.ALBUM);
                                if (album == null)
                                    album = "";

                                // A track text such as 3/12 is not a plain integer, so
                                // parseTrackNumber returns the default 0, while 7 gives 7.
                                String s = tag.getFirst(FieldKey.TRACK);
                                int trackNumber = 0;
                                if (s != null && !s.isEmpty())
                                    trackNumber = parseTrackNumber(s, 0);

                                // Track length from the audio header, which Jaudiotagger reports
                                // in seconds.
                                int duration = ah.getTrackLength();

                                FileInfo fileInfoNew = new FileInfo(0, path, artist, album,
                                        title, trackNumber, genre, duration,
                                        TrackStatus.OK, 0,
                                        new AudioPowerLevels(), TrackEvaluation.ALL_GOOD);
                                backend.addFile(fileInfoNew);
                            }
                        }
                    } catch (CannotReadException | TagException | ReadOnlyFileException |
                            InvalidAudioFrameException e) {
                        // Unreadable or malformed audio only produces a warning; the break below
                        // then moves on to the next file.
                        log.warn("Could not get properties for audio file", e);
                    }
                    break;
                default:
                    break;
            }
        } catch (SQLException | ProcessingException e) {
            // Database and path failures are logged per file rather than thrown, so the walk
            // continues.
            log.error("Error processing file", e);
        } catch (Exception e) {
            // Any other exception is caught too, so one bad file cannot end the walk.
            log.error("Unexpected exception processing file", e);
        }
        // Every case except an interrupt ends with CONTINUE.
        return FileVisitResult.CONTINUE;
    }

    /**
     * Returns defaultValue when the text is not a plain integer.
     */
    private static int parseTrackNumber(String string, int defaultValue) {
        try {
            // parseInt accepts only an optional sign and digits; surrounding spaces or a null
            // string throw NumberFormatException and fall to the default.
            return Integer.parseInt(string);
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes basicFileAttributes) {
        // Each file visit goes through processFile; a file that cannot be opened goes instead to
        // SimpleFileVisitor's visitFileFailed, which rethrows the IOException and ends the walk.
        return processFile(file, basicFileAttributes);
    }
}
