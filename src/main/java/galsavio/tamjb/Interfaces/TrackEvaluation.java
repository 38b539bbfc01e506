package galsavio.tamjb.Interfaces;

/**
 * Evaluation of a catalogued track.
 */
public enum TrackEvaluation {
    ALL_GOOD
}
