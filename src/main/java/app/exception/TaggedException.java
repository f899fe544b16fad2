/*
 * A WrappedException that also carries a tag string; the no-argument form leaves the tag, message
 * and cause null.
 */
package app.exception;

public class TaggedException extends WrappedException {

    private static final long serialVersionUID = -1538836431327180746L;
    public final String tag;

    public TaggedException()
    {
        this.tag = null;
    }

    public String getTag()
    {
        return tag;
    }

    public TaggedException(String tag, String message, Throwable cause)
    {
        super(message, cause);
        this.tag = tag;
    }
}
