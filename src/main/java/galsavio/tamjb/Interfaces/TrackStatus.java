package galsavio.tamjb.Interfaces;

/**
 * Status of a catalogued track; the player picks only tracks that are OK.
 */
public enum TrackStatus {
    OK
}
