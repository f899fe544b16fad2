/*
 * Shared by the audio stand-ins (AudioResampler.c, CLAudFxMgr.c, claudmixer.c): reading and
 * writing signed little-endian PCM samples (8-bit is unsigned, as in WAV) as floats in -1..1, and
 * byte access to a java.nio.ByteBuffer, whether direct or array-backed.
 */
#ifndef PCM_H
#define PCM_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PCM_MAX_CH 8

static inline int pcm_valid_bytes(int bytes) {
    return bytes >= 1 && bytes <= 4;
}

static inline float pcm_get(const unsigned char *p, int bytes) {
    switch (bytes) {
    case 1: return ((int) p[0] - 128) / 128.0f;
    case 2: return (short) (p[0] | (p[1] << 8)) / 32768.0f;
    case 3: {
        int v = p[0] | (p[1] << 8) | (p[2] << 16);
        if (v & 0x800000) v -= 0x1000000;
        return v / 8388608.0f;
    }
    default: {
        int v = (int) ((unsigned) p[0] | ((unsigned) p[1] << 8) | ((unsigned) p[2] << 16) | ((unsigned) p[3] << 24));
        return (float) (v / 2147483648.0);
    }
    }
}

/* Clips to the sample range, so a loud mix saturates instead of wrapping around. */
static inline void pcm_put(unsigned char *p, int bytes, float f) {
    if (f > 1.0f) f = 1.0f;
    if (f < -1.0f) f = -1.0f;
    switch (bytes) {
    case 1: {
        int v = (int) lrintf(f * 127.0f) + 128;
        p[0] = (unsigned char) v;
        break;
    }
    case 2: {
        int v = (int) lrintf(f * 32767.0f);
        p[0] = v & 0xff; p[1] = (v >> 8) & 0xff;
        break;
    }
    case 3: {
        int v = (int) lrintf(f * 8388607.0f);
        p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff;
        break;
    }
    default: {
        long long v = llrint(f * 2147483647.0);
        p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
        break;
    }
    }
}

/* The bytes of a ByteBuffer from index 0 (its position is not used, as the callers expect). */
typedef struct {
    unsigned char *ptr;
    jint capacity;
    jbyteArray array;
    jbyte *elements;
} nio_bytes;

static inline int nio_open(JNIEnv *env, jobject buffer, nio_bytes *b) {
    memset(b, 0, sizeof(*b));
    if (buffer == NULL) return 0;
    b->ptr = (unsigned char *) (*env)->GetDirectBufferAddress(env, buffer);
    if (b->ptr != NULL) {
        b->capacity = (jint) (*env)->GetDirectBufferCapacity(env, buffer);
        return 1;
    }
    /* A heap buffer: reach its backing array through the ByteBuffer API. */
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID hasArray = (*env)->GetMethodID(env, cls, "hasArray", "()Z");
    if (!(*env)->CallBooleanMethod(env, buffer, hasArray)) return 0;
    jmethodID array = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID offset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    jmethodID capacity = (*env)->GetMethodID(env, cls, "capacity", "()I");
    b->array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, array);
    jint off = (*env)->CallIntMethod(env, buffer, offset);
    b->capacity = (*env)->CallIntMethod(env, buffer, capacity);
    b->elements = (*env)->GetByteArrayElements(env, b->array, NULL);
    if (b->elements == NULL) return 0;
    b->ptr = (unsigned char *) b->elements + off;
    return 1;
}

/* written: copy the bytes back into a heap buffer's array. */
static inline void nio_close(JNIEnv *env, nio_bytes *b, int written) {
    if (b->elements != NULL) {
        (*env)->ReleaseByteArrayElements(env, b->array, b->elements, written ? 0 : JNI_ABORT);
        b->elements = NULL;
    }
}

/* One second-order section (RBJ cookbook), state per channel. */
typedef struct {
    float b0, b1, b2, a1, a2;
    float x1[PCM_MAX_CH], x2[PCM_MAX_CH], y1[PCM_MAX_CH], y2[PCM_MAX_CH];
} biquad;

static inline void biquad_set(biquad *q, int highpass, double freq, double rate) {
    double w = 2.0 * M_PI * freq / rate, cw = cos(w), alpha = sin(w) / (2.0 * 0.7071);
    double a0 = 1.0 + alpha;
    if (highpass) {
        q->b0 = (float) ((1.0 + cw) / 2.0 / a0);
        q->b1 = (float) (-(1.0 + cw) / a0);
    } else {
        q->b0 = (float) ((1.0 - cw) / 2.0 / a0);
        q->b1 = (float) ((1.0 - cw) / a0);
    }
    q->b2 = q->b0;
    q->a1 = (float) (-2.0 * cw / a0);
    q->a2 = (float) ((1.0 - alpha) / a0);
    memset(q->x1, 0, sizeof(q->x1)); memset(q->x2, 0, sizeof(q->x2));
    memset(q->y1, 0, sizeof(q->y1)); memset(q->y2, 0, sizeof(q->y2));
}

static inline float biquad_run(biquad *q, int c, float x) {
    float y = q->b0 * x + q->b1 * q->x1[c] + q->b2 * q->x2[c] - q->a1 * q->y1[c] - q->a2 * q->y2[c];
    q->x2[c] = q->x1[c]; q->x1[c] = x;
    q->y2[c] = q->y1[c]; q->y1[c] = y;
    return y;
}

#endif
