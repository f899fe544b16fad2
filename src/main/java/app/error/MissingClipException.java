package app.error;

/**
 * An edit that names a clip the timeline no longer holds.
 */
public class MissingClipException extends Exception {

    public MissingClipException(String message) {
        super(message);
    }

    public MissingClipException() {
        super();
    }
}
