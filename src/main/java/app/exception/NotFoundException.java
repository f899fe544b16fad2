/*
 * Reports a missing resource with its name, numeric id and the loading stage where it was not
 * found. The no-argument form uses null, 0 and UNKNOWN, so its message reads "null not found".
 */
package app.exception;

public class NotFoundException extends AppException {

    private static final long serialVersionUID = -5408159134329881334L;
    public final String resourceName;
    public final long resourceId;
    public final LoadStage stage;

    public NotFoundException()
    {
        this(null, 0, LoadStage.UNKNOWN);
    }

    public NotFoundException(String resourceName, long resourceId, LoadStage stage)
    {
        super(resourceName + " not found");
        this.resourceName = resourceName;
        this.resourceId = resourceId;
        this.stage = stage;
    }

    public enum LoadStage {
        UNKNOWN, PREPARE, TX_INIT, TX_FRAME, TX_CACHE, MEDIA, DRAWABLE
    }
}
