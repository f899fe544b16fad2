/*
 * Immutable holder that pairs a DriveSyncResult code with a message and the exception behind it;
 * the fields are public and final, and the getters return them unchanged.
 */
package app.drive;

public final class DriveError {
    public final DriveSyncResult code;
    public final String msg;
    public final Exception exception;

    public DriveError(DriveSyncResult code, String msg, Exception exception) {
        this.code = code;
        this.msg = msg;
        this.exception = exception;
    }

    public DriveSyncResult getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return msg;
    }
}
