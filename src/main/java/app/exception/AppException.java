/*
 * Unchecked base exception for this app's error types; its four constructors pass message and
 * cause straight to RuntimeException.
 */
package app.exception;

public class AppException extends RuntimeException {

    private static final long serialVersionUID = 3869991589336976977L;

    public AppException()
    {
        super();
    }

    public AppException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AppException(String message)
    {
        super(message);
    }

    public AppException(Throwable cause)
    {
        super(cause);
    }
}
