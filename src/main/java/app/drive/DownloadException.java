/*
 * Carries a DriveError as a checked exception; getErrorCode and toString read its code, message
 * and cause, so response must not be null.
 */
package app.drive;

public final class DownloadException extends Exception {
    public final DriveError response;

    public DownloadException(DriveError response) {
        this.response = response;
    }

    public final DriveSyncResult getErrorCode() {
        return this.response.getCode();
    }

    @Override
    public String toString() {
        return "error code: " + this.response.getCode().name() + ", msg: "
                + this.response.getMessage() + ", exception: " + this.response.getException();
    }
}
