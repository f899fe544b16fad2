/*
 * Stand-in for libNativeStabilizer.so: the JNI side of com.torletro.stabilizer.StabilizerProcessor.
 *
 * It reads a stabilizer data file (the camera motion measured between frames) and turns it into
 * per-frame corrections: the motion is summed into a trajectory, the trajectory is smoothed with
 * a moving average, and each frame is moved by (smoothed - measured), clamped to the cut margins
 * and the maximum angle. The data file is plain text, one record a line:
 *
 *   source <path of the video the motion was measured on>
 *   size <width> <height>
 *   framerate <frames per second>
 *   range <start us> <end us>
 *   complete <1 when every frame of the range was measured, else 0>
 *   frame <index> <start us> <end us> <dx> <dy> <angle in radians>
 *
 * The cut level is in tenths of a percent of each side: 50 keeps a margin of 5 %, 96x54 on
 * 1920x1080. A negative maximum angle means "as large as the corrections need".
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int index;
    long long start, end;
    double dx, dy, angle;
} Frame;

typedef struct {
    char source[1024];
    int width, height, framerate, complete;
    long long range_start, range_end;
    Frame *frames;
    int count;
} DataFile;

typedef struct {
    DataFile data;
    double *cx, *cy, *ca;   /* corrections per frame */
    int cut_x, cut_y;
    float max_angle;
    int cursor;
} Stabilizer;

static int load_data(const char *path, DataFile *d) {
    memset(d, 0, sizeof(*d));
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[1200];
    int cap = 0;
    while (fgets(line, sizeof(line), f)) {
        Frame fr;
        if (strncmp(line, "source ", 7) == 0) {
            strncpy(d->source, line + 7, sizeof(d->source) - 1);
            d->source[strcspn(d->source, "\r\n")] = 0;
        } else if (sscanf(line, "size %d %d", &d->width, &d->height) == 2) {
        } else if (sscanf(line, "framerate %d", &d->framerate) == 1) {
        } else if (sscanf(line, "range %lld %lld", &d->range_start, &d->range_end) == 2) {
        } else if (sscanf(line, "complete %d", &d->complete) == 1) {
        } else if (sscanf(line, "frame %d %lld %lld %lf %lf %lf", &fr.index, &fr.start, &fr.end, &fr.dx, &fr.dy, &fr.angle) == 6) {
            if (d->count == cap) {
                cap = cap ? cap * 2 : 64;
                d->frames = realloc(d->frames, sizeof(Frame) * cap);
            }
            d->frames[d->count++] = fr;
        }
    }
    fclose(f);
    return d->width > 0 && d->height > 0;
}

static void free_data(DataFile *d) {
    free(d->frames);
    d->frames = NULL;
    d->count = 0;
}

static double clampd(double v, double limit) {
    return v > limit ? limit : (v < -limit ? -limit : v);
}

static void compute(Stabilizer *s, int cut_level, float max_angle) {
    int n = s->data.count;
    s->cut_x = s->data.width * cut_level / 1000;
    s->cut_y = s->data.height * cut_level / 1000;
    double *tx = calloc(n + 1, sizeof(double)), *ty = calloc(n + 1, sizeof(double)), *ta = calloc(n + 1, sizeof(double));
    for (int i = 0; i < n; i++) {
        tx[i + 1] = tx[i] + s->data.frames[i].dx;
        ty[i + 1] = ty[i] + s->data.frames[i].dy;
        ta[i + 1] = ta[i] + s->data.frames[i].angle;
    }
    /* a window of about one second each way */
    int radius = s->data.framerate > 0 ? s->data.framerate : 15;
    s->cx = calloc(n, sizeof(double)); s->cy = calloc(n, sizeof(double)); s->ca = calloc(n, sizeof(double));
    double largest = 0;
    for (int i = 0; i < n; i++) {
        int lo = i - radius < 0 ? 0 : i - radius, hi = i + radius >= n ? n - 1 : i + radius;
        double sx = 0, sy = 0, sa = 0;
        for (int k = lo; k <= hi; k++) { sx += tx[k + 1]; sy += ty[k + 1]; sa += ta[k + 1]; }
        int m = hi - lo + 1;
        s->cx[i] = clampd(sx / m - tx[i + 1], s->cut_x);
        s->cy[i] = clampd(sy / m - ty[i + 1], s->cut_y);
        s->ca[i] = sa / m - ta[i + 1];
        if (fabs(s->ca[i]) > largest) largest = fabs(s->ca[i]);
    }
    s->max_angle = max_angle >= 0 ? max_angle : (float)largest;
    for (int i = 0; i < n; i++) s->ca[i] = clampd(s->ca[i], s->max_angle);
    free(tx); free(ty); free(ta);
}

static void clear_process(Stabilizer *s) {
    free(s->cx); free(s->cy); free(s->ca);
    s->cx = s->cy = s->ca = NULL;
    free_data(&s->data);
    s->cursor = 0;
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue v) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, c, name, sig);
    if (!id) { (*env)->ExceptionClear(env); return; }
    switch (sig[0]) {
        case 'Z': (*env)->SetBooleanField(env, obj, id, v.z); break;
        case 'I': (*env)->SetIntField(env, obj, id, v.i); break;
        case 'J': (*env)->SetLongField(env, obj, id, v.j); break;
        case 'F': (*env)->SetFloatField(env, obj, id, v.f); break;
        case 'D': (*env)->SetDoubleField(env, obj, id, v.d); break;
        default: (*env)->SetObjectField(env, obj, id, v.l); break;
    }
}

#define SP_FN(name) Java_com_torletro_stabilizer_StabilizerProcessor_##name

JNIEXPORT jlong JNICALL SP_FN(nativeCreate)(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(Stabilizer));
}

JNIEXPORT void JNICALL SP_FN(nativeRelease)(JNIEnv *env, jobject thiz, jlong handle) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (!s) return;
    clear_process(s);
    free(s);
}

JNIEXPORT jboolean JNICALL SP_FN(nativeGetDataFileInfo)(JNIEnv *env, jobject thiz, jstring path, jobject info) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    DataFile d;
    int ok = load_data(cpath, &d);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!ok) return JNI_FALSE;
    jvalue v;
    v.z = d.complete ? JNI_TRUE : JNI_FALSE; set_field(env, info, "bComplete", "Z", v);
    v.i = d.count; set_field(env, info, "nFrameCount", "I", v);
    v.i = d.framerate; set_field(env, info, "nFrameRate", "I", v);
    v.j = d.range_start; set_field(env, info, "lStartTime", "J", v);
    v.j = d.range_end; set_field(env, info, "lEndTime", "J", v);
    v.l = (*env)->NewStringUTF(env, d.source); set_field(env, info, "szSourceFileName", "Ljava/lang/String;", v);
    free_data(&d);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL SP_FN(nativeSetStartTime)(JNIEnv *env, jobject thiz, jlong handle, jlong start);

JNIEXPORT void JNICALL SP_FN(nativeInitializeProcess)(JNIEnv *env, jobject thiz, jlong handle, jint cut_level, jfloat max_angle, jstring path, jlong start) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (!s) return;
    clear_process(s);
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = load_data(cpath, &s->data);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!ok) { free_data(&s->data); return; }
    compute(s, cut_level, max_angle);
    SP_FN(nativeSetStartTime)(env, thiz, handle, start);
}

JNIEXPORT void JNICALL SP_FN(nativeUninitialize)(JNIEnv *env, jobject thiz, jlong handle) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (s) clear_process(s);
}

JNIEXPORT void JNICALL SP_FN(nativeGetFrameAdjustmentInfo)(JNIEnv *env, jobject thiz, jlong handle, jobject info) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (!s) return;
    jvalue v;
    v.f = s->max_angle; set_field(env, info, "fMaxAngle", "F", v);
    v.i = s->cut_x; set_field(env, info, "nCutX", "I", v);
    v.i = s->cut_y; set_field(env, info, "nCutY", "I", v);
    v.i = s->data.width; set_field(env, info, "nOriginalWidth", "I", v);
    v.i = s->data.height; set_field(env, info, "nOriginalHeight", "I", v);
}

JNIEXPORT jboolean JNICALL SP_FN(nativeGetAdjustedFrame)(JNIEnv *env, jobject thiz, jlong handle, jobject result) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (!s || !s->cx || s->cursor >= s->data.count) return JNI_FALSE;
    int i = s->cursor++;
    Frame *fr = &s->data.frames[i];
    jvalue v;
    v.i = fr->index; set_field(env, result, "nFrameIndex", "I", v);
    v.j = fr->start; set_field(env, result, "lFrameStart", "J", v);
    v.j = fr->end; set_field(env, result, "lFrameEnd", "J", v);
    v.f = (float)s->cx[i]; set_field(env, result, "fOffset_mvx", "F", v);
    v.f = (float)s->cy[i]; set_field(env, result, "fOffset_mvy", "F", v);
    v.d = s->ca[i]; set_field(env, result, "dOffsetAngle", "D", v);
    return JNI_TRUE;
}

/* The next frame handed out is the first one still showing at start. */
JNIEXPORT void JNICALL SP_FN(nativeSetStartTime)(JNIEnv *env, jobject thiz, jlong handle, jlong start) {
    Stabilizer *s = (Stabilizer *)(intptr_t)handle;
    if (!s) return;
    int i = 0;
    while (i < s->data.count && s->data.frames[i].end <= start) i++;
    s->cursor = i;
}

/* Suitable: readable, measured to the end, on the same source, and covering [start, end]. */
JNIEXPORT jboolean JNICALL SP_FN(nativeCheckSuitableDataFile)(JNIEnv *env, jclass clazz, jstring data_path, jstring src_path, jlong start, jlong end) {
    const char *cdata = (*env)->GetStringUTFChars(env, data_path, NULL);
    DataFile d;
    int ok = load_data(cdata, &d);
    (*env)->ReleaseStringUTFChars(env, data_path, cdata);
    if (!ok) return JNI_FALSE;
    const char *csrc = (*env)->GetStringUTFChars(env, src_path, NULL);
    int suitable = d.complete && strcmp(d.source, csrc) == 0 && d.range_start <= start && d.range_end >= end;
    (*env)->ReleaseStringUTFChars(env, src_path, csrc);
    free_data(&d);
    return suitable ? JNI_TRUE : JNI_FALSE;
}
