package galsavio.tamjb.Persistence;

/**
 * Power levels of a track's audio; none are measured yet.
 */
public class AudioPowerLevels {
}
