/*
 * Reports an OpenGL error; the two-argument form builds the message "function: glError code" and
 * keeps both parts in public fields.
 */
package app.exception;

public class GlErrorException extends AppException {

    public int errorCode;
    public String name;

    public GlErrorException(String message)
    {
        super(message);
    }

    public GlErrorException(String function, int errorCode)
    {
        this(function + ": glError " + errorCode);
        this.name = function;
        this.errorCode = errorCode;
    }
}
