/*
 * Turns failures from the movie pipeline into MovieError records, each pairing an ErrorType code
 * with an ErrorExtra telling which kind of media or step was involved. handle chooses the type by
 * testing the throwable's class, builds the record through the createError/buildError helpers, and
 * passes it to report. report logs the record and delivers it to the listener stored by register,
 * along with the editor it holds weakly. All state here is static, so one registration serves
 * every caller in the process. A second channel, setExceptionHandler with reportException,
 * forwards raw exceptions without building a record.
 */
package app.movie.render;

import android.util.Log;

import app.editor.MovieEditor;
import app.exception.ChainedCauseException;
import app.exception.GlErrorException;
import app.exception.NestedCauseException;
import app.exception.NotFoundException;
import app.exception.TaggedException;
import app.exception.UnsupportedException;
import app.exception.WrappedException;
import app.timeline2.AudioMedia;
import app.timeline2.ColorPatternMedia;
import app.timeline2.DrawableMedia;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.MediaTitle;
import app.timeline2.VideoMedia;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ErrorHandler {

    /**
     * Immutable error record; toString puts the five fields on separate lines in declaration
     * order, and report logs that text.
     */
    public static final class MovieError {

        public final ErrorType type;

        public final ErrorExtra extra;

        public final String message;

        /**
         * Extra context that depends on the source: the resource name for a not-found error, the
         * exception tag for a TaggedException, the media path from createAssetError, and an empty
         * string from the four-argument createError.
         */
        public final String detail;

        public final Throwable cause;

        public MovieError(ErrorType type, ErrorExtra extra, String message, String detail, Throwable cause) {
            this.type = type;
            this.extra = extra;
            this.message = message;
            this.detail = detail;
            this.cause = cause;
        }

        @Override
        public String toString() {
            return type + "\n" +
                    extra + "\n" +
                    message + "\n" +
                    detail + "\n" +
                    cause;
        }
    }

    /**
     * Each constant carries an int code passed to its constructor; codes are not in declaration
     * order and mix positive and negative values, so compare by constant or by code, never by
     * ordinal.
     */
    public enum ErrorType {

        MEDIA_ERROR_UNKNOWN(1),

        MEDIA_ERROR_IO(-1004),

        //opengl
        MEDIA_ERROR_OPEN_GL(-1005),

        MEDIA_ERROR_UNSUPPORTED(-1010),

        MEDIA_ERROR_NO_ENCODER(-1011),

        MEDIA_ERROR_DECODER(-1012),

        //more detail: ErrorExtra check
        MEDIA_ERROR_PREPARE(-1013),

        //title rendering
        MEDIA_ERROR_TITLE_RENDERING(-1014),

        MEDIA_ERROR_MALFORMED(-1007),

        MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(200),

        MEDIA_ERROR_SERVER_DIED(100),

        MEDIA_ERROR_TIMED_OUT(-110),

        //media resource not found
        MEDIA_NOT_FOUND(-9001),

        //full storage
        STORAGE_FULL(-8001);

        public final int code;

        ErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reverse lookup from code to constant name; a code not listed gets null from get. All
         * fourteen codes are distinct, so no entry overwrites another. The map is public and
         * non-final, so any caller can change or replace it.
         */
        public static HashMap<Integer, String> NAMES;
        static {
            // Enum constants are created before this static block runs, so getCode is already
            // usable here.
            NAMES = new HashMap<Integer, String>();
            NAMES.put(MEDIA_ERROR_UNKNOWN.getCode(), "MEDIA_ERROR_UNKNOWN");
            NAMES.put(MEDIA_ERROR_IO.getCode(), "MEDIA_ERROR_IO");
            NAMES.put(MEDIA_ERROR_OPEN_GL.getCode(), "MEDIA_ERROR_OPEN_GL");
            NAMES.put(MEDIA_ERROR_UNSUPPORTED.getCode(), "MEDIA_ERROR_UNSUPPORTED");
            NAMES.put(MEDIA_ERROR_NO_ENCODER.getCode(), "MEDIA_ERROR_NO_ENCODER");
            NAMES.put(MEDIA_ERROR_DECODER.getCode(), "MEDIA_ERROR_DECODER");
            NAMES.put(MEDIA_ERROR_PREPARE.getCode(), "MEDIA_ERROR_PREPARE");
            NAMES.put(MEDIA_ERROR_TITLE_RENDERING.getCode(), "MEDIA_ERROR_TITLE_RENDERING");
            NAMES.put(MEDIA_ERROR_MALFORMED.getCode(), "MEDIA_ERROR_MALFORMED");
            NAMES.put(MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK.getCode(), "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
            NAMES.put(MEDIA_ERROR_SERVER_DIED.getCode(), "MEDIA_ERROR_SERVER_DIED");
            NAMES.put(MEDIA_ERROR_TIMED_OUT.getCode(), "MEDIA_ERROR_TIMED_OUT");
            NAMES.put(MEDIA_NOT_FOUND.getCode(), "MEDIA_NOT_FOUND");
            NAMES.put(STORAGE_FULL.getCode(), "STORAGE_FULL");
        }

    }

    // more detail for ErrorType
    public enum ErrorExtra {

        EXTRA_NONE(0),

        EXTRA_VIDEO(1),

        EXTRA_AUDIO(2),

        EXTRA_IMAGE(3),

        EXTRA_SEEK(4),

        EXTRA_COLOR_PATTERN(5),

        EXTRA_DRAWABLE(6),

        EXTRA_TITLE(7);

        public final int code;

        ErrorExtra(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reverse lookup for the eight extra codes 0 to 7; an unknown code gets null from get.
         */
        public static HashMap<Integer, String> NAMES;
        static {
            NAMES = new HashMap<Integer, String>();
            NAMES.put(EXTRA_NONE.getCode(), "EXTRA_NONE");
            NAMES.put(EXTRA_VIDEO.getCode(), "EXTRA_VIDEO");
            NAMES.put(EXTRA_AUDIO.getCode(), "EXTRA_AUDIO");
            NAMES.put(EXTRA_IMAGE.getCode(), "EXTRA_IMAGE");
            NAMES.put(EXTRA_SEEK.getCode(), "EXTRA_SEEK");
            NAMES.put(EXTRA_COLOR_PATTERN.getCode(), "EXTRA_COLOR_PATTERN");
            NAMES.put(EXTRA_DRAWABLE.getCode(), "EXTRA_DRAWABLE");
            NAMES.put(EXTRA_TITLE.getCode(), "EXTRA_TITLE");
        }
    }

    /**
     * Held weakly so this static field does not keep the editor alive; get returns null once the
     * editor is collected, and report then skips delivery. The field is null until register runs.
     */
    public static WeakReference<MovieEditor> editorRef;

    /**
     * Receives each MovieError built by report together with the editor.
     */
    public static MovieEditor.StreamListener errorListener;

    /**
     * Used only by reportException; report never touches it.
     */
    public static MovieEditor.ErrorListener exceptionHandler;

    /**
     * Checks run top to bottom and the first matching class wins, so a throwable that fits several
     * branches is reported under the earliest one. Each branch logs a warning and then reports a
     * record whose message is e.toString(). Only the not-found and tagged branches fill detail;
     * the others leave it empty.
     */
    public static void handle(Throwable e) {
        if (e instanceof UnsupportedException) {
            //device not supported encoder.
            Log.w(ErrorHandler.class.getSimpleName(), "No supported encoder error!", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_NO_ENCODER, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), e));

        } else if (e instanceof NestedCauseException) {
            //unknown prepare exception in video
            Log.w(ErrorHandler.class.getSimpleName(), "UnknownPrepareVideoException!", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_PREPARE, ErrorHandler.ErrorExtra.EXTRA_VIDEO, e.toString(), e));

        } else if (e instanceof ChainedCauseException) {
            //unknown prepare exception in audio
            Log.w(ErrorHandler.class.getSimpleName(), "UnknownPrepareAudioException!", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_PREPARE, ErrorHandler.ErrorExtra.EXTRA_AUDIO, e.toString(), e));

        } else if (e instanceof IOException) {
            Log.w(ErrorHandler.class.getSimpleName(), "", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_IO, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), e));

        } else if (e instanceof NotFoundException) {
            //resource not found
            Log.w(ErrorHandler.class.getSimpleName(), "", e);
            NotFoundException notFoundException = (NotFoundException) e;
            // The resource name from the exception becomes the record's detail, so the listener
            // can tell which resource was missing.
            ErrorHandler.report(ErrorHandler.buildError(ErrorHandler.ErrorType.MEDIA_NOT_FOUND, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), notFoundException.resourceName, e));

        } else if (e instanceof TaggedException) {
            Log.w(ErrorHandler.class.getSimpleName(), "Failed to handle video cut.", e);
            String tag = ((TaggedException) e).getTag();
            // A tagged failure is reported as an unsupported video error, with the tag as its
            // detail.
            ErrorHandler.report(ErrorHandler.buildError(ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED, ErrorHandler.ErrorExtra.EXTRA_VIDEO, e.toString(), tag, e));

        } else if (e instanceof WrappedException) {
            //decoder issue
            Log.w(ErrorHandler.class.getSimpleName(), "Decoder illegal state exception!", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_DECODER, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), e));
        } else if (e instanceof GlErrorException) {
            //OpenGL ES issue
            Log.w(ErrorHandler.class.getSimpleName(), "OpenGL ES has error", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_OPEN_GL, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), e));
        } else {
            // Any other throwable, including plain runtime exceptions, becomes MEDIA_ERROR_UNKNOWN
            // (code 1) with EXTRA_NONE.
            Log.w(ErrorHandler.class.getSimpleName(), "", e);
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_UNKNOWN, ErrorHandler.ErrorExtra.EXTRA_NONE, e.toString(), e));
        }
    }

    /**
     * Always logs the error. Precondition: register must have run first, because editorRef is
     * dereferenced unconditionally. Delivery happens only while both the editor and the listener
     * are present.
     */
    public static void report(MovieError error) {
        Log.e(ErrorHandler.class.getSimpleName(), error.toString());
        MovieEditor editor = ErrorHandler.editorRef.get();
        if (editor != null && ErrorHandler.errorListener != null) {
            ErrorHandler.errorListener.onStream(editor, error);
        }
    }

    /**
     * Wraps the constructor; both createError overloads go through it, so it is the one place
     * every record from handle is built.
     */
    public static MovieError buildError(ErrorType type, ErrorExtra extra, String message, String detail, Throwable cause) {
        return new MovieError(type, extra, message, detail, cause);
    }

    public static MovieError createError(ErrorType type, ErrorExtra extra, String message, String detail, Throwable cause) {
        return buildError(type, extra, message, detail, cause);
    }

    /**
     * Sets detail to an empty string rather than null, so the detail line in toString prints blank
     * instead of "null".
     */
    public static MovieError createError(ErrorType type, ErrorExtra extra, String message, Throwable cause) {
        return buildError(type, extra, message, "", cause);
    }

    /**
     * Picks the extra from the media's runtime class, first match wins; a type not listed keeps
     * EXTRA_NONE. The media path becomes detail, so media must be non-null. For example, a
     * VideoMedia gives EXTRA_VIDEO (code 1) and its own path as detail.
     */
    public static MovieError createAssetError(ErrorType type, String message, Media media, Throwable cause) {

        ErrorExtra extra = ErrorExtra.EXTRA_NONE;

        if (media instanceof AudioMedia) {
            extra = ErrorExtra.EXTRA_AUDIO;
        } else if (media instanceof VideoMedia) {
            extra = ErrorExtra.EXTRA_VIDEO;
        } else if (media instanceof ImageMedia) {
            extra = ErrorExtra.EXTRA_IMAGE;
        } else if (media instanceof ColorPatternMedia) {
            extra = ErrorExtra.EXTRA_COLOR_PATTERN;
        } else if (media instanceof DrawableMedia) {
            extra = ErrorExtra.EXTRA_DRAWABLE;
        } else if (media instanceof MediaTitle) {
            extra = ErrorExtra.EXTRA_TITLE;
        }

        return new ErrorHandler.MovieError(type, extra, message, media.getPath(), cause);
    }

    /**
     * Replaces any earlier listener and editor; only the latest registration receives errors.
     */
    public static void register(MovieEditor.StreamListener listener, MovieEditor editor) {
        ErrorHandler.errorListener = listener;
        ErrorHandler.editorRef = new WeakReference<MovieEditor>(editor);
    }

    public static void setExceptionHandler(MovieEditor.ErrorListener handler) {
        ErrorHandler.exceptionHandler = handler;
    }

    /**
     * Does not log; when no handler is set the exception is dropped.
     */
    public static void reportException(Exception e) {
        if(exceptionHandler != null) {
            exceptionHandler.onError(e);
        }
    }
}
