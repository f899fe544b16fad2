/*
 * Base for native audio effects. The constructor stores the handle returned by the subclass's
 * init, and the native format, parameter, processing and destroy calls act on that effect. The
 * static block loads the library before any native method runs.
 */
package com.torletro.audio;

import java.nio.ByteBuffer;

public abstract class AudEffect {
    public long handle = 0;

    public AudEffect() {
        // The subclass's init runs during base construction, before any subclass field
        // initializers.
        handle = init();
    }

    public abstract long init();

    public native boolean setFormat(int channels, int samplerate, int bit_depth);

    public native void destroy();

    public native boolean setParam(int paramid, boolean value);

    public native boolean setParam(int paramid, int value);

    public native boolean setParam(int paramid, float value);

    public native boolean setParam(int paramid, double value);

    public native int processData(ByteBuffer input, int input_size,
                                  ByteBuffer output, int output_size);

    public native boolean queryCapability(Capability capability);

    public static class Capability {
        public int a;
        public int b;
        public int c;
        public int d;
    }

    static {
        System.loadLibrary("CLAudFxMgr");
    }
}
