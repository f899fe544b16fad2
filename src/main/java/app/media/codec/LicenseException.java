package app.media.codec;

/**
 * Thrown when a licensed media component (the extra FFmpeg decoder or extractor) is asked for and
 * no licence for it is installed. Callers map it to their STATUS_ERROR_INSUFFICIENT_LICENSE.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String component) {
        super("No licence for " + component);
    }
}
