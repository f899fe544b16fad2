/*
 * Stand-in for the device's libAudioResampler.so (com.torletro.cesar.renderengine.audio
 * .AudioResampler): converts PCM between sample rates (linear interpolation), channel counts
 * (mono <-> stereo, down-mix by averaging) and sample sizes. The last input frame is kept between
 * run() calls, so consecutive buffers join without a gap or a click.
 */
#include "pcm.h"

typedef struct {
    int inFreq, inCh, inBytes;
    int outFreq, outCh, outBytes;
    double pos;                  /* next output position, in input frames of the current buffer */
    int haveLast;
    float last[PCM_MAX_CH];      /* the previous buffer's last frame, in the output layout */
} resampler;

static resampler *get(jlong instance) {
    return (resampler *) (intptr_t) instance;
}

static int valid(const resampler *r) {
    return r != NULL && r->inFreq > 0 && r->outFreq > 0
           && r->inCh > 0 && r->inCh <= PCM_MAX_CH && r->outCh > 0 && r->outCh <= PCM_MAX_CH
           && pcm_valid_bytes(r->inBytes) && pcm_valid_bytes(r->outBytes);
}

/* Reads input frame i and maps its channels onto the output layout. */
static void read_frame(const resampler *r, const unsigned char *in, int i, float *out) {
    float s[PCM_MAX_CH];
    int c;
    for (c = 0; c < r->inCh; c++)
        s[c] = pcm_get(in + ((size_t) i * r->inCh + c) * r->inBytes, r->inBytes);
    if (r->inCh == r->outCh) {
        for (c = 0; c < r->outCh; c++) out[c] = s[c];
    } else if (r->inCh == 1) {
        for (c = 0; c < r->outCh; c++) out[c] = s[0];
    } else {
        /* Fewer (or other) output channels: output c averages the input channels c, c+outCh, ... */
        for (c = 0; c < r->outCh; c++) {
            float sum = 0; int n = 0, k;
            for (k = c; k < r->inCh; k += r->outCh) { sum += s[k]; n++; }
            out[c] = n ? sum / n : s[c % r->inCh];
        }
    }
}

JNIEXPORT jlong JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeCreate(JNIEnv *env, jobject self) {
    resampler *r = calloc(1, sizeof(resampler));
    r->inFreq = r->outFreq = 44100;
    r->inCh = r->outCh = 2;
    r->inBytes = r->outBytes = 2;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeInit(JNIEnv *env, jobject self, jlong instance) {
    resampler *r = get(instance);
    if (r == NULL) return;
    r->pos = 0;
    r->haveLast = 0;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeRelease(JNIEnv *env, jobject self, jlong instance) {
    free(get(instance));
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetInFreq(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->inFreq = v;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetInCh(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->inCh = v;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetInByPS(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->inBytes = v;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetOutFreq(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->outFreq = v;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetOutCh(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->outCh = v;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeSetOutByPS(JNIEnv *env, jobject self, jlong instance, jint v) {
    if (get(instance)) get(instance)->outBytes = v;
}

/* An upper bound of run()'s output for inSize input bytes: one frame more than the rate ratio
   gives, for the frame carried over from the previous buffer, and one for rounding. */
JNIEXPORT jint JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeEstimateOutputSize(JNIEnv *env, jobject self, jlong instance, jint inSize) {
    resampler *r = get(instance);
    if (!valid(r) || inSize <= 0) return 0;
    long long frames = inSize / (r->inCh * r->inBytes);
    long long outFrames = (long long) ceil((frames + 1) * (double) r->outFreq / r->inFreq) + 1;
    return (jint) (outFrames * r->outCh * r->outBytes);
}

/* Returns the number of bytes written to out. */
JNIEXPORT jint JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeRun(JNIEnv *env, jobject self, jlong instance,
                                                                    jbyteArray inArray, jint inSize, jbyteArray outArray) {
    resampler *r = get(instance);
    if (!valid(r) || inArray == NULL || outArray == NULL || inSize <= 0) return 0;
    jint inLen = (*env)->GetArrayLength(env, inArray);
    if (inSize > inLen) inSize = inLen;
    int frames = inSize / (r->inCh * r->inBytes);
    if (frames <= 0) return 0;
    int outFrameBytes = r->outCh * r->outBytes;
    int maxOut = (*env)->GetArrayLength(env, outArray) / outFrameBytes;

    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, inArray, NULL);
    unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, outArray, NULL);
    double step = (double) r->inFreq / r->outFreq;
    double t = r->haveLast ? r->pos : (r->pos < 0 ? 0 : r->pos);
    float a[PCM_MAX_CH], b[PCM_MAX_CH];
    int written = 0, c;

    /* Position -1 is the previous buffer's last frame; an output frame needs both neighbours. */
    while (t < frames - 1 && written < maxOut) {
        int i = (int) floor(t);
        float f = (float) (t - i);
        if (i < 0) memcpy(a, r->last, sizeof(a)); else read_frame(r, in, i, a);
        read_frame(r, in, i + 1, b);
        for (c = 0; c < r->outCh; c++)
            pcm_put(out + (size_t) written * outFrameBytes + (size_t) c * r->outBytes, r->outBytes, a[c] + (b[c] - a[c]) * f);
        written++;
        t += step;
    }
    read_frame(r, in, frames - 1, r->last);
    r->haveLast = 1;
    r->pos = t - frames;
    /* Output cut short by a small out array: skip what it could not hold rather than read before
       the kept frame. */
    if (r->pos < -1) r->pos = -1;

    (*env)->ReleaseByteArrayElements(env, inArray, (jbyte *) in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outArray, (jbyte *) out, 0);
    return written * outFrameBytes;
}
