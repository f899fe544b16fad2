/*
 * Unchecked exception for unsupported operations; it takes only a message.
 */
package app.exception;

public class UnsupportedException extends AppException {

    private static final long serialVersionUID = 4390928477156119434L;

    public UnsupportedException(String message)
    {
        super(message);
    }
}
