/*
 * A CauseException subtype that wraps a cause and adds nothing of its own.
 */
package app.exception;

public class NestedCauseException extends CauseException {

    private static final long serialVersionUID = -3064105433117416294L;

    public NestedCauseException(Throwable cause)
    {
        super(cause);
    }
}
