/*
 * Unchecked exception that only wraps a cause; without its own text, the message is the cause's
 * toString.
 */
package app.exception;

public class CauseException extends AppException {

    private static final long serialVersionUID = -3467203117931450418L;

    public CauseException(Throwable cause)
    {
        super(cause);
    }
}
