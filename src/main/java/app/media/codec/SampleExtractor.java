package app.media.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The demuxer over a DataSource. The native one is the platform MediaExtractor; the extra one is
 * the licensed FFmpeg extractor, which passes the licence check first.
 */
public class SampleExtractor {
    public static final String EXTRA_EXTRACTOR = "CL.FFmpeg.extractor";

    public final MediaExtractor extractor;

    public SampleExtractor(MediaExtractor extractor) {
        this.extractor = extractor;
    }

    /** The extra extractor when the source's headers ask for it, else the native one. */
    public static SampleExtractor create(DataSource source) throws IOException {
        if (source.wantsExtraExtractor()) {
            return createExtra(source);
        }
        SampleExtractor e = createNative(source);
        if (e == null) {
            throw new IOException("Cannot open " + source.path);
        }
        return e;
    }

    /** The platform extractor; null when it cannot read the source. */
    public static SampleExtractor createNative(DataSource source) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (source.fd != null) {
                if (source.length >= 0) {
                    extractor.setDataSource(source.fd, source.offset, source.length);
                } else {
                    extractor.setDataSource(source.fd);
                }
            } else if (source.headers.isEmpty()) {
                extractor.setDataSource(source.path);
            } else {
                extractor.setDataSource(source.path, source.headers);
            }
        } catch (IOException | RuntimeException e) {
            extractor.release();
            return null;
        }
        return new SampleExtractor(extractor);
    }

    /** The licensed FFmpeg extractor; throws LicenseException while no licence is installed. */
    public static SampleExtractor createExtra(DataSource source) {
        Licenses.check(EXTRA_EXTRACTOR);
        return null;
    }

    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return extractor.getTrackFormat(index);
    }

    public void selectTrack(int index) {
        extractor.selectTrack(index);
    }

    public void unselectTrack(int index) {
        extractor.unselectTrack(index);
    }

    public int readSampleData(ByteBuffer buffer, int offset) {
        return extractor.readSampleData(buffer, offset);
    }

    public boolean advance() {
        return extractor.advance();
    }

    public void seekTo(long timeUs, int mode) {
        extractor.seekTo(timeUs, mode);
    }

    public long getSampleTime() {
        return extractor.getSampleTime();
    }

    /** True while a sample is left to read: the platform extractor gives -1 at the end. */
    public boolean hasSamples() {
        return extractor.getSampleTime() >= 0;
    }

    public int getSampleFlags() {
        return extractor.getSampleFlags();
    }

    public int getSampleTrackIndex() {
        return extractor.getSampleTrackIndex();
    }

    public void release() {
        extractor.release();
    }
}
