/*
 * Stand-in for the device's libclaudmixer.so (com.torletro.audio.AudMixer): mixes several PCM
 * inputs into one, each at a volume that follows its keyframes.
 *
 * As AudioCutPlayer calls it: setFormat(channels, sampleRate, bits); setKeyframe(input, timeMs,
 * volumePercent), the volume in between two keyframes interpolated linearly and held before the
 * first and after the last; input(input, buffer, frameCount, timeMs) queues one buffer of an input
 * (its data from index 0) with the time of its first frame; output(buffer) sums the queued
 * inputs, clips, writes them from index 0 and returns the frame count (the longest input).
 *
 * AudMixer holds no handle, so each Java object's state is found through a table of weak
 * references; a slot whose object has been collected is reused.
 */
#include "pcm.h"

typedef struct {
    int count, cap;
    int *times;
    int *gains;
} keyframes;

typedef struct {
    keyframes kf;
    float *data;        /* queued frames, interleaved */
    int frames, cap;
    int timeMs;
} mix_input;

typedef struct {
    int channels, rate, bytes;
    int inputCount;
    mix_input *inputs;
} mixer;

#define MAX_MIXERS 64
static jweak owners[MAX_MIXERS];
static mixer *states[MAX_MIXERS];

static void free_inputs(mixer *m) {
    int i;
    for (i = 0; i < m->inputCount; i++) {
        free(m->inputs[i].kf.times);
        free(m->inputs[i].kf.gains);
        free(m->inputs[i].data);
    }
    free(m->inputs);
    m->inputs = NULL;
    m->inputCount = 0;
}

static mixer *get(JNIEnv *env, jobject self) {
    int i, free_slot = -1;
    for (i = 0; i < MAX_MIXERS; i++) {
        if (owners[i] == NULL) { if (free_slot < 0) free_slot = i; continue; }
        if ((*env)->IsSameObject(env, owners[i], self)) return states[i];
        if ((*env)->IsSameObject(env, owners[i], NULL)) {
            /* collected: free its state and reuse the slot */
            free_inputs(states[i]);
            free(states[i]);
            (*env)->DeleteWeakGlobalRef(env, owners[i]);
            owners[i] = NULL;
            states[i] = NULL;
            if (free_slot < 0) free_slot = i;
        }
    }
    if (free_slot < 0) return NULL;
    owners[free_slot] = (*env)->NewWeakGlobalRef(env, self);
    states[free_slot] = calloc(1, sizeof(mixer));
    states[free_slot]->channels = 2;
    states[free_slot]->rate = 44100;
    states[free_slot]->bytes = 2;
    return states[free_slot];
}

static mix_input *input_at(mixer *m, int idx) {
    return (m != NULL && idx >= 0 && idx < m->inputCount) ? &m->inputs[idx] : NULL;
}

static double gain_at(const keyframes *kf, double timeMs) {
    int k;
    if (kf->count == 0) return 100.0;
    if (timeMs <= kf->times[0]) return kf->gains[0];
    for (k = 1; k < kf->count; k++) {
        if (timeMs < kf->times[k]) {
            double span = kf->times[k] - kf->times[k - 1];
            double f = span > 0 ? (timeMs - kf->times[k - 1]) / span : 1.0;
            return kf->gains[k - 1] + (kf->gains[k] - kf->gains[k - 1]) * f;
        }
    }
    return kf->gains[kf->count - 1];
}

JNIEXPORT void JNICALL
Java_com_torletro_audio_AudMixer_setInputCount(JNIEnv *env, jobject self, jint count) {
    mixer *m = get(env, self);
    if (m == NULL || count < 0) return;
    free_inputs(m);
    m->inputs = calloc(count > 0 ? count : 1, sizeof(mix_input));
    m->inputCount = count;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_audio_AudMixer_setFormat(JNIEnv *env, jobject self, jint channels, jint rate, jint bits) {
    mixer *m = get(env, self);
    if (m == NULL || channels < 1 || channels > PCM_MAX_CH || rate <= 0 || bits % 8 != 0 || !pcm_valid_bytes(bits / 8))
        return JNI_FALSE;
    m->channels = channels;
    m->rate = rate;
    m->bytes = bits / 8;
    return JNI_TRUE;
}

/* A keyframe at a time that already has one replaces it; the list stays sorted by time. */
JNIEXPORT void JNICALL
Java_com_torletro_audio_AudMixer_setKeyframe(JNIEnv *env, jobject self, jint idx, jint timeMs, jint gain) {
    mix_input *in = input_at(get(env, self), idx);
    if (in == NULL) return;
    keyframes *kf = &in->kf;
    int k = 0, j;
    while (k < kf->count && kf->times[k] < timeMs) k++;
    if (k < kf->count && kf->times[k] == timeMs) { kf->gains[k] = gain; return; }
    if (kf->count == kf->cap) {
        kf->cap = kf->cap ? kf->cap * 2 : 8;
        kf->times = realloc(kf->times, kf->cap * sizeof(int));
        kf->gains = realloc(kf->gains, kf->cap * sizeof(int));
    }
    for (j = kf->count; j > k; j--) { kf->times[j] = kf->times[j - 1]; kf->gains[j] = kf->gains[j - 1]; }
    kf->times[k] = timeMs;
    kf->gains[k] = gain;
    kf->count++;
}

JNIEXPORT void JNICALL
Java_com_torletro_audio_AudMixer_clearKeyframes(JNIEnv *env, jobject self, jint idx) {
    mix_input *in = input_at(get(env, self), idx);
    if (in != NULL) in->kf.count = 0;
}

JNIEXPORT void JNICALL
Java_com_torletro_audio_AudMixer_input(JNIEnv *env, jobject self, jint idx, jobject buffer, jint frames, jint timeMs) {
    mixer *m = get(env, self);
    mix_input *in = input_at(m, idx);
    nio_bytes b;
    int i, frameBytes;
    if (in == NULL || frames <= 0 || !nio_open(env, buffer, &b)) return;
    frameBytes = m->channels * m->bytes;
    if (frames > b.capacity / frameBytes) frames = b.capacity / frameBytes;
    if (frames > in->cap) {
        in->cap = frames;
        in->data = realloc(in->data, (size_t) frames * m->channels * sizeof(float));
    }
    for (i = 0; i < frames * m->channels; i++)
        in->data[i] = pcm_get(b.ptr + (size_t) i * m->bytes, m->bytes);
    in->frames = frames;
    in->timeMs = timeMs;
    nio_close(env, &b, 0);
}

JNIEXPORT jint JNICALL
Java_com_torletro_audio_AudMixer_output(JNIEnv *env, jobject self, jobject buffer) {
    mixer *m = get(env, self);
    nio_bytes b;
    int frames = 0, i, f, c;
    if (m == NULL) return 0;
    for (i = 0; i < m->inputCount; i++)
        if (m->inputs[i].frames > frames) frames = m->inputs[i].frames;
    if (frames == 0 || !nio_open(env, buffer, &b)) return 0;
    if (frames > b.capacity / (m->channels * m->bytes)) frames = b.capacity / (m->channels * m->bytes);

    for (f = 0; f < frames; f++) {
        float sum[PCM_MAX_CH] = {0};
        for (i = 0; i < m->inputCount; i++) {
            mix_input *in = &m->inputs[i];
            if (f >= in->frames) continue;
            float g = (float) (gain_at(&in->kf, in->timeMs + f * 1000.0 / m->rate) / 100.0);
            for (c = 0; c < m->channels; c++) sum[c] += in->data[(size_t) f * m->channels + c] * g;
        }
        for (c = 0; c < m->channels; c++)
            pcm_put(b.ptr + ((size_t) f * m->channels + c) * m->bytes, m->bytes, sum[c]);
    }
    for (i = 0; i < m->inputCount; i++) m->inputs[i].frames = 0;
    nio_close(env, &b, 1);
    return frames;
}
