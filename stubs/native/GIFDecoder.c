/*
 * Stand-in for libGIFDecoder.so: the JNI side of com.torletro.cesar.media.animationGIF.GifDecoder.
 * A plain GIF87a/89a decoder: it reads the whole file, LZW-decodes every image, composes each one
 * onto the logical screen (honouring transparency and the disposal methods) and keeps the
 * composed frames as ARGB pixels. Delays are returned in milliseconds, the loop count from the
 * NETSCAPE2.0 extension (0 = forever, as GIF stores it).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height;
    int frame_count, loop_count;
    int *delays;          /* ms */
    uint32_t **frames;    /* width * height ARGB each */
} Gif;

typedef struct {
    const uint8_t *p, *end;
} Reader;

static int rd_u8(Reader *r) { return r->p < r->end ? *r->p++ : -1; }
static int rd_u16(Reader *r) { int a = rd_u8(r), b = rd_u8(r); return (a < 0 || b < 0) ? -1 : (a | (b << 8)); }

static void skip_sub_blocks(Reader *r) {
    int n;
    while ((n = rd_u8(r)) > 0) {
        if (r->end - r->p < n) { r->p = r->end; return; }
        r->p += n;
    }
}

static void read_palette(Reader *r, uint32_t *pal, int count) {
    for (int i = 0; i < count; i++) {
        int cr = rd_u8(r), cg = rd_u8(r), cb = rd_u8(r);
        pal[i] = 0xFF000000u | ((uint32_t)(cr & 0xFF) << 16) | ((uint32_t)(cg & 0xFF) << 8) | (uint32_t)(cb & 0xFF);
    }
}

/* Decodes the LZW data sub-blocks into out (npix indices); returns 0 on success. */
static int lzw_decode(Reader *r, int min_code, uint8_t *out, int npix) {
    if (min_code < 2 || min_code > 11) return -1;
    /* gather sub-blocks */
    size_t cap = 4096, len = 0;
    uint8_t *data = malloc(cap);
    int n;
    while ((n = rd_u8(r)) > 0) {
        if (r->end - r->p < n) { n = (int)(r->end - r->p); }
        if (len + n > cap) { cap = (len + n) * 2; data = realloc(data, cap); }
        memcpy(data + len, r->p, n);
        len += n;
        r->p += n;
    }
    int clear = 1 << min_code, eoi = clear + 1;
    int code_size = min_code + 1, next = eoi + 1;
    static uint16_t prefix[4096];
    static uint8_t suffix[4096];
    static uint8_t stack[4097];
    for (int i = 0; i < clear; i++) { prefix[i] = 0xFFFF; suffix[i] = (uint8_t)i; }
    int prev = -1, first = 0, outpos = 0;
    uint32_t bits = 0; int nbits = 0; size_t pos = 0;
    while (outpos < npix) {
        while (nbits < code_size && pos < len) { bits |= (uint32_t)data[pos++] << nbits; nbits += 8; }
        if (nbits < code_size) break;
        int code = bits & ((1 << code_size) - 1);
        bits >>= code_size; nbits -= code_size;
        if (code == clear) { code_size = min_code + 1; next = eoi + 1; prev = -1; continue; }
        if (code == eoi) break;
        int sp = 0, c = code;
        if (prev < 0) {
            if (code >= clear) break;
            out[outpos++] = (uint8_t)code; first = code; prev = code; continue;
        }
        if (code >= next) { stack[sp++] = (uint8_t)first; c = prev; }
        while (c >= clear && sp < 4096) { stack[sp++] = suffix[c]; c = prefix[c]; }
        stack[sp++] = (uint8_t)c;
        first = c;
        while (sp > 0 && outpos < npix) out[outpos++] = stack[--sp];
        if (next < 4096) {
            prefix[next] = (uint16_t)prev; suffix[next] = (uint8_t)first; next++;
            if (next == (1 << code_size) && code_size < 12) code_size++;
        }
        prev = code;
    }
    while (outpos < npix) out[outpos++] = 0;
    free(data);
    return 0;
}

static void gif_free_frames(Gif *g) {
    for (int i = 0; i < g->frame_count; i++) free(g->frames[i]);
    free(g->frames); free(g->delays);
    g->frames = NULL; g->delays = NULL; g->frame_count = 0;
}

static int gif_load(Gif *g, const uint8_t *buf, size_t size) {
    Reader r = { buf, buf + size };
    if (size < 13 || memcmp(buf, "GIF", 3) != 0) return 0;
    r.p += 6;
    g->width = rd_u16(&r); g->height = rd_u16(&r);
    int flags = rd_u8(&r); int bg = rd_u8(&r); rd_u8(&r);
    if (g->width <= 0 || g->height <= 0) return 0;
    uint32_t gpal[256] = {0}; int gcount = 0;
    if (flags & 0x80) { gcount = 2 << (flags & 7); read_palette(&r, gpal, gcount); }
    (void)bg;
    int npix = g->width * g->height;
    uint32_t *canvas = calloc(npix, 4), *saved = calloc(npix, 4);
    int delay = 0, transparent = -1, disposal = 0, cap = 0;
    g->loop_count = 0;
    for (;;) {
        int b = rd_u8(&r);
        if (b < 0 || b == 0x3B) break;
        if (b == 0x21) {
            int label = rd_u8(&r);
            if (label == 0xF9) {
                int n = rd_u8(&r);
                int f = rd_u8(&r); delay = rd_u16(&r); int t = rd_u8(&r);
                if (n > 4) r.p += n - 4;
                disposal = (f >> 2) & 7; transparent = (f & 1) ? t : -1;
                skip_sub_blocks(&r);
            } else if (label == 0xFF) {
                int n = rd_u8(&r);
                if (n == 11 && r.end - r.p >= 11 && memcmp(r.p, "NETSCAPE2.0", 11) == 0) {
                    r.p += 11;
                    int sn = rd_u8(&r);
                    if (sn >= 3) { rd_u8(&r); g->loop_count = rd_u16(&r); r.p += sn - 3; }
                    skip_sub_blocks(&r);
                } else {
                    if (n > 0) r.p += n;
                    skip_sub_blocks(&r);
                }
            } else {
                skip_sub_blocks(&r);
            }
        } else if (b == 0x2C) {
            int x = rd_u16(&r), y = rd_u16(&r), w = rd_u16(&r), h = rd_u16(&r);
            int f = rd_u8(&r);
            if (w <= 0 || h <= 0) break;
            uint32_t lpal[256]; uint32_t *pal = gpal; int pcount = gcount;
            if (f & 0x80) { pcount = 2 << (f & 7); read_palette(&r, lpal, pcount); pal = lpal; }
            int min_code = rd_u8(&r);
            uint8_t *idx = malloc((size_t)w * h);
            if (lzw_decode(&r, min_code, idx, w * h) != 0) { free(idx); break; }
            if (disposal == 3) memcpy(saved, canvas, (size_t)npix * 4);
            int interlaced = f & 0x40;
            static const int start[4] = {0, 4, 2, 1}, step[4] = {8, 8, 4, 2};
            int row = 0, pass = 0;
            for (int i = 0; i < h; i++) {
                int dy;
                if (interlaced) {
                    while (row >= h && pass < 3) { pass++; row = start[pass]; }
                    dy = row; row += step[pass];
                } else {
                    dy = i;
                }
                int cy = y + dy;
                if (cy < 0 || cy >= g->height) continue;
                for (int j = 0; j < w; j++) {
                    int cx = x + j;
                    if (cx < 0 || cx >= g->width) continue;
                    int c = idx[i * w + j];
                    if (c == transparent || c >= pcount) continue;
                    canvas[cy * g->width + cx] = pal[c];
                }
            }
            free(idx);
            if (g->frame_count == cap) {
                cap = cap ? cap * 2 : 16;
                g->frames = realloc(g->frames, sizeof(uint32_t *) * cap);
                g->delays = realloc(g->delays, sizeof(int) * cap);
            }
            uint32_t *frame = malloc((size_t)npix * 4);
            memcpy(frame, canvas, (size_t)npix * 4);
            g->frames[g->frame_count] = frame;
            g->delays[g->frame_count] = delay * 10;
            g->frame_count++;
            /* disposal before the next image */
            if (disposal == 2) {
                for (int i = 0; i < h; i++) for (int j = 0; j < w; j++) {
                    int cx = x + j, cy = y + i;
                    if (cx >= 0 && cx < g->width && cy >= 0 && cy < g->height) canvas[cy * g->width + cx] = 0;
                }
            } else if (disposal == 3) {
                memcpy(canvas, saved, (size_t)npix * 4);
            }
            delay = 0; transparent = -1; disposal = 0;
        } else {
            break;
        }
    }
    free(canvas); free(saved);
    return g->frame_count > 0;
}

#define GIF_FN(name) Java_com_torletro_cesar_media_animationGIF_GifDecoder_##name

JNIEXPORT jlong JNICALL GIF_FN(nativeInit)(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(Gif));
}

JNIEXPORT jboolean JNICALL GIF_FN(nativeLoad)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    Gif *g = (Gif *)(intptr_t)handle;
    if (!g || !path) return JNI_FALSE;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(cpath, "rb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!f) return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (size <= 0) { fclose(f); return JNI_FALSE; }
    uint8_t *buf = malloc(size);
    size_t got = fread(buf, 1, size, f);
    fclose(f);
    gif_free_frames(g);
    int ok = gif_load(g, buf, got);
    free(buf);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GIF_FN(nativeClose)(JNIEnv *env, jobject thiz, jlong handle) {
    Gif *g = (Gif *)(intptr_t)handle;
    if (!g) return;
    gif_free_frames(g);
    free(g);
}

JNIEXPORT jint JNICALL GIF_FN(nativeGetWidth)(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Gif *)(intptr_t)handle)->width;
}

JNIEXPORT jint JNICALL GIF_FN(nativeGetHeight)(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Gif *)(intptr_t)handle)->height;
}

JNIEXPORT jint JNICALL GIF_FN(nativeGetFrameCount)(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Gif *)(intptr_t)handle)->frame_count;
}

JNIEXPORT jint JNICALL GIF_FN(nativeGetLoopCount)(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Gif *)(intptr_t)handle)->loop_count;
}

JNIEXPORT jint JNICALL GIF_FN(nativeGetDelay)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    Gif *g = (Gif *)(intptr_t)handle;
    if (index < 0 || index >= g->frame_count) return 0;
    return g->delays[index];
}

/* The composed frame as an ARGB_8888 android.graphics.Bitmap. */
JNIEXPORT jobject JNICALL GIF_FN(nativeGetFrame)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    Gif *g = (Gif *)(intptr_t)handle;
    if (!g || index < 0 || index >= g->frame_count) return NULL;
    int npix = g->width * g->height;
    jintArray colors = (*env)->NewIntArray(env, npix);
    (*env)->SetIntArrayRegion(env, colors, 0, npix, (const jint *)g->frames[index]);
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject config = (*env)->GetStaticObjectField(env, configClass, argb);
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, colors, g->width, g->height, config);
}
