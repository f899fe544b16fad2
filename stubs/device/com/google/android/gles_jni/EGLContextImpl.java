/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for the device's EGL 1.0
 * context handle (com.google.android.gles_jni.EGLContextImpl) in
 * the tests and the start: the real one builds the native GLImpl, whose native methods are missing
 * off the device (see EGLImpl beside it). getGL hands out a GL10 whose calls do nothing and answer
 * zero, like Robolectric's GLES20 shadow.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/** A context handle; equal handles are the same context. */
public class EGLContextImpl extends EGLContext {

    private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                return type == int.class ? (Object) 0 : null;
            });
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return gl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
