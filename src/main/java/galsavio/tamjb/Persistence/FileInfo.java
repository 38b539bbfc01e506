/*
 * Immutable record of one catalogued audio file, set once in the constructor and read through
 * getters. Backend.addFile turns one instance into one row of the files table and stamps lastSeen
 * itself, so no time travels in this object.
 */
package galsavio.tamjb.Persistence;

import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;

/**
 * One catalogued audio file. The path is relative to the scan root.
 */
public class FileInfo {
    private final int id;
    /**
     * Must be unique, because the files table declares path UNIQUE: adding a second FileInfo with
     * the same path makes the insert fail with SQLException.
     */
    private final String path;
    private final String artist;
    private final String album;
    private final String title;
    private final int trackNumber;
    private final String genre;
    private final int duration;
    /**
     * addFile stores status and evaluation through name(), so either one being null throws
     * NullPointerException; pickTrack plays only rows whose stored status text is OK.
     */
    private final TrackStatus status;
    private final int rating;
    private final AudioPowerLevels levels;
    private final TrackEvaluation evaluation;

    /**
     * The duration is in seconds.
     */
    public FileInfo(int id, String path, String artist, String album, String title,
            int trackNumber, String genre, int duration, TrackStatus status, int rating,
            AudioPowerLevels levels, TrackEvaluation evaluation) {
        this.id = id;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.duration = duration;
        this.status = status;
        this.rating = rating;
        this.levels = levels;
        this.evaluation = evaluation;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getGenre() {
        return genre;
    }

    public int getDuration() {
        return duration;
    }

    public TrackStatus getStatus() {
        return status;
    }

    public int getRating() {
        return rating;
    }

    public TrackEvaluation getEvaluation() {
        return evaluation;
    }
}
