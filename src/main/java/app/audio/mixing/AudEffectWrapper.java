/*
 * Adapts an effect to AudioBuffer queues. Callers append audio to the buffer from getInputBuffer;
 * process then hands whole aligned chunks to the effect and appends what it produces to a caller's
 * buffer. queryCapability must run first, because process relies on the size limits, alignment and
 * scratch output buffer it sets. Input and output byte counts accumulate across calls.
 */
package app.audio.mixing;

import com.torletro.audio.AudEffect;

import java.nio.ByteBuffer;

public class AudEffectWrapper {
    public AudEffect effect;
    public AudioBuffer inputBuffer = null;
    public ByteBuffer outputBuffer = null;
    public ByteBuffer effectInput = null;
    /**
     * Filled by queryCapability; inputAlign must be nonzero before process divides by it.
     */
    public int inputMin, inputAlign, outputMin, outputAlign;
    public int totalInput, totalOutput;


    public AudEffectWrapper(AudEffect audioEffect) {
        effect = audioEffect;
        createInputBuffer();
    }




    public AudioBuffer getInputBuffer() { return inputBuffer; }

    public AudEffect getEffect() {return effect;}

    public void process(AudioBuffer outputBuf) {
        AudioBuffer inputBuf = getInputBuffer();
        if (inputBuf == null) {
            logDebug("[AudEffectWrapper %s] processing, no input buffer", TAG);
            return;
        }

        logDebug("[AudEffectWrapper %s] processing, buffer [%d] size %d/%d, index %d/%d, offset %d", TAG, inputBuf.hashCode(), inputBuf.getReadableSize(), inputBuf.getCapacity(), inputBuf.getReadIndex(), inputBuf.getWriteIndex(), inputBuf.getByteBuffer() == null ? -1 :inputBuf.getByteBuffer().arrayOffset());
        // Rounds the readable size down to a multiple of inputAlign, e.g. 1003 bytes with
        // alignment 4 gives 1000, and the remaining 3 bytes stay queued for the next call.
        int newReadableBufferSize = inputBuf.getReadableSize() / inputAlign * inputAlign;
        // Below inputMin nothing is consumed, so input keeps accumulating until a call reaches the
        // minimum.
        if (newReadableBufferSize >= inputMin) {
            ByteBuffer effectInputBuffer;
            if (inputBuf.getReadIndex() > 0) {
                // Copy the readable bytes into effectInput so that they start at its beginning.
                if (effectInput == null || effectInput.capacity() < newReadableBufferSize) {
                    // effectInput only grows and is reused across calls.
                    // Heap buffers, as in AudioBuffer: their array() is used below.
                    effectInput = ByteBuffer.allocate(newReadableBufferSize);
                }
                logDebug("[AudEffectWrapper %s] processing, copy data to effectInput", TAG);
                System.arraycopy(inputBuf.getArray(), inputBuf.getReadOffset(), effectInput.array(), effectInput.arrayOffset(), newReadableBufferSize);
                effectInputBuffer = effectInput;
            } else {
                // With readIndex 0 the data already starts at the buffer's beginning and is passed
                // without copying.
                effectInputBuffer = inputBuf.getByteBuffer();
            }

            // Sizes output in proportion to input by outputMin/inputMin, e.g. inputMin 1024,
            // outputMin 2048 and 3000 input bytes need 6000; the buffer only grows.
            if (outputBuffer.capacity() < outputMin / (float) inputMin * newReadableBufferSize) {
                outputBuffer = ByteBuffer.allocate((int) Math.ceil(outputMin/(float) inputMin*newReadableBufferSize));
            }

            // The return value is the number of bytes produced, which may differ from the scaled
            // estimate.
            int newEffectOutSize = effect.processData(effectInputBuffer, newReadableBufferSize, outputBuffer, outputBuffer.capacity());
            inputBuf.increaseReadIndex(newReadableBufferSize);
            // Appends to outputBuf, which grows itself if short of room.
            outputBuf.copyFromArray(outputBuffer.array(), outputBuffer.arrayOffset(), newEffectOutSize);
            totalInput += newReadableBufferSize;
            totalOutput += newEffectOutSize;
            logDebug("  processing, input size %d (Accu %d), output size %d (Accu %d)", newReadableBufferSize, totalInput, newEffectOutSize, totalOutput);
        }
    }

    // Capability fields: a = input min, b = input align, c = output min, d = output align.
    public void queryCapability() {
        AudEffect.Capability effectCap = new AudEffect.Capability();
        effect.queryCapability(effectCap);
        logDebug("queryAndSetCapability(), in min %d, align %d, out min %d, align %d", effectCap.a, effectCap.b, effectCap.c, effectCap.d);
        inputMin = effectCap.a;
        inputAlign = effectCap.b;
        outputMin = effectCap.c;
        outputAlign = effectCap.d;

        if (outputBuffer == null || outputBuffer.capacity() < outputMin * 2) {
            // Always allocate twice buffer for processData
            outputBuffer = ByteBuffer.allocate(outputMin * 2);
        }
    }

    /**
     * After release, process returns early because the input buffer is gone; createInputBuffer can
     * supply a new one.
     */
    public void release() {
        if (effect != null) {
            effect.destroy();
        }
        inputBuffer = null;
    }

    public void createInputBuffer() {
        inputBuffer = new AudioBuffer();
    }

    private static final String TAG = AudEffectWrapper.class.getSimpleName();

    // Debug logging is disabled.
    public static void logDebug(String format, Object... args) {
    }
}
