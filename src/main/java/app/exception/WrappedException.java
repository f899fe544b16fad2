/*
 * Unchecked exception that wraps a cause, with or without a message; the no-argument form has
 * neither.
 */
package app.exception;

public class WrappedException extends AppException {

    private static final long serialVersionUID = 3597187474096908122L;

    public WrappedException()
    {
    }

    public WrappedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WrappedException(Throwable cause)
    {
        super(cause);
    }
}
