/*
 * A growable byte queue passed between producers and consumers of PCM data. copyFrom and
 * copyFromArray append at writeIndex and grow storage through reallocateBuffer when short. Readers
 * take bytes from getReadOffset and advance with increaseReadIndex. The renderer writes readable
 * bytes to the audio track and uses flags to spot end of stream. Fields are public, so the index
 * invariant holds only while callers go through these methods.
 */
package app.audio.mixing;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Linear byte queue with readIndex <= writeIndex <= capacity. There is no wrap-around. Reusing
 * space relies on both indices resetting to 0 once every byte is read, or on reallocateBuffer
 * compacting the data. Array positions add arrayOffset to the indices.
 */
public class AudioBuffer {

    /**
     * Mirrors the allocated size of buffer; getWritableSize depends on it staying in step.
     */
    public int capacity = 0;
    public ByteBuffer buffer = null;
    public int readIndex = 0;
    public int writeIndex = 0;
    /**
     * Holds MediaCodec buffer flags; the renderer tests it for end of stream when buffer is null.
     */
    public int flags = 0;
    public long timestamp = 0;
    public boolean readOnly = false;
    public boolean pinned = false;

    public AudioBuffer() {
    }

    /**
     * Replaces any existing storage and discards its contents.
     */
    public void allocateBuffer(int newSize) {
        logDebug("[%d], allocateBuffer, size %d", hashCode(), newSize);

        // A heap buffer: the code reads and writes it through array(), which a direct buffer has
        // on Android but not on a JVM; the native effects and mixer take either kind.
        buffer = ByteBuffer.allocate(newSize);
        readIndex = 0;
        writeIndex = 0;
        capacity = newSize;
    }

    public AudioBuffer(int newSize) {
        allocateBuffer(newSize);
    }

    /**
     * Moves bytes: they are appended here and then consumed from srcBuffer. A null source, a
     * source without storage or a negative size does nothing.
     */
    public void copyFrom(AudioBuffer srcBuffer, int size) {
        if (srcBuffer == null) return;
        byte[] srcArray = srcBuffer.getArray();
        if (srcArray == null || size < 0) return;

        logDebug("[%d], copyFrom [%d], size %d", hashCode(), srcBuffer.hashCode(), size);
        logDebug("  [%d], bufferSize %d/%d, index R %d, W %d", hashCode(), getReadableSize(), getCapacity(), readIndex, writeIndex);
        logDebug("  [%d], bufferSize %d/%d, index R %d, W %d", srcBuffer.hashCode(), srcBuffer.getReadableSize(), srcBuffer.getCapacity(), srcBuffer.readIndex, srcBuffer.writeIndex);


        copyFromArray(srcArray, srcBuffer.getReadOffset(), size);
        srcBuffer.increaseReadIndex(size);
    }

    public void copyFromArray(byte[] srcArray, int offset, int size) {
        int srcLength = srcArray.length;

        logDebug("[%d], copyFrom buffer [%d], start at %d, size %d", hashCode(), srcArray.hashCode(), offset, size);
        logDebug(" buffer [%d], length %d", srcArray.hashCode(), srcLength);

        // Rejects a size larger than the bytes left after offset, e.g. length 100, offset 90 and
        // size 20 throws.
        if (size > srcLength - offset) {
            throw new IllegalArgumentException("Size " + size + " exceeded over " + (srcLength - offset));
        }
        if ((offset < 0) || (offset > srcLength)) {
            throw new ArrayIndexOutOfBoundsException("Unexpected value of " + offset + "/" + srcLength);
        }

        if (buffer == null) {
            // The first write allocates exactly the requested size.
            allocateBuffer(size);
        }

        if (getWritableSize() < size) {
            // Compacts and grows: with capacity 100, readIndex 40, writeIndex 100 and 30 bytes to
            // write, the 60 unread bytes move to the start of a new 90-byte buffer and the write
            // lands at 60.
            reallocateBuffer(size);
        }

        System.arraycopy(srcArray, offset, buffer.array(), getWriteOffset(), size);

        increaseWriteIndex(size); // updating read and write index.

        logDebug("[%d], copyFrom, result Size %d/%d, index R %d, W %d", hashCode(), getReadableSize(), getCapacity(), readIndex, writeIndex);
    }

    /**
     * Pads all remaining writable space with value and marks it written, so the buffer is full
     * afterwards; storage must already exist.
     */
    public void fillWith(byte value) {
        byte[] data = buffer.array();
        int fillSize = getWritableSize();
        Arrays.fill(data, getWriteOffset(), getWriteOffset() + fillSize, value);
        increaseWriteIndex(fillSize);
        logDebug("[%d], fillWith, result Size %d/%d, index R %d, W %d", hashCode(), getReadableSize(), getCapacity(), readIndex, writeIndex);
    }

    public int getWritableSize() {
        return capacity - writeIndex;
    }
    public ByteBuffer getByteBuffer() {
        return buffer;
    }
    public int getCapacity() { return capacity; }
    public int getReadableSize() { return writeIndex - readIndex; }
    public final byte[] getArray() {
        return buffer != null ? buffer.array() : null;
    }
    public int getReadOffset() {
        return buffer.arrayOffset() + readIndex;
    }
    public int getWriteOffset() {
        return buffer.arrayOffset() + writeIndex;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getWriteIndex() {
        return writeIndex;
    }

    /**
     * Callers must not pass more than getReadableSize(); the reset to 0 only triggers when
     * readIndex lands exactly on writeIndex.
     */
    public void increaseReadIndex(int size) {
        readIndex += size;
        logDebug("[%d], increaseReadIndex(%d) to %d", hashCode(), size, readIndex);
        if (readIndex == writeIndex) {
            logDebug("[%d], increaseReadIndex(), reset both index to 0", hashCode());
            readIndex = writeIndex = 0;
        }
    }

    public void increaseWriteIndex(int size) {
        writeIndex += size;
        logDebug("[%d], increaseWriteIndex(%d) to %d", hashCode(), size, writeIndex);
    }

    // The original buffer data would be copied to new buffer.
    public void reallocateBuffer(int additionalSize) {
        int readableSize = getReadableSize();

        // With nothing unread, the old storage is dropped and a fresh buffer of exactly
        // additionalSize is used.
        if (buffer == null || readableSize == 0) {
            allocateBuffer(additionalSize);
        } else {
            logDebug("[%d], reallocateBuffer(%d), original size %d/%d", hashCode(), additionalSize, readableSize, getCapacity());
            // The new capacity is the unread bytes plus additionalSize, so a write of
            // additionalSize fills it completely.
            int newSize = readableSize + additionalSize;
            ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
            byte[] oldArray = buffer.array();
            byte[] newArray = newBuffer.array();
            System.arraycopy(oldArray, buffer.arrayOffset() + readIndex, newArray, newBuffer.arrayOffset(), readableSize);
            buffer = newBuffer;
            readIndex = 0;
            writeIndex = readableSize;
            capacity = newSize;

            logDebug("[%d], reallocateBuffer, result Size %d/%d, index R %d, W %d", hashCode(), getReadableSize(), getCapacity(), readIndex, writeIndex);
        }
    }

    /**
     * An index equal to writeIndex empties the queue; one past it is logged as an error and also
     * empties the queue.
     */
    public void setReadIndex(int index) {
        logDebug("[%d], setReadIndex %d", hashCode(), index);

        readIndex = index;
        if (index == writeIndex) {
            logDebug("[%d], setReadIndex(), reset both index to 0", hashCode());
            readIndex = writeIndex = 0;
        } else if (index > writeIndex){
            logError("[%d], setReadIndex(), error of index R %d, W %d", hashCode(), readIndex, writeIndex);
            readIndex = writeIndex = 0;
        }
    }

    /**
     * Setting writeIndex equal to readIndex empties the queue; an index above capacity is logged
     * and clamped to capacity.
     */
    public void setWriteIndex(int index) {
        logDebug("[%d], setWriteIndex %d", hashCode(), index);

        writeIndex = index;

        if (readIndex == index) {
            logDebug("[%d], setWriteIndex(), reset both index to 0", hashCode());
            readIndex = writeIndex = 0;
        } else if (index > capacity){
            logError("[%d], setWriteIndex(), error of index R %d, W %d", hashCode(), readIndex, writeIndex);
            writeIndex = capacity;
        }
    }


    public static final String TAG = "b";

    // Debug logging is disabled.
    public static void logDebug(String fmt, Object... args) {
    }
    /**
     * Formats with Locale.US so numbers in the message do not depend on the device locale.
     */
    public static void logError(String fmt, Object... args) {
        Log.e(TAG, String.format(Locale.US, fmt, args));
    }
}
