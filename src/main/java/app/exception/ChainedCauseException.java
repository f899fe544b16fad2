/*
 * A CauseException subtype that wraps a cause and adds nothing of its own.
 */
package app.exception;

public class ChainedCauseException extends CauseException {

    private static final long serialVersionUID = 9013062730002868897L;

    public ChainedCauseException(Throwable cause)
    {
        super(cause);
    }
}
