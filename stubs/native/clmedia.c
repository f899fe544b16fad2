/*
 * Stand-in for the media library that app.core.media.NativeLibraries loads (libclmedia.so): the
 * JNI side of com.torletro.media.video.SoftwareScaler. It converts YUV 4:2:0 frames (I420 = 19,
 * NV12 = 21) to RGBA 8888 (0x7F008888) or RGB 565 (6) with BT.601 video-range coefficients,
 * scaling with nearest-neighbour sampling. An unsupported format leaves mNativeContext at 0, which
 * the Java side reports as "Could not initialize a SwScale context".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FMT_I420 19
#define FMT_NV12 21
#define FMT_RGB565 6
#define FMT_RGBA 0x7F008888

typedef struct {
    int sw, sh, sfmt, dw, dh, dfmt;
} Scaler;

static jfieldID g_context;

static inline uint8_t clamp8(int v) { return v < 0 ? 0 : (v > 255 ? 255 : (uint8_t)v); }

static uint8_t *buffer_address(JNIEnv *env, jobject buf, jbyteArray *array, jbyte **elems) {
    uint8_t *p = (*env)->GetDirectBufferAddress(env, buf);
    *array = NULL; *elems = NULL;
    if (p) {
        jclass bb = (*env)->GetObjectClass(env, buf);
        jint pos = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bb, "position", "()I"));
        return p + pos;
    }
    jclass bb = (*env)->GetObjectClass(env, buf);
    *array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bb, "array", "()[B"));
    if (!*array) return NULL;
    jint off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bb, "arrayOffset", "()I"));
    jint pos = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bb, "position", "()I"));
    *elems = (*env)->GetByteArrayElements(env, *array, NULL);
    return (uint8_t *)*elems + off + pos;
}

#define SS_FN(name) Java_com_torletro_media_video_SoftwareScaler_##name

JNIEXPORT void JNICALL SS_FN(init)(JNIEnv *env, jclass clazz) {
    g_context = (*env)->GetFieldID(env, clazz, "mNativeContext", "J");
}

JNIEXPORT void JNICALL SS_FN(setup)(JNIEnv *env, jobject thiz, jint sw, jint sh, jint sfmt, jint dw, jint dh, jint dfmt, jint flags) {
    if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return;
    if (sfmt != FMT_I420 && sfmt != FMT_NV12) return;
    if (dfmt != FMT_RGBA && dfmt != FMT_RGB565) return;
    Scaler *s = malloc(sizeof(Scaler));
    s->sw = sw; s->sh = sh; s->sfmt = sfmt; s->dw = dw; s->dh = dh; s->dfmt = dfmt;
    (*env)->SetLongField(env, thiz, g_context, (jlong)(intptr_t)s);
}

JNIEXPORT void JNICALL SS_FN(release)(JNIEnv *env, jobject thiz) {
    Scaler *s = (Scaler *)(intptr_t)(*env)->GetLongField(env, thiz, g_context);
    free(s);
    (*env)->SetLongField(env, thiz, g_context, 0);
}

JNIEXPORT void JNICALL SS_FN(scale)(JNIEnv *env, jobject thiz, jobject srcBuf, jobject dstBuf) {
    Scaler *s = (Scaler *)(intptr_t)(*env)->GetLongField(env, thiz, g_context);
    if (!s || !srcBuf || !dstBuf) return;
    jbyteArray sa, da; jbyte *se, *de;
    uint8_t *src = buffer_address(env, srcBuf, &sa, &se);
    uint8_t *dst = buffer_address(env, dstBuf, &da, &de);
    if (src && dst) {
        int cw = (s->sw + 1) / 2, csize = cw * ((s->sh + 1) / 2), frame = s->sw * s->sh;
        for (int y = 0; y < s->dh; y++) {
            int sy = (int)((int64_t)y * s->sh / s->dh);
            for (int x = 0; x < s->dw; x++) {
                int sx = (int)((int64_t)x * s->sw / s->dw);
                int luma = src[sy * s->sw + sx];
                int c = (sy / 2) * cw + sx / 2, u, v;
                if (s->sfmt == FMT_NV12) { u = src[frame + 2 * c]; v = src[frame + 2 * c + 1]; }
                else { u = src[frame + c]; v = src[frame + csize + c]; }
                int l = 1192 * (luma > 16 ? luma - 16 : 0);
                u -= 128; v -= 128;
                uint8_t r = clamp8((l + 1634 * v) >> 10);
                uint8_t g = clamp8((l - 833 * v - 400 * u) >> 10);
                uint8_t b = clamp8((l + 2066 * u) >> 10);
                if (s->dfmt == FMT_RGBA) {
                    uint8_t *p = dst + ((size_t)y * s->dw + x) * 4;
                    p[0] = r; p[1] = g; p[2] = b; p[3] = 0xFF;
                } else {
                    uint16_t px = (uint16_t)(((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
                    uint8_t *p = dst + ((size_t)y * s->dw + x) * 2;
                    p[0] = (uint8_t)(px & 0xFF); p[1] = (uint8_t)(px >> 8);
                }
            }
        }
    }
    if (se) (*env)->ReleaseByteArrayElements(env, sa, se, JNI_ABORT);
    if (de) (*env)->ReleaseByteArrayElements(env, da, de, 0);
}
