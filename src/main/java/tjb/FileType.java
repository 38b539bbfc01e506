package tjb;

/**
 * File types the scanner tells apart.
 */
public final class FileType {
    public static final int OTHER = 0;
    public static final int MP3 = 1;
    public static final int FLAC = 2;

    private FileType() {
    }
}
