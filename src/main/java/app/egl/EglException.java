/*
 * An unchecked EGL error whose message appends the readable name of the code, while errorCode
 * keeps the raw number.
 */
package app.egl;

import android.annotation.TargetApi;
import android.opengl.GLUtils;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EglException extends RuntimeException {

    private static final long serialVersionUID = 7084801189030233670L;

    public final int errorCode;

    public EglException(String msg, int code) {
        super(msg + " " + GLUtils.getEGLErrorString(code));
        errorCode = code;
    }

}
