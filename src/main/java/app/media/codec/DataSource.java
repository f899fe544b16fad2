package app.media.codec;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a SampleExtractor reads from: a path or URL (with request headers) or a file descriptor
 * range. Built with MediaSourceBuilder.
 */
public class DataSource {
    /** Header that asks for the extra (FFmpeg) extractor instead of the platform one. */
    public static final String USE_FFMPEG_EXTRACTOR = "CL-Use-FFmpeg-Extractor";

    public final String path;
    public final FileDescriptor fd;
    public final long offset;
    public final long length;
    public final Map<String, String> headers;

    DataSource(MediaSourceBuilder builder) {
        this.path = builder.path;
        this.fd = builder.fd;
        this.offset = builder.offset;
        this.length = builder.length;
        this.headers = builder.headers;
    }

    /** True when the headers ask for the extra extractor. */
    public boolean wantsExtraExtractor() {
        return "1".equals(headers.get(USE_FFMPEG_EXTRACTOR));
    }

    public static class MediaSourceBuilder {
        String path;
        FileDescriptor fd;
        long offset;
        /** A negative length reads the descriptor to its end. */
        long length = -1;
        final Map<String, String> headers = new HashMap<>();

        public MediaSourceBuilder(String path) {
            this.path = path;
        }

        public MediaSourceBuilder(FileDescriptor fd) {
            this.fd = fd;
        }

        public MediaSourceBuilder withHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public MediaSourceBuilder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public MediaSourceBuilder setLength(long length) {
            this.length = length;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
