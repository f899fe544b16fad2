/*
 * Stand-in for the device's libCLAudFxMgr.so (com.torletro.audio.AudEffect and its subclasses):
 * plain versions of the voice effects on PCM, one state per effect in AudEffect.handle.
 *
 * - PhoneEffect (param 0 = mode): band-pass to the telephone band, 300-3400 Hz; mode 1 (the
 *   phone's speaker) narrower, 500-2800 Hz, and overdriven.
 * - RadioEffect (param 0 = mode): mode 0 AM radio, 150-4500 Hz, lightly saturated; mode 1 old
 *   time radio, 400-2500 Hz, more saturated.
 * - RNNoise (param 0 = flag, 1 = level): a noise gate. Quiet passages (below a threshold that
 *   rises with the level) are turned down, and rumble below 80 Hz is cut.
 * - TimeStretch (param 0 = flag, 1 = ratio 0.125..8): WSOLA overlap-add; the output lasts
 *   input / ratio at the same pitch.
 * - VoiceChanger (flags 0 duck, 2 pitch, 6 robot, 8; param 5 = mode, 3 = pitch, 4 = speed): with
 *   flag 2 a pitch shift that keeps the duration (mode 1 four semitones down, mode 2 four up,
 *   mode 0 "pitch" semitones up); flag 6 ring modulation at 50 Hz; flag 0 a pitch shift up by a
 *   fifth through a nasal band-pass. Flags 0/8 of the other effects, flag 8 and speed here are
 *   kept but change nothing.
 *
 * setFormat(channels, sampleRate, bits) comes first. queryCapability reports, in its fields a..d,
 * the input minimum and alignment and the output minimum and alignment in bytes.
 * processData(input, size, output, capacity) reads size bytes from index 0 of input and returns
 * the bytes written from index 0 of output; output that does not fit waits for the next call.
 */
#include "pcm.h"

enum { FX_PHONE, FX_RADIO, FX_DENOISE, FX_STRETCH, FX_VOICE };

#define NPARAM 16
#define PITCH_WINDOW_MS 40
#define OLA_FRAME 1024

typedef struct {
    int kind;
    int channels, rate, bytes;      /* 0 until setFormat */
    double param[NPARAM];
    int paramSet[NPARAM];
    biquad hp, lp;
    float env, gain;                /* denoise gate */
    double phase;                   /* ring modulator */
    /* pitch shifter: a delay line read by two heads DELAY apart */
    float *delay;
    int delayLen, writePos;
    double headPos;
    /* time stretch: input and output FIFOs, interleaved floats */
    float *inq, *outq, *acc;
    int inqLen, inqCap, outqLen, outqCap;
    double anaPos;
    int prevStart;                  /* where the last frame was taken, -1 before the first */
    /* output waiting for room in the caller's buffer */
    unsigned char *pending;
    int pendingLen, pendingCap;
} fx;

static jfieldID handleField(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/torletro/audio/AudEffect");
    return (*env)->GetFieldID(env, cls, "handle", "J");
}

static fx *get(JNIEnv *env, jobject self) {
    return (fx *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

static jlong create(int kind) {
    fx *e = calloc(1, sizeof(fx));
    e->kind = kind;
    e->gain = 1.0f;
    e->prevStart = -1;
    if (kind == FX_STRETCH) { e->param[1] = 1.0; e->paramSet[1] = 1; }
    return (jlong) (intptr_t) e;
}

JNIEXPORT jlong JNICALL Java_com_torletro_audio_PhoneEffect_init(JNIEnv *env, jobject self) { return create(FX_PHONE); }
JNIEXPORT jlong JNICALL Java_com_torletro_audio_RadioEffect_init(JNIEnv *env, jobject self) { return create(FX_RADIO); }
JNIEXPORT jlong JNICALL Java_com_torletro_audio_RNNoise_init(JNIEnv *env, jobject self) { return create(FX_DENOISE); }
JNIEXPORT jlong JNICALL Java_com_torletro_audio_TimeStretch_init(JNIEnv *env, jobject self) { return create(FX_STRETCH); }
JNIEXPORT jlong JNICALL Java_com_torletro_audio_VoiceChanger_init(JNIEnv *env, jobject self) { return create(FX_VOICE); }

static int mode(const fx *e) { return (int) e->param[e->kind == FX_VOICE ? 5 : 0]; }
static int flag(const fx *e, int id) { return e->param[id] != 0; }

/* Filters and buffers depend on the format and the mode, so they are rebuilt on either change. */
static void configure(fx *e) {
    if (e->channels == 0) return;
    switch (e->kind) {
    case FX_PHONE:
        biquad_set(&e->hp, 1, mode(e) == 1 ? 500 : 300, e->rate);
        biquad_set(&e->lp, 0, mode(e) == 1 ? 2800 : 3400, e->rate);
        break;
    case FX_RADIO:
        biquad_set(&e->hp, 1, mode(e) == 1 ? 400 : 150, e->rate);
        biquad_set(&e->lp, 0, mode(e) == 1 ? 2500 : 4500, e->rate);
        break;
    case FX_DENOISE:
        biquad_set(&e->hp, 1, 80, e->rate);
        break;
    case FX_VOICE:
        biquad_set(&e->hp, 1, 800, e->rate);
        biquad_set(&e->lp, 0, 3500, e->rate);
        e->delayLen = e->rate * PITCH_WINDOW_MS / 1000 * 2;
        free(e->delay);
        e->delay = calloc((size_t) e->delayLen * e->channels, sizeof(float));
        e->writePos = 0;
        e->headPos = 0;
        break;
    }
}

static jboolean setFormat(JNIEnv *env, jobject self, jint channels, jint rate, jint bits) {
    fx *e = get(env, self);
    if (e == NULL || channels < 1 || channels > PCM_MAX_CH || rate < 8000 || rate > 192000
        || bits % 8 != 0 || !pcm_valid_bytes(bits / 8))
        return JNI_FALSE;
    e->channels = channels;
    e->rate = rate;
    e->bytes = bits / 8;
    e->inqLen = e->outqLen = e->pendingLen = 0;
    e->anaPos = 0;
    e->prevStart = -1;
    configure(e);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_audio_AudEffect_setFormat(JNIEnv *env, jobject self, jint channels, jint rate, jint bits) {
    return setFormat(env, self, channels, rate, bits);
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_audio_VoiceChanger_setFormat(JNIEnv *env, jobject self, jint channels, jint rate, jint bits) {
    return setFormat(env, self, channels, rate, bits);
}

JNIEXPORT void JNICALL Java_com_torletro_audio_AudEffect_destroy(JNIEnv *env, jobject self) {
    fx *e = get(env, self);
    if (e == NULL) return;
    free(e->delay); free(e->inq); free(e->outq); free(e->acc); free(e->pending);
    free(e);
    (*env)->SetLongField(env, self, handleField(env, self), 0);
}

/* Which ids an effect takes, and the values each accepts. */
static jboolean setParam(JNIEnv *env, jobject self, jint id, double v) {
    fx *e = get(env, self);
    if (e == NULL || id < 0 || id >= NPARAM) return JNI_FALSE;
    switch (e->kind) {
    case FX_PHONE:
    case FX_RADIO:
        if (id != 0 || (v != 0 && v != 1)) return JNI_FALSE;
        break;
    case FX_DENOISE:
        if (id > 1 || v < 0) return JNI_FALSE;
        break;
    case FX_STRETCH:
        if (id > 1 || (id == 1 && (v < 0.125 || v > 8.0))) return JNI_FALSE;
        break;
    case FX_VOICE:
        if (id == 5 && (v < 0 || v > 2)) return JNI_FALSE;
        if (id == 1 || id == 7 || id > 8) return JNI_FALSE;
        break;
    }
    e->param[id] = v;
    e->paramSet[id] = 1;
    if (id == 0 || id == 5) configure(e);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_audio_AudEffect_setParam__IZ(JNIEnv *env, jobject self, jint id, jboolean v) { return setParam(env, self, id, v ? 1 : 0); }
JNIEXPORT jboolean JNICALL Java_com_torletro_audio_AudEffect_setParam__II(JNIEnv *env, jobject self, jint id, jint v) { return setParam(env, self, id, v); }
JNIEXPORT jboolean JNICALL Java_com_torletro_audio_AudEffect_setParam__IF(JNIEnv *env, jobject self, jint id, jfloat v) { return setParam(env, self, id, v); }
JNIEXPORT jboolean JNICALL Java_com_torletro_audio_AudEffect_setParam__ID(JNIEnv *env, jobject self, jint id, jdouble v) { return setParam(env, self, id, v); }

JNIEXPORT jboolean JNICALL
Java_com_torletro_audio_AudEffect_queryCapability(JNIEnv *env, jobject self, jobject cap) {
    fx *e = get(env, self);
    if (e == NULL || e->channels == 0 || cap == NULL) return JNI_FALSE;
    int frameBytes = e->channels * e->bytes;
    int inMin = frameBytes * (e->kind == FX_STRETCH ? OLA_FRAME : 256);
    /* Time stretch at the slowest ratio, 0.125, makes eight times as much output. */
    int outMin = e->kind == FX_STRETCH ? inMin * 8 : inMin;
    jclass cls = (*env)->GetObjectClass(env, cap);
    (*env)->SetIntField(env, cap, (*env)->GetFieldID(env, cls, "a", "I"), inMin);
    (*env)->SetIntField(env, cap, (*env)->GetFieldID(env, cls, "b", "I"), frameBytes);
    (*env)->SetIntField(env, cap, (*env)->GetFieldID(env, cls, "c", "I"), outMin);
    (*env)->SetIntField(env, cap, (*env)->GetFieldID(env, cls, "d", "I"), frameBytes);
    return JNI_TRUE;
}

static float saturate(float x, float drive) {
    return (float) (tanh(x * drive) / tanh(drive));
}

/* Pitch shift by factor, duration kept: two heads read a delay line, each sweeping a window at
   (1 - factor) speed, crossfaded with triangular weights so that a head's jump is silent. */
static void pitch_frame(fx *e, float *s, double factor) {
    int c, win = e->delayLen / 2;
    for (c = 0; c < e->channels; c++) e->delay[e->writePos * e->channels + c] = s[c];
    double d1 = e->headPos, d2 = fmod(e->headPos + win / 2.0, win);
    double w1 = 1.0 - fabs(d1 - win / 2.0) / (win / 2.0), w2 = 1.0 - w1;
    for (c = 0; c < e->channels; c++) {
        float out = 0;
        double d[2] = {d1, d2}, w[2] = {w1, w2};
        int h;
        for (h = 0; h < 2; h++) {
            double rp = e->writePos - d[h];
            while (rp < 0) rp += e->delayLen;
            int i0 = (int) rp, i1 = (i0 + 1) % e->delayLen;
            float f = (float) (rp - i0);
            float v = e->delay[i0 * e->channels + c] * (1 - f) + e->delay[i1 * e->channels + c] * f;
            out += (float) (v * w[h]);
        }
        s[c] = out;
    }
    e->writePos = (e->writePos + 1) % e->delayLen;
    e->headPos += 1.0 - factor;
    while (e->headPos < 0) e->headPos += win;
    while (e->headPos >= win) e->headPos -= win;
}

/* One frame through a sample-by-sample effect, in place. */
static void process_frame(fx *e, float *s) {
    int c;
    switch (e->kind) {
    case FX_PHONE:
        for (c = 0; c < e->channels; c++) {
            s[c] = biquad_run(&e->lp, c, biquad_run(&e->hp, c, s[c]));
            if (mode(e) == 1) s[c] = saturate(s[c], 3.0f);
        }
        break;
    case FX_RADIO:
        for (c = 0; c < e->channels; c++)
            s[c] = saturate(biquad_run(&e->lp, c, biquad_run(&e->hp, c, s[c])), mode(e) == 1 ? 4.0f : 1.5f);
        break;
    case FX_DENOISE: {
        float peak = 0, thr = (float) (0.003 * (1.0 + e->param[1]));
        if (thr > 0.05f) thr = 0.05f;
        for (c = 0; c < e->channels; c++) {
            s[c] = biquad_run(&e->hp, c, s[c]);
            if (fabsf(s[c]) > peak) peak = fabsf(s[c]);
        }
        /* fast attack (5 ms), slow release (100 ms) */
        float k = peak > e->env ? 1.0f - expf(-1.0f / (0.005f * e->rate)) : 1.0f - expf(-1.0f / (0.1f * e->rate));
        e->env += (peak - e->env) * k;
        float target = e->env >= thr ? 1.0f : (e->env / thr) * (e->env / thr);
        e->gain += (target - e->gain) * (1.0f - expf(-1.0f / (0.01f * e->rate)));
        for (c = 0; c < e->channels; c++) s[c] *= e->gain;
        break;
    }
    case FX_VOICE:
        if (flag(e, 2)) {
            int m = mode(e);
            double semis = m == 1 ? -4.0 : m == 2 ? 4.0 : e->param[3];
            pitch_frame(e, s, pow(2.0, semis / 12.0));
        }
        else if (flag(e, 0)) {
            pitch_frame(e, s, pow(2.0, 7.0 / 12.0));
            for (c = 0; c < e->channels; c++) s[c] = biquad_run(&e->lp, c, biquad_run(&e->hp, c, s[c])) * 2.0f;
        }
        if (flag(e, 6)) {
            float carrier = (float) sin(e->phase);
            for (c = 0; c < e->channels; c++) s[c] *= carrier;
            e->phase += 2.0 * M_PI * 50.0 / e->rate;
            if (e->phase > 2.0 * M_PI) e->phase -= 2.0 * M_PI;
        }
        break;
    }
}

static void grow(float **p, int *cap, int need) {
    if (need > *cap) {
        *cap = need * 2;
        *p = realloc(*p, (size_t) *cap * sizeof(float));
    }
}

/* WSOLA (waveform-similarity overlap-add): frames of OLA_FRAME are taken about every
   ratio * OLA_FRAME/2 input frames and laid down every OLA_FRAME/2 output frames, 50%-overlapped
   Hann windows summing to one. Each frame's start is moved by up to OLA_SEEK frames to where the
   input looks most like the natural continuation of the previous frame, so the waves join in
   phase and the pitch stays. */
#define OLA_SEEK 256

static double similarity(const fx *e, int a, int b, int len) {
    int i, c, ch = e->channels;
    double sum = 0;
    for (i = 0; i < len; i += 2) {
        float x = 0, y = 0;
        for (c = 0; c < ch; c++) {
            x += e->inq[(size_t) (a + i) * ch + c];
            y += e->inq[(size_t) (b + i) * ch + c];
        }
        sum += x * y;
    }
    return sum;
}

static void stretch(fx *e, const float *in, int frames) {
    int ch = e->channels, hop = OLA_FRAME / 2, i, c;
    double ratio = e->param[1] > 0 ? e->param[1] : 1.0;
    grow(&e->inq, &e->inqCap, (e->inqLen + frames) * ch);
    memcpy(e->inq + (size_t) e->inqLen * ch, in, (size_t) frames * ch * sizeof(float));
    e->inqLen += frames;
    if (e->acc == NULL) e->acc = calloc((size_t) OLA_FRAME * PCM_MAX_CH, sizeof(float));
    while ((int) e->anaPos + OLA_SEEK + OLA_FRAME <= e->inqLen) {
        int start = (int) e->anaPos;
        if (e->prevStart >= 0) {
            int natural = e->prevStart + hop, best = start, d;
            double bestSim = -1e30;
            for (d = -OLA_SEEK; d <= OLA_SEEK; d += 4) {
                int cand = start + d;
                if (cand < 0) continue;
                double sim = similarity(e, natural, cand, hop);
                if (sim > bestSim) { bestSim = sim; best = cand; }
            }
            start = best;
        }
        for (i = 0; i < OLA_FRAME; i++) {
            float w = (float) (0.5 - 0.5 * cos(2.0 * M_PI * i / OLA_FRAME));
            for (c = 0; c < ch; c++) e->acc[i * ch + c] += e->inq[(size_t) (start + i) * ch + c] * w;
        }
        /* the first hop is complete: move it out and shift the accumulator */
        grow(&e->outq, &e->outqCap, (e->outqLen + hop) * ch);
        memcpy(e->outq + (size_t) e->outqLen * ch, e->acc, (size_t) hop * ch * sizeof(float));
        e->outqLen += hop;
        memmove(e->acc, e->acc + hop * ch, (size_t) (OLA_FRAME - hop) * ch * sizeof(float));
        memset(e->acc + (OLA_FRAME - hop) * ch, 0, (size_t) hop * ch * sizeof(float));
        e->prevStart = start;
        e->anaPos += hop * ratio;
    }
    /* drop input that no later frame or comparison reads */
    int used = (int) e->anaPos - OLA_SEEK;
    if (e->prevStart >= 0 && e->prevStart + hop < used) used = e->prevStart + hop;
    if (used > 0) {
        if (used > e->inqLen) used = e->inqLen;
        memmove(e->inq, e->inq + (size_t) used * ch, (size_t) (e->inqLen - used) * ch * sizeof(float));
        e->inqLen -= used;
        e->anaPos -= used;
        if (e->prevStart >= 0) e->prevStart -= used;
    }
}

static jint processData(JNIEnv *env, jobject self, jobject input, jint inSize, jobject output, jint outSize) {
    fx *e = get(env, self);
    nio_bytes in, out;
    if (e == NULL || e->channels == 0) return 0;
    int ch = e->channels, frameBytes = ch * e->bytes, i, c;
    if (inSize > 0 && nio_open(env, input, &in)) {
        if (inSize > in.capacity) inSize = in.capacity;
        int frames = inSize / frameBytes;
        float *buf = malloc((size_t) (frames > 0 ? frames : 1) * ch * sizeof(float));
        for (i = 0; i < frames * ch; i++) buf[i] = pcm_get(in.ptr + (size_t) i * e->bytes, e->bytes);
        nio_close(env, &in, 0);
        int outFrames = frames;
        float *res = buf;
        if (e->kind == FX_STRETCH) {
            stretch(e, buf, frames);
            res = e->outq;
            outFrames = e->outqLen;
        } else {
            for (i = 0; i < frames; i++) process_frame(e, buf + (size_t) i * ch);
        }
        /* queue the result as PCM after whatever is still pending */
        int need = e->pendingLen + outFrames * frameBytes;
        if (need > e->pendingCap) {
            e->pendingCap = need * 2;
            e->pending = realloc(e->pending, e->pendingCap);
        }
        for (i = 0; i < outFrames; i++)
            for (c = 0; c < ch; c++)
                pcm_put(e->pending + e->pendingLen + (size_t) i * frameBytes + (size_t) c * e->bytes, e->bytes, res[(size_t) i * ch + c]);
        e->pendingLen = need;
        if (e->kind == FX_STRETCH) e->outqLen = 0;
        free(buf);
    }
    if (!nio_open(env, output, &out)) return 0;
    int n = e->pendingLen;
    if (n > outSize) n = outSize;
    if (n > out.capacity) n = out.capacity;
    n -= n % frameBytes;
    memcpy(out.ptr, e->pending, n);
    memmove(e->pending, e->pending + n, e->pendingLen - n);
    e->pendingLen -= n;
    nio_close(env, &out, 1);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_torletro_audio_AudEffect_processData(JNIEnv *env, jobject self, jobject input, jint inSize, jobject output, jint outSize) {
    return processData(env, self, input, inSize, output, outSize);
}

JNIEXPORT jint JNICALL
Java_com_torletro_audio_VoiceChanger_processData(JNIEnv *env, jobject self, jobject input, jint inSize, jobject output, jint outSize) {
    return processData(env, self, input, inSize, output, outSize);
}
