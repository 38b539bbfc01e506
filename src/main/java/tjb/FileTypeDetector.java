package tjb;

/**
 * Tells a file's type from its name.
 */
public final class FileTypeDetector {
    private FileTypeDetector() {
    }

    /**
     * Goes by the extension in any case: ".mp3" is MP3, ".flac" is FLAC, anything else OTHER.
     */
    public static int detect(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".mp3"))
            return FileType.MP3;
        if (name.endsWith(".flac"))
            return FileType.FLAC;
        return FileType.OTHER;
    }
}
