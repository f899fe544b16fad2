/*
 * Builds the playback and encoding pieces: sample sources for GIFs, image lists and media files,
 * the muxer wrapper, and the MediaFormats the encoders are configured with. Each method only
 * passes its arguments on or fills in a MediaFormat, so the concrete classes are chosen in one
 * place.
 */
package app.media.playback;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.List;

public class MediaFactory {
    /**
     * Chooses between the video and audio variants in Sample.createSample and Sample.createEos.
     */
    public enum SampleType {VIDEO, AUDIO}

    public static PlaybackSession createSampleSource(String path, int videoFrameRate) {
        return new GifPlaybackSession(path, videoFrameRate);
    }


    /**
     * AAC formats also get the Low Complexity profile; other mimes, such as AMR-NB, carry only the
     * bit rate.
     */
    public static MediaFormat createAudioFormat(String mime, int sampleRate, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        if(mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        } else if(mime.equals(MediaFormat.MIMETYPE_AUDIO_AMR_NB)) {
            // do nothing
        }
        return format;
    }

    public static PlaybackSession createSampler(List<String> imagePaths, int maxSize, long frameIntervalUs, boolean productionMode) {
        return new ImagePlaybackSession(imagePaths, maxSize, frameIntervalUs, productionMode);
    }

    public static MediaPlaybackSession createFileReader(
            String path, long startOffsetUs, long endOffsetUs,
            SampleType sampleType, boolean skipFrameDrop, double playbackSpeed) throws IOException {
        return new MediaPlaybackSession(path, startOffsetUs, endOffsetUs, sampleType, skipFrameDrop, playbackSpeed);
    }

    /**
     * forceBackupMuxer becomes MuxerWrapper's forceCLMediaMuxer flag, which skips the default
     * muxer and uses the software one.
     */
    public static MuxerWrapper createMuxer(String outPath, MediaFormat outputVideoFormat, boolean rotate,
                                           MediaFormat outputAudioFormat,
                                           boolean forceBackupMuxer) {
        return new MuxerWrapper(outPath, outputVideoFormat, rotate, outputAudioFormat, forceBackupMuxer);
    }

    /**
     * The Surface color format means frames arrive through the encoder's input surface rather than
     * byte buffers; iFrameInterval is in seconds.
     */
    public static MediaFormat createVideoFormat(String mime, int width, int height, int bitrate, int videoFrameRate, int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return format;
    }

}
