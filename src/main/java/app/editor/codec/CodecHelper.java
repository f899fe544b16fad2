package app.editor.codec;

import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;

import app.media.codec.CodecWrapper;

import java.io.IOException;

/**
 * Reads the MIME type of one media file: the container's for audio and video, the decoder's for
 * images. Also finds the platform decoder for a track's MIME type.
 */
public class CodecHelper {
    public final String path;

    public CodecHelper(String path) {
        this.path = path;
    }

    /** The platform decoder for the MIME type, or null when the device has none. */
    public static MediaCodecInfo findDecoder(String mime) {
        return CodecWrapper.findCodec(mime, false);
    }

    /**
     * Images are recognised by BitmapFactory without decoding pixels; anything else goes to
     * MediaMetadataRetriever. Throws when neither can read the file.
     */
    public String getMimeType() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outMimeType != null) {
            return options.outMimeType;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (mime == null) {
                throw new IOException("No MIME type in " + path);
            }
            return mime;
        } finally {
            retriever.release();
        }
    }
}
