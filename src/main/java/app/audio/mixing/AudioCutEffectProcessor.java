/*
 * Keeps one timeline cut's audio processing state and turns each decoded sample of that cut into
 * audio in the output format. A caller loads a sample with setAudioSample, then runs
 * doAudioResample to change rate, channel count, byte width and playback speed. It then runs the
 * apply methods in chain order. Each apply method first rebuilds its effect whenever the cut's
 * first effect config asks for something different, then processes into the next buffer. The out
 * format fields, speed and effectType are shared state read by initResampler and the config
 * methods, so they must hold their new values before those run. updateAudioBufferIndex then lines
 * up the final buffer's read position with a playback time.
 */
package app.audio.mixing;

import android.util.Log;

import com.torletro.audio.AudEffect;
import com.torletro.audio.PhoneEffect;
import com.torletro.audio.RNNoise;
import com.torletro.audio.RadioEffect;
import com.torletro.audio.TimeStretch;
import com.torletro.audio.VoiceChanger;
import com.torletro.cesar.renderengine.audio.AudioResampler;

import app.effect.AudioEffect;
import app.media.playback.Sample;
import app.text.layout.TimeWarp;
import app.timeline2.Cut;
import app.timeline2.Effect;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This holds the per-cut audio pipeline state: the current decoded sample, a resampler and up to
 * three effects. Data flows from the resampler to time stretch, then to denoise, then to the
 * voice/radio/phone effect and finally into audioBuffer. Stages that are absent are skipped, as
 * decided by getResampleBuffer and getOutputBuffer.
 */
public class AudioCutEffectProcessor {

    /**
     * Log tag used only by logError, the one logging method with a body.
     */
    public static final String TAG = "d";

    /**
     * Effect type codes, compared with AudioEffect.getEffectType in applyAudEffect. Codes 1 and 2
     * build a RadioEffect, 3 and 4 a PhoneEffect, and 5 to 11 a VoiceChanger. Any other value,
     * including the initial 0 of effectType, means no voice effect.
     */
    private static final int RADIO_AM = 1;
    private static final int RADIO_OLD_TIME = 2;
    private static final int PHONE = 3;
    private static final int PHONE_SPEAKER = 4;
    private static final int MALE = 5;
    private static final int FEMALE = 6;
    private static final int CHILD = 7;
    private static final int ROBOT = 8;
    private static final int DUCK = 9;
    private static final int CHIPMUNK_1 = 10;
    private static final int CHIPMUNK_2 = 11;

    /**
     * Source of the media name for logs, the effect config and the time warp; nearly every method
     * dereferences it, so it must be non-null while processing.
     */
    public Cut audioCut = null;
    /**
     * Last buffer in the chain, holding output-format bytes; updateAudioBufferIndex may swap it
     * for a longer buffer.
     */
    public AudioBuffer audioBuffer = null;
    /**
     * Only stored and returned through setTempBuffer and getTempBuffer in this class.
     */
    public AudioBuffer tempBuffer = null;
    /**
     * Null until createResampler runs; initResampler does nothing while it is null.
     */
    public AudioResampler resampler = null;
    public Sample.AudioSample audioSample = null;
    /**
     * Holds a RadioEffect, PhoneEffect or VoiceChanger; its class must match effectType because
     * configAudEffect casts according to that code.
     */
    public AudEffectWrapper audEffect = null;
    public AudEffectWrapper deNoiseEffect = null;
    public AudEffectWrapper timeStretchEffect = null;
    /**
     * Code of the voice effect built by the last createAudEffect call, or 0 when none.
     */
    public int effectType = 0;
    /**
     * Both flags record the last value passed to createTimeStretchEffect and
     * createDeNoiseAudEffect, and the apply methods compare them with the cut's config to detect a
     * toggle.
     */
    public boolean timeStretchEnabled = false;
    public boolean deNoiseEnabled = false;
    /**
     * Set by the constructor and by setAudioCut on a non-contiguous cut; cleared by every
     * setAudioSample call, including one with null.
     */
    public boolean isDirty;
    /**
     * Passed inverted to each effect: flag 8 of VoiceChanger, suppression flag 0 of RNNoise and
     * stretch flag 0 of TimeStretch.
     */
    public boolean preview;

    // Input format of Resampler
    public int inSampleRate = 48000;
    public int inChannels = 2;
    /**
     * Bytes per sample; a value of 3 is narrowed to 2 in both resample paths before the resampler
     * sees the data.
     */
    public int inSampleSize = 2;

    // Output format of Resampler => can update from OutputFormat in updateOutputFormat()
    public int outSampleRate = 48000;
    public int outChannels = 2;
    /**
     * Bytes per output sample; setEffectFormat passes it to effects as bits, so 2 becomes 16.
     */
    public int outSampleSize = 2;

    /**
     * -1 means no sample is loaded. updateAudioBufferIndex and setAudioSample rely on this.
     */
    public long audioStartUs = -1;
    /**
     * Derived from the sample's byte size and the input format in setAudioSample, not read from
     * the media.
     */
    public long audioEndUs = -1;

    /**
     * Boxed so setSpeed can compare it with equals; initResampler uses it as the input-rate factor
     * unless time stretch is loaded.
     */
    public Double speed = 1.0;

    /**
     * Only stored and returned here.
     */
    public int cutIndex = -1;

    // for debug
    public static void logDebug(String format, Object... args) {
    }

    /**
     * Like logDebug, the body is empty, but its arguments are still evaluated, so calls such as
     * audioCut.getMedia() inside them still run.
     */
    public static void logInfo(String format, Object... args) { }

    public static void logError(String format, Object... args) {
        // Locale.US keeps number formatting in messages independent of the device locale.
        Log.e(TAG, String.format(Locale.US, format, args));
    }


    public AudioCutEffectProcessor(Cut cut, boolean preview) {
        audioCut = cut;
        setAudioBuffer(new AudioBuffer());
        setTempBuffer(new AudioBuffer());
        // setAudioSample(null) sets both times to -1 and clears isDirty, which is why isDirty is
        // set to true only after this call.
        setAudioSample(null);
        isDirty = true;
        this.preview = preview;
    }

    public AudioResampler getResampler() {
        return resampler;
    }

    public long getAudioEndUs() {
        return audioEndUs;
    }

    public long getAudioStartUs() {
        return audioStartUs;
    }

    /**
     * A sample counts as in range if the time falls within one sample length before its start or
     * after its end. For example, a sample from 1,000,000 to 1,100,000 accepts 900,000 up to, but
     * not including, 1,200,000.
     */
    public boolean isInRange(long timeUs) {
        if (null == audioSample) {
            return false;
        }
        long range = audioEndUs - audioStartUs;
        return timeUs >= (audioStartUs - range) && timeUs < (audioEndUs + range);
    }

    public boolean isDeNoiseEnabled() {
        return deNoiseEnabled;
    }

    public boolean isTimeStretchEnabled() {
        return timeStretchEnabled;
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Release & reset
     */

    public void release() {
        logDebug("release()");
        // reset runs first and drops the cut, buffer and sample. Each release helper that follows
        // does nothing on a null field, so release can be called more than once.
        reset();
        releaseResampler();
        releaseTimeStretchEffect();
        releaseAudEffect();
        releaseDeNoiseEffect();
    }

    /**
     * Each release helper nulls its field after releasing it; the create, apply and buffer-routing
     * methods test exactly those fields to decide whether a stage exists.
     */
    public final void releaseAudEffect() {
        if (null != audEffect) {
            audEffect.release();
            audEffect = null;
        }
    }

    public final void releaseDeNoiseEffect() {
        if (deNoiseEffect != null) {
            deNoiseEffect.release();
            deNoiseEffect = null;
        }
    }

    public final void releaseResampler() {
        if (null != resampler) {
            resampler.release();
            resampler = null;
        }
    }

    public final void releaseTimeStretchEffect() {
        if (timeStretchEffect != null) {
            timeStretchEffect.release();
            timeStretchEffect = null;
        }
    }

    public final void reset() {
        // Leaves the resampler, effect wrappers and tempBuffer in place; only release frees those.
        logDebug("reset()");
        audioCut = null;
        setAudioBuffer(null);
        setAudioSample(null);
    }

    public void stopEffects() {
        // Only the existing effect wrappers are touched, each through createInputBuffer; the
        // resampler, audioBuffer and the loaded sample stay as they are.
        if (timeStretchEffect != null) {
            timeStretchEffect.createInputBuffer();
        }
        if (audEffect != null) {
            audEffect.createInputBuffer();
        }
        if (deNoiseEffect != null) {
            deNoiseEffect.createInputBuffer();
        }
    }

    /**
     * Set
     */

    /**
     * Update with a new cut object; marks dirty if the new cut does not continue the current one
     */
    public void setAudioCut(Cut newCut) {
        // A different cut is treated as a continuation when it starts exactly where the old one
        // ended in media time. For example, an old end of 5,000,000 and a new start of 5,000,000
        // leaves isDirty unchanged.
        if (!newCut.equals(audioCut) &&
            audioCut.getMediaEnd() != newCut.getMediaStart()) {
            isDirty = true;
        }
        audioCut = newCut;
    }

    public final void setEffectFormat(AudEffect effect) {
        logInfo("[AudioCutData %s] setAudEffectFormat(sampleRate %d, channel %d, sampleSize %d)",
            audioCut.getMedia().getFileName(), outSampleRate, outChannels, outSampleSize);
        // outSampleSize is in bytes while setFormat takes bits, hence the factor of 8.
        effect.setFormat(outChannels, outSampleRate, outSampleSize * 8); // sampleSize is byte!
    }

    public void setAudioBuffer(AudioBuffer buffer) {
        audioBuffer = buffer;
    }

    public void setAudioSample(Sample.AudioSample sample) {
        audioSample = sample;
        if (audioSample != null) {
            long startUs = sample.info.presentationTimeUs;
            audioStartUs = startUs;
            // End time is the duration of the byte count in the input format. For example, 19200
            // bytes at 48000 Hz, 2 channels and 2 bytes gives 1,000,000 × 19200 / 48000 / 2 / 2 =
            // 100,000 µs. The 1000000L keeps the product in long before the divisions.
            audioEndUs = audioStartUs +
                         1000000L * sample.info.size /
                             inSampleRate / inChannels / inSampleSize;
            logDebug("AudioCutData %s: audioSample (%d, %d)", audioCut, audioStartUs, audioEndUs);
        } else {
            audioStartUs = -1;
            audioEndUs = -1;
        }
        isDirty = false;
    }

    public void setTempBuffer(AudioBuffer buffer) {
        tempBuffer = buffer;
    }

    public void setCutIndex(int index) {
        cutIndex = index;
    }

    public void setSpeed(Double speed) {
        // The resampler is rebuilt only on a real change, so repeated calls with the same speed
        // are cheap. With no resampler yet, the speed is only stored.
        if (!this.speed.equals(speed)) {
            this.speed = speed;
            initResampler();
        }
    }

    public void updateAudioBufferIndex(long time) {
        long diff = time - audioStartUs;
        // Ignores the call when no sample is loaded (both times -1), or when the time lies more
        // than one sample length before the start or after it.
        if ((audioStartUs == -1) || (audioEndUs == -1)) {
            logDebug("updateAudioBufferIndex(%d) for %s: No valid sample, ignored", time, audioCut);
            return;

        } else if ((diff > audioEndUs - audioStartUs) || (diff < audioStartUs - audioEndUs)) {
            logDebug("updateAudioBufferIndex(%d) for %s: too large diff %d, ignored", time, audioCut, diff);
            return;
        }

        logDebug("updateAudioBufferIndex(%d) for %s: sample range (%d ~ %d)", time, audioCut, audioStartUs, audioEndUs);

        // For a time at or after the start, the read index skips that much output audio. For
        // example, a diff of 50,000 µs at 48000 Hz gives 2400 frames, and 2 channels × 2 bytes
        // gives 9600 bytes. The int cast truncates to whole frames before multiplying, so the
        // index stays frame-aligned.
        if (diff >= 0) {
            int sampleLen = (int) (outSampleRate * diff / 1000000) * outChannels * outSampleSize;
            audioBuffer.setReadIndex(sampleLen);
            logDebug("updateAudioBufferIndex(%d) for %s: update audioBuffer index to %d, by time %d (diff %d)",
                         time, audioCut, sampleLen, time, diff);

        } else if (diff < 0) {
            // For a time before the start, room for the missing head is made in front of the data.
            // For example, a diff of -10,000 µs at 48000 Hz gives 480 frames × 4 = 1920 bytes.
            int headLen = (int) (outSampleRate * -diff / 1000000) * outChannels * outSampleSize;
            int oldLen = audioBuffer.getReadableSize();
            int newLen = oldLen + headLen;

            // The new buffer is sized for head plus remaining readable data. The old bytes are
            // written after headLen, and reading restarts at 0 so the head comes out first.
            AudioBuffer newBuffer = new AudioBuffer();
            newBuffer.allocateBuffer(newLen);
            newBuffer.setWriteIndex(headLen);
            newBuffer.copyFrom(audioBuffer, oldLen);
            newBuffer.setReadIndex(0);
            audioBuffer = newBuffer;
            logDebug("updateAudioBufferIndex(%d) for %s: update audioBuffer size from %d to %d, by time %d (diff %d)",
                         time, audioCut, oldLen, audioBuffer.getReadableSize(), time, diff);
        }
    }

    /**
     * The new format is stored before initResampler and configAudEffect run, since both read the
     * out fields. The resampler is always re-initialised. The voice/radio/phone effect is
     * reconfigured only when the format actually changed.
     */
    public void updateOutputFormat(OutputFormat outFormat) {
        // The comparison is made before the fields are overwritten; otherwise it could never see a
        // change.
        boolean formatChanged = false;
        if ((outSampleRate != outFormat.outputSampleRate) ||
            (outChannels != outFormat.outputChannelCount) ||
            (outSampleSize != outFormat.outputSampleSize)) {
            formatChanged = true;
        }
        outSampleRate = outFormat.outputSampleRate;
        outChannels = outFormat.outputChannelCount;
        outSampleSize = outFormat.outputSampleSize;
        logInfo("[AudioCutData %s] updateOutputFormat(sampleRate %d, channel %d, sampleSize %d), formatChanged %b",
            audioCut.getMedia().getFileName(), outSampleRate, outChannels, outSampleSize, formatChanged);

        // Runs even without a format change because the resampler's output side depends on these
        // fields.
        initResampler();

        if (formatChanged) {
            configAudEffect();
            // TBD: handle other effects
        }
    }

    public void applyAudEffect() {
        // The effect is rebuilt only when the cut's configured type differs from effectType. With
        // no config, an existing effect is kept and still applied.
        AudioEffect currEffect = getEffectConfig();
        if (currEffect != null) {
            int currType = currEffect.getEffectType();
            if (effectType != currType) {
                logInfo("[AudioCutData %s] applyAudEffect, EffectType change to %s", audioCut.getMedia().getFileName(), currType);
                createAudEffect(currType);
            }
        }

        // effectType may be non-zero while audEffect is null, after a failed config. No retry
        // happens until the configured type changes.
        if (audEffect == null) return;

        // As the last stage it writes into audioBuffer directly instead of asking getOutputBuffer.
        AudioBuffer outBuffer = getAudioBuffer();
        if (outBuffer == null) {
            logError("[AudioCutData %s] applyAudEffect, no output buffer", audioCut.getMedia().getFileName());
            return;
        }
        audEffect.process(outBuffer);

        int outSize = outBuffer.getReadableSize();
        logInfo("[AudioCutData %s] applyAudEffect, done, size %d", audioCut.getMedia().getFileName(), outSize);
    }

    public void applyDeNoiseEffect() {
        AudioEffect currEffect = getEffectConfig();
        if (currEffect != null) {
            // isPending of the config turns denoise on or off; each change rebuilds the RNNoise
            // wrapper from scratch.
            boolean currDeNoisePending = currEffect.isPending();
            if (deNoiseEnabled != currDeNoisePending) {
                logInfo("[AudioCutData %s] applyDeNoiseEffect, DeNoise change to %s", audioCut.getMedia().getFileName(), currDeNoisePending);
                createDeNoiseAudEffect(currDeNoisePending);
            }
        }

        if (deNoiseEffect == null) return;

        // The suppression level is re-applied from the config's getVersion on every call, so it
        // can change without rebuilding the effect.
        if (currEffect != null && deNoiseEffect.getEffect() instanceof RNNoise) {
            ((RNNoise) deNoiseEffect.getEffect()).setSuppressionLevel(currEffect.getVersion());
        }

        // Writes into the voice effect's input if one exists, else into audioBuffer.
        AudioBuffer outBuffer = getOutputBuffer(deNoiseEffect);
        if (outBuffer == null) {
            logError("[AudioCutData %s] applyDeNoiseEffect, no output buffer", audioCut.getMedia().getFileName());
            return;
        }
        deNoiseEffect.process(outBuffer);

        int outSize = outBuffer.getReadableSize();
        logInfo("[AudioCutData %s] applyDeNoiseEffect, done, size %d", audioCut.getMedia().getFileName(), outSize);
    }

    public void applyTimeStretchEffect() {

        AudioEffect currEffect = getEffectConfig();
        if (currEffect != null) {
            // isLoaded of the config turns time stretch on or off. initResampler reads the same
            // flag, so speed is applied either here or by the resampler, not by both.
            boolean currTimeStretchLoaded = currEffect.isLoaded();
            if (timeStretchEnabled != currTimeStretchLoaded) {
                logInfo("[AudioCutData %s] applyTimeStretchEffect, TimeStretch change to %s", audioCut.getMedia().getFileName(), currTimeStretchLoaded);
                createTimeStretchEffect(currTimeStretchLoaded);
            }
        }

        if (timeStretchEffect == null) return;

        if (timeStretchEffect.getEffect() instanceof TimeStretch) {
            double speedRatio = audioCut.getKenBurns().getSpeed();
            // The ratio is clamped to 0.125 to 8; for example 10.0 becomes 8.0 and 0.05 becomes
            // 0.125. It is set on every call, so a speed change takes effect without recreating
            // the effect.
            speedRatio = Math.max(Math.min(speedRatio, 8.0), 0.125);
            boolean success = ((TimeStretch) timeStretchEffect.getEffect()).setStretchRatio(speedRatio);
            logError("[AudioCutData %s] set time stretch speed success: %b", audioCut.getMedia().getFileName(), success);
        }

        // Feeds the denoise input when denoise exists, else the voice effect input, else
        // audioBuffer.
        AudioBuffer outBuffer = getOutputBuffer(timeStretchEffect);
        if (outBuffer == null) {
            logError("[AudioCutData %s] applyTimeStretchEffect, no output buffer", audioCut.getMedia().getFileName());
            return;
        }
        timeStretchEffect.process(outBuffer);

        int outSize = outBuffer.getReadableSize();
        logInfo("[AudioCutData %s] applyTimeStretchEffect, done, size %d", audioCut.getMedia().getFileName(), outSize);
    }

    public final void configAudEffect() {
        if (audEffect != null) {
            // The format is set before any mode call, using the current out fields.
            setEffectFormat(audEffect.getEffect());

            boolean confSuccess = false;
            // Each branch casts to the class chosen for the same code in createAudEffect.
            if (RADIO_AM == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(RADIO_OLD_TIME)", audioCut.getMedia().getFileName());
                confSuccess = ((RadioEffect) audEffect.getEffect()).setRadioMode(0);

            } else if (RADIO_OLD_TIME == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(RADIO_OLD_TIME)", audioCut.getMedia().getFileName());
                confSuccess = ((RadioEffect) audEffect.getEffect()).setRadioMode(1);

            } else if (PHONE == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_PHONE)", audioCut.getMedia().getFileName());
                confSuccess = ((PhoneEffect) audEffect.getEffect()).setPhoneMode(0);

            } else if (PHONE_SPEAKER == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_PHONE_SPEAKER)", audioCut.getMedia().getFileName());
                confSuccess = ((PhoneEffect) audEffect.getEffect()).setPhoneMode(1);

            } else if (MALE == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_MALE)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(2, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);
                confSuccess &= voiceChanger.setVoiceMode(1);

            } else if (FEMALE == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_FEMALE)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(2, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);
                confSuccess &= voiceChanger.setVoiceMode(2);

            } else if (CHILD == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_CHILD)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(2, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);
                confSuccess &= voiceChanger.setVoiceMode(0);
                confSuccess &= voiceChanger.setPitch(10.0f);
                confSuccess &= voiceChanger.setSpeed(0.3f);

            } else if (ROBOT == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_ROBOT)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(2, false);
                confSuccess &= voiceChanger.setChangerFlag(6, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);

            } else if (DUCK == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_DUCK)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(2, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(0, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);

            } else if (CHIPMUNK_1 == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_CHIPMUNK_1)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(2, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);
                confSuccess &= voiceChanger.setVoiceMode(0);
                confSuccess &= voiceChanger.setPitch(15.0f);
                confSuccess &= voiceChanger.setSpeed(0.1f);

            } else if (CHIPMUNK_2 == effectType) {
                logInfo("[AudioCutData %s] configAudEffect(TYPE_CHIPMUNK_2)", audioCut.getMedia().getFileName());
                VoiceChanger voiceChanger = (VoiceChanger) audEffect.getEffect();
                confSuccess = voiceChanger.setChangerFlag(0, false);
                confSuccess &= voiceChanger.setChangerFlag(6, false);
                confSuccess &= voiceChanger.setChangerFlag(2, true);
                confSuccess &= voiceChanger.setChangerFlag(8, !preview);
                confSuccess &= voiceChanger.setVoiceMode(0);
                confSuccess &= voiceChanger.setPitch(13.0f);
                confSuccess &= voiceChanger.setSpeed(0.1f);

            } else {
                // Any code without a branch, such as 0, counts as a failure and leads to the
                // effect being released.
                confSuccess = false;
            }

            // On failure the wrapper is released but effectType keeps its code, so applyAudEffect
            // will not rebuild until the configured type changes.
            if (!confSuccess) {
                logError("[AudioCutData %s] configAudEffect(%s), failed to config audEffect", audioCut.getMedia().getFileName(), effectType);
                releaseAudEffect();
                return;
            }

            // Reached only after every call in the chosen branch succeeded.
            audEffect.queryCapability();
        }
    }

    public final void configDeNoiseEffect() {
        if (deNoiseEffect == null) return;

        setEffectFormat(deNoiseEffect.getEffect());

        boolean confSuccess = false;
        AudioEffect effect = getEffectConfig();
        // Configuration succeeds only while the cut's config still has isPending set; otherwise
        // the wrapper just created is released again.
        if (effect != null && effect.isPending()) {
            logInfo("[AudioCutData %s] configDeNoiseEffect()", audioCut.getMedia().getFileName());
            confSuccess = ((RNNoise) deNoiseEffect.getEffect()).setSuppressionFlag(0, !preview);
        }

        if (!confSuccess) {
            logError("[AudioCutData %s] configDeNoiseEffect(), failed to config deNoiseEffect", audioCut.getMedia().getFileName());
            releaseDeNoiseEffect();

        } else {
            deNoiseEffect.queryCapability();
        }
    }

    public final void initResampler() {
        // Does nothing without a resampler, so createResampler must come first. The time-stretch
        // state is read only here, so a later isLoaded change takes effect at the next
        // initialisation.
        if (null != resampler) {
            // TBD: need flush?
            logDebug("AudioCutData %s: init resampler as in(%d, %d, %d), speed %f, out(%d, %d, %d)", audioCut.getMedia().getFileName(),
                         inSampleRate, inChannels, inSampleSize, speed, outSampleRate, outChannels, outSampleSize);

            AudioEffect effect = getEffectConfig();
            // Declaring the input rate as inSampleRate × speed makes the resampler treat the data
            // as faster or slower, which changes its length in the output.
            double resampleInRatio = (effect != null && effect.isLoaded())? 1.0 : speed; // if timeStretch loaded, speed is applied by TimeStretch, not resampler
            // Clearing the two low bits rounds down to a multiple of 4. For example, 44100 × 1.5 =
            // 66150 becomes 66148, while 44100 at ratio 1.0 stays 44100.
            int resampleInFreq = ((int)(inSampleRate * resampleInRatio)) & (~0x3); // align to a multiple of 4

            resampler.setInFrequency(resampleInFreq);
            resampler.setInChannels(inChannels);
            // Fixed at 2 because both resample paths narrow 3-byte input to 2 bytes before calling
            // run.
            resampler.setInBytesPerSample(2); // work internal as S16LE
            resampler.setOutFrequency(outSampleRate);
            resampler.setOutChannels(outChannels);
            resampler.setOutBytesPerSample(outSampleSize);
            resampler.init();
        }
    }

    public void setInputFormat(int sampleRate, int channels, int sampleSize) {
        // These fields feed the end-time computation in setAudioSample and initResampler. A sample
        // already loaded keeps the end time computed with the earlier values.
        inSampleRate = sampleRate;
        inChannels = channels;
        inSampleSize = sampleSize;
    }

    public final void configTimeStretchEffect() {
        if (timeStretchEffect == null) return;

        setEffectFormat(timeStretchEffect.getEffect());

        boolean confSuccess = false;
        AudioEffect effectConfig = getEffectConfig();
        // Succeeds only while the config still reports isLoaded; otherwise the wrapper is released
        // again.
        if (effectConfig != null && effectConfig.isLoaded()) {
            logInfo("[AudioCutData %s] configTimeStretchEffect()", audioCut.getMedia().getFileName());
            confSuccess = ((TimeStretch) timeStretchEffect.getEffect()).setStretchFlag(0, !preview);
        }

        if (!confSuccess) {
            logError("[AudioCutData %s] configTimeStretchEffect(), failed to config timeStretchEffect", audioCut.getMedia().getFileName());
            releaseTimeStretchEffect();

        } else {
            timeStretchEffect.queryCapability();
        }
    }

    /**
     * An existing wrapper is kept when its effect class already fits the type, and it is only
     * reconfigured. For example, switching from MALE to FEMALE reuses the VoiceChanger. effectType
     * is set before configAudEffect runs because that method branches on it. An unknown type sets
     * effectType to 0 and releases the effect.
     */
    public void createAudEffect(int type) {
        if (RADIO_AM == type) {
            effectType = RADIO_AM;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof RadioEffect)) {
                logInfo("[AudioCutData %s] createAudEffect(RADIO_AM), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(RADIO_AM), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new RadioEffect());
            }

        } else if (RADIO_OLD_TIME == type) {
            effectType = RADIO_OLD_TIME;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof RadioEffect)) {
                logInfo("[AudioCutData %s] createAudEffect(RADIO_OLD_TIME), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(RADIO_OLD_TIME), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new RadioEffect());
            }

        } else if (PHONE == type) {
            effectType = PHONE;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof PhoneEffect)) {
                logInfo("[AudioCutData %s] createAudEffect(PHONE), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(PHONE), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new PhoneEffect());
            }

        } else if (PHONE_SPEAKER == type) {
            effectType = PHONE_SPEAKER;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof PhoneEffect)) {
                logInfo("[AudioCutData %s] createAudEffect(PHONE_SPEAKER), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(PHONE_SPEAKER), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new PhoneEffect());
            }

        } else if (MALE == type) {
            effectType = MALE;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(MALE), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(MALE), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (FEMALE == type) {
            effectType = FEMALE;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(FEMALE), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(FEMALE), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (CHILD == type) {
            effectType = CHILD;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(CHILD), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(CHILD), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (ROBOT == type) {
            effectType = ROBOT;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(ROBOT), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(ROBOT), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (DUCK == type) {
            effectType = DUCK;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(DUCK), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(DUCK), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (CHIPMUNK_1 == type) {
            effectType = CHIPMUNK_1;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(CHIPMUNK_1), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(CHIPMUNK_1), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else if (CHIPMUNK_2 == type) {
            effectType = CHIPMUNK_2;
            if ((audEffect != null) && !(audEffect.getEffect() instanceof VoiceChanger)) {
                logInfo("[AudioCutData %s] createAudEffect(CHIPMUNK_2), release old AudEffect", audioCut.getMedia().getFileName());
                releaseAudEffect();
            }

            if (audEffect == null) {
                logInfo("[AudioCutData %s] createAudEffect(CHIPMUNK_2), create new AudEffect", audioCut.getMedia().getFileName());
                audEffect = new AudEffectWrapper(new VoiceChanger());
            }

        } else {
            // Any unlisted type, such as 0, clears the code and drops the effect, so
            // getResampleBuffer and getOutputBuffer bypass this stage.
            effectType = 0;
            logInfo("[AudioCutData %s] createAudEffect(%s), set null AudEffect", audioCut.getMedia().getFileName(), type);
            releaseAudEffect();
        }

        // A reused wrapper is also reconfigured here, which resets its flags, mode, pitch and
        // speed for the new type.
        if (audEffect != null) {
            configAudEffect();
        }
    }


    public void createDeNoiseAudEffect(boolean enabled) {
        // Always starts from a released wrapper, so a rebuild never keeps the old RNNoise state.
        // With enabled false, the stage stays absent.
        releaseDeNoiseEffect();
        deNoiseEnabled = enabled;

        if (deNoiseEnabled && deNoiseEffect == null) {
            logInfo("[AudioCutData %s] createDeNoiseAudEffect, create new AudEffect", audioCut.getMedia().getFileName());
            deNoiseEffect = new AudEffectWrapper(new RNNoise());
        }

        if (deNoiseEffect != null) {
            configDeNoiseEffect();
        }
    }

    /**
     * This only creates the resampler. initResampler, or a change through setSpeed or
     * updateOutputFormat, must run before the resampler is used.
     */
    public void createResampler() {
        releaseResampler();
        resampler = new AudioResampler();
    }

    public void createTimeStretchEffect(boolean enabled) {
        // Same pattern as denoise: release, record the flag, then build and configure a new
        // TimeStretch only when enabled.
        releaseTimeStretchEffect();
        timeStretchEnabled = enabled;

        if (timeStretchEnabled && timeStretchEffect == null) {
            logInfo("[AudioCutData %s] createTimeStretchEffect, create new AudEffect", audioCut.getMedia().getFileName());
            timeStretchEffect = new AudEffectWrapper(new TimeStretch());
        }

        if (timeStretchEffect != null) {
            configTimeStretchEffect();
        }
    }

    /**
     * Resample the current audio sample into the resample buffer (see getResampleBuffer()).
     * The parts of the sample inside the ease-in, normal and ease-out periods are resampled
     * with their own speed.
     */
    public void doAudioResample() {

        TimeWarp warp = audioCut.getKenBurns();
        double speed = warp.getSpeed();

        // The ease split is used only when speed differs from 1.0 and at least one ease duration
        // is non-zero; otherwise the single-speed path handles the whole sample.
        if (Double.valueOf(speed).equals(1.0) ||
            (0L == warp.getEaseInDuration() && 0L == warp.getEaseOutDuration())) {
            // If no ease in/out, directly use speed
            doAudioResampleWithoutEase();
            return;
        }

        AudioBuffer currResamBuf = getResampleBuffer();
        if (currResamBuf == null) {
            logError("doAudioResample(), no currResamBuf");
            return;
        }

        Sample.AudioSample sample = getAudioSample();
        byte[] sampleBuf = sample.data;
        int sampleOffset = sample.info.offset;
        int sampleLen = sample.info.size;
        int sampleSz = inSampleSize; // For resampler input

        // The sample's offset is dropped only when the offset plus size overruns the array and the
        // array is exactly the sample size. Otherwise the offset is used in each slice below.
        if ((sampleOffset != 0) && ((sampleBuf.length < (sampleOffset + sampleLen)))) { // buffer shorter than offset + length
            try {
                if ((sampleBuf.length == sampleLen)) { // buffer holds only this sample's data
                    sampleBuf = Arrays.copyOfRange(sampleBuf, 0, sampleLen);
                    sampleOffset = 0;
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ArrayIndexOutOfBoundsException("copyOfRange: length=" + sampleBuf.length + "; from=" + sampleOffset + "; to=" + (sampleOffset + sampleLen) + "; hint=" + sample.label);
            }
        }

        // Convert 3 byte samples to 2 byte samples
        if (sampleSz == 3) {
            // Keeps bytes 1 and 2 of each 3-byte sample and drops byte 0. For example, 9 bytes
            // hold 3 samples and become 6 bytes. The result starts at offset 0, so the offset is
            // reset too.
            int sampleCnt = sampleLen / sampleSz;
            byte[] newBuf = new byte[sampleCnt * 2];
            logDebug("For Sample size %d, update buffer from size %d to %d", sampleSz, sampleLen, newBuf.length);
            for(int i = 0; i < sampleCnt; i++) {
                newBuf[i * 2] = sampleBuf[sampleOffset + i * 3 + 1]; // Drop lowest byte
                newBuf[i * 2 + 1] = sampleBuf[sampleOffset + i * 3 + 2];
            }

            sampleBuf = newBuf;
            sampleOffset = 0;
            sampleSz = 2;
            sampleLen = sampleLen / 3 * 2;
        }

        // Frame count, that is, samples per channel. For example, 19200 bytes with 2 channels of 2
        // bytes is 4800 frames.
        long currSampleCount = sampleLen / inChannels / sampleSz;
        long audioStartTimeUs = getAudioStartUs();
        long audioEndTimeUs = getAudioEndUs();

        long briefCount = 0;
        // Ease-in ends at the cut's media start plus its ease-in media time. Frames of this sample
        // before that point form the brief part. For example, at 48000 Hz, a sample starting at
        // 1,000,000 with ease-in ending at 1,050,000 gives 2400 frames. The count is capped at the
        // sample's frame count.
        long easeInTimeUs = warp.getEaseInMediaTime() + audioCut.getMediaStart();
        if (audioStartTimeUs < easeInTimeUs) {
            // If the sample overlaps the ease in period
            briefCount = inSampleRate * (easeInTimeUs - audioStartTimeUs) / 1000000;
            briefCount = (briefCount > currSampleCount) ? currSampleCount : briefCount;
        }

        long alignCount = 0;
        // Ease-out begins after the ease-in and normal media times. Frames after that point form
        // the align part, counted from the sample end and capped the same way.
        long easeOutTimeUs = warp.getEaseInMediaTime() + warp.getNormalMediaTime() + audioCut.getMediaStart();
        if (audioEndTimeUs > easeOutTimeUs) {
            // If the sample overlaps the ease out period
            alignCount = inSampleRate * (audioEndTimeUs - easeOutTimeUs) / 1000000;
            alignCount = (alignCount > currSampleCount) ? currSampleCount : alignCount;
        }

        // The remaining frames play at the cut's normal speed. In the example above, with no
        // ease-out overlap, 4800 − 2400 − 0 = 2400 steady frames.
        long steadyCount = currSampleCount - briefCount - alignCount;

        int sampleLenBrief = 0;
        int sampleLenSteady = 0;
        int sampleLenAlign = 0;
        byte[] sampleBufBrief = null;
        byte[] sampleBufSteady = null;
        byte[] sampleBufAlign = null;
        int consumedLen = 0; // input bytes already resampled

        // Each part is resampled at its own speed. setSpeed rebuilds the resampler only when the
        // speed differs from the previous part.
        if (briefCount > 0) {
            // Process first ease in
            speed = warp.getAverageEaseInSpeed();
            setSpeed(speed);
            int briefLen = (int) (briefCount * inChannels * sampleSz);
            // With offset 0, the whole array is passed with length briefLen instead of being
            // copied.
            byte[] briefInputBuf = (sampleOffset == 0)
                                       ? sampleBuf
                                       : Arrays.copyOfRange(sampleBuf, sampleOffset, sampleOffset + briefLen);

            sampleBufBrief = new byte[resampler.estimateOutputSize(briefLen)];
            sampleLenBrief = resampler.run(briefInputBuf, briefLen, sampleBufBrief);
            consumedLen = briefLen;
        }

        if (steadyCount > 0) {
            // Process normal speed
            speed = warp.getSpeed();
            setSpeed(speed);
            int steadyLen = (int) (steadyCount * inChannels * sampleSz);
            // consumedLen advances by each part's byte length, so the steady and align slices
            // follow the brief part without overlap.
            byte[] steadyInputBuf = Arrays.copyOfRange(sampleBuf, sampleOffset + consumedLen, sampleOffset + consumedLen + steadyLen);
            sampleBufSteady = new byte[resampler.estimateOutputSize(steadyLen)];
            sampleLenSteady = resampler.run(steadyInputBuf, steadyLen, sampleBufSteady);
            consumedLen += steadyLen;
        }

        if (alignCount > 0) {
            // Process last ease out
            speed = warp.getAverageEaseOutSpeed();
            setSpeed(speed);
            int alignLen = (int) (alignCount * inChannels * sampleSz);
            byte[] alignInputBuf = Arrays.copyOfRange(sampleBuf, sampleOffset + consumedLen, sampleOffset + consumedLen + alignLen);
            sampleBufAlign = new byte[resampler.estimateOutputSize(alignLen)];
            sampleLenAlign = resampler.run(alignInputBuf, alignLen, sampleBufAlign);
        }

        // The parts are appended in time order (brief, steady, align), and the target buffer is
        // grown first if it cannot take their total size.
        int outSize = sampleLenBrief + sampleLenSteady + sampleLenAlign;
        if (currResamBuf.getWritableSize() < outSize) currResamBuf.reallocateBuffer(outSize);
        if (sampleLenBrief > 0) currResamBuf.copyFromArray(sampleBufBrief, 0 ,sampleLenBrief);
        if (sampleLenSteady > 0) currResamBuf.copyFromArray(sampleBufSteady, 0 ,sampleLenSteady);
        if (sampleLenAlign > 0) currResamBuf.copyFromArray(sampleBufAlign, 0 ,sampleLenAlign);

        logDebug("doAudioResample, size %d (%d, %d, %d)", outSize, sampleLenBrief, sampleLenSteady, sampleLenAlign);
    }

    public final void doAudioResampleWithoutEase() {

        AudioBuffer currResamBuf = getResampleBuffer();
        if (currResamBuf == null) {
            logError("doAudioResampleWithoutEase(), no currResamBuf");
            return;
        }

        Sample.AudioSample sample = getAudioSample();
        TimeWarp warp = audioCut.getKenBurns();

        double speed = warp.getSpeed();
        // The whole sample plays at one speed, so the resampler is set once before the run.
        setSpeed(speed);

        byte[] sampleBuf = sample.data;
        int sampleOffset = sample.info.offset;
        int sampleLen = sample.info.size;
        int sampleSz = inSampleSize; // For resampler input

        // Arrays.copyOfRange pads with zeros past the array end and throws only when the start
        // lies beyond it. The rethrow adds the array length, the range and the sample label to the
        // message.
        if (sampleOffset != 0) {
            try {
                if ((sampleBuf.length < (sampleOffset + sampleLen)) && (sampleBuf.length == sampleLen)) { // buffer holds only this sample's data
                    sampleBuf = Arrays.copyOfRange(sampleBuf, 0, sampleLen);
                } else {
                    sampleBuf = Arrays.copyOfRange(sampleBuf, sampleOffset, sampleOffset + sampleLen);
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ArrayIndexOutOfBoundsException("copyOfRange: length=" + sampleBuf.length + "; from=" + sampleOffset + "; to=" + (sampleOffset + sampleLen) + "; hint=" + sample.label);
            }

            sampleOffset = 0;
        }

        // Convert 3 byte samples to 2 byte samples
        if (sampleSz == 3) {
            int sampleCnt = sampleLen / sampleSz;
            byte[] newBuf = new byte[sampleCnt * 2];
            logDebug("For Sample size %d, update buffer from size %d to %d", sampleSz, sampleLen, newBuf.length);
            for(int i = 0; i < sampleCnt; i++) {
                newBuf[i * 2] = sampleBuf[i * 3 + sampleOffset + 1]; // Drop lowest byte
                newBuf[i * 2 + 1] = sampleBuf[i * 3 + sampleOffset + 2];
            }
            sampleBuf = newBuf;
            sampleLen = sampleLen / 3 * 2;
        }

        // Output array sized by the resampler's own estimate for this many input bytes.
        int outSize = resampler.estimateOutputSize(sampleLen); // TBD, check if ratio > 1
        byte[] buf = new byte[outSize];
        int actSize = resampler.run(sampleBuf, sampleLen, buf);

        // actSize is capped at the array length so that copying never reads past buf.
        if (actSize > outSize) {
            logDebug("Size is larger than expected: %d > %d. Reduce to expected value", actSize, outSize);
            actSize = outSize;
        }

        // Grows the target only when its writable space is too small, then appends the resampled
        // bytes.
        if (currResamBuf.getWritableSize() < actSize) currResamBuf.reallocateBuffer(actSize);
        currResamBuf.copyFromArray(buf, 0 ,actSize);

        logDebug("doAudioResampleWithoutEase, out size %d", actSize);
    }

    /**
     *  Getter
     */

    public AudEffectWrapper getAudEffect() {
        return audEffect;
    }

    public int getEffectType() {
        return effectType;
    }

    public AudioBuffer getAudioBuffer() {
        return audioBuffer;
    }

    public AudioEffect getEffectConfig() {
        // Only the first effect of the cut is read; a null or empty list yields null, which the
        // apply methods treat as keeping the current effects.
        List<Effect> effects = audioCut.getEffects();
        if (effects != null && effects.size() > 0) {
            return effects.get(0).getAudioEffect();

        } else {
            return null;
        }
    }

    public Sample.AudioSample getAudioSample() {
        return (audioSample);
    }

    public Cut getAudioCut() {
        return audioCut;
    }

    // Buffer the resampler writes to: input of the first active effect, else the audio buffer
    public final AudioBuffer getResampleBuffer() {
        // Order of preference is time stretch, then denoise, then the voice effect, then
        // audioBuffer. For example, with only denoise and a voice effect present, the resampler
        // writes into the denoise input.
        if ((timeStretchEffect == null) &&
            (audEffect == null) &&
            (deNoiseEffect == null)) {
            logDebug("getResampleBuffer(), use audioBuffer [%d]", (audioBuffer != null) ? audioBuffer.hashCode() : -1);

            return audioBuffer;

        } else if (timeStretchEffect != null) {
            logDebug("getResampleBuffer(), use TimeStretch Buffer [%d]", (timeStretchEffect.getInputBuffer() != null) ? timeStretchEffect.getInputBuffer().hashCode() : -1);
            return timeStretchEffect.getInputBuffer();

        } else if (deNoiseEffect != null) {
            logDebug("getResampleBuffer(), use DeNoise Buffer [%d]", (deNoiseEffect.getInputBuffer() != null) ? deNoiseEffect.getInputBuffer().hashCode() : -1);
            return deNoiseEffect.getInputBuffer();

        } else {
            logDebug("getResampleBuffer(), use Effect Buffer [%d]", (audEffect.getInputBuffer() != null) ? audEffect.getInputBuffer().hashCode() : -1);
            return audEffect.getInputBuffer();
        }
    }

    public AudioBuffer getTempBuffer() {
        return tempBuffer;
    }

    public int getCutIndex() {
        return cutIndex;
    }

    public final AudioBuffer getOutputBuffer(AudEffectWrapper effectW) {
        // Time stretch feeds denoise when denoise exists. In every other case the output goes to
        // the voice effect input or, without one, to audioBuffer; this also covers denoise's own
        // output.
        if ((effectW == timeStretchEffect) && (deNoiseEffect != null)) { // If not append behind, return next buffer
            return deNoiseEffect.getInputBuffer();
        }

        return (audEffect != null) ? audEffect.getInputBuffer() : getAudioBuffer();
    }
}
