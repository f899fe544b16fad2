/*
 * Drives one audio or video track of a media file through a TrackReader and a DecoderBase decoder,
 * handing decoded samples to a SampleSink. addSink must run first: it opens the reader at the
 * mark-in point, builds the decoder and, for video, decodes forward to a first frame; before that
 * and after release, checkReady makes the decode and seek methods return early. For video,
 * requestFrame classifies each requested time window with getFrameStatus, then keeps the held
 * frame, decodes forward, seeks and decodes forward, or jumps by sync frame, and writes
 * latestDecodedSample to the sink. Audio is pulled sample by sample through moveToNextSample, and
 * seekToAudioSample trims the first decoded buffer to the exact time. All paths share the EOS
 * flags, the timeout clocks and the held output buffer, so each seek resets them.
 */
package app.media.playback;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.media.playback.MediaFactory.SampleType;
import app.movie.render.ErrorHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * requestFrame, addSink, release, moveToNextSample and seekToAudioSample are synchronized on the
 * instance, while the final helpers they call run under that lock only when reached through them.
 */
@SuppressWarnings("ALL") public class MediaPlaybackSession {

  public final static String TAG = "g";

  /**
   * Actions chosen by getFrameStatus: Normal keeps the held frame, DropFrame decodes forward,
   * SeekDropFrame seeks then decodes forward, and SeekToSync and NextFrame come only from the
   * high-speed rules.
   */
  public enum FrameStatus {Normal, DropFrame, SeekDropFrame, SeekToSync, NextFrame}

  public final String path;
  public final SampleType trackType;
  public final boolean skipFrameDrop;
  /**
   * Distance in microseconds at or beyond which a forward request seeks instead of decoding
   * through; set once in the constructor from skipFrameDrop and playbackSpeed.
   */
  public final long dropThresholdUs;

  /**
   * True only when frames are not skipped and speed is above 2.0; it routes getFrameStatus to
   * getFrameStatusHighSpeed and enables the mark-out cut in getOutputMediaSample.
   */
  public final boolean highSpeed;
  public final double playbackSpeed;
  public final int trackIndex = 0;
  public final String mimePrefix;

  public TrackReader source = null;
  public DecoderBase decoder = null;
  /**
   * Frame currently held for display; for video it may still own a decoder output buffer, which
   * releaseOutputBuffer must return before the field is replaced.
   */
  public Sample latestDecodedSample = Sample.EOS;
  public boolean useSoftwareDecode;

  @Deprecated
  public long lastRequestedTimeUs = -1;
  @Deprecated
  public boolean lastRequestFastSeek = false;
  /**
   * Presentation time of the last rendered frame; releaseOutputBuffer compares against it so the
   * same time is not rendered twice in a row.
   */
  public long lastRenderTimeUs = -1;
  /**
   * Time of the last non-empty decoded buffer, or the target of the last seek; getFrameStatus
   * measures request distances from it.
   */
  public long lastDecodedTimeUs = -1;

  /**
   * Clip window: addSink starts the reader and the first forward decode at mark-in, and in
   * high-speed mode frames after mark-out end the stream.
   */
  public long markInUs;
  public long markOutUs;

  public enum InputStatus {UNSUPPORTED_MEDIA, TRY_LATER, REACH_EOS, SUCCESS}

  public SampleSink sink = null;
  // Default interval of about one frame at 30 fps
  public long frameIntervalUs = 33333L;
  /**
   * One-sample look-ahead decoded by dropFramesTo but not yet promoted to latestDecodedSample;
   * seeks discard it.
   */
  public Sample nextSample = Sample.EOS;
  /**
   * Set once the reader runs out and an end-of-stream input buffer is queued; outputEos is set
   * from the codec flag, from the wait counter, or from the mark-out cut.
   */
  public boolean inputEos = false;
  public boolean outputEos = false;
  /**
   * Empty output polls counted after input EOS; restarted when the EOS input buffer is queued.
   */
  public int eosWaitCount = 0;
  /**
   * Sticky once either timeout fires; seekTo does not clear it, so later input and output calls
   * return at once.
   */
  public boolean timedOut = false;
  /**
   * Start of the current run of empty polls, or -1 when none is running; any successful poll
   * resets it.
   */
  public long inputTimeoutStartUs = -1;
  public long outputTimeoutStartUs = -1;
  /**
   * Set when a seek lands at 0 far before its target; while true, getFrameStatus decodes forward
   * instead of seeking forward.
   */
  public boolean avoidForwardSeeking = false;

  public int channelCount = 0;
  public int sampleRate = 0;
  /**
   * Bytes per audio sample used to turn time into byte offsets; stays 4 unless the output format
   * change supplies a known bitsPerSample.
   */
  public int bytesPerSample = 4;
  public int bitsPerSample = -1; // used for audio/raw

  /**
   * Thresholds depend on mode: skipFrameDrop gives 2 s; otherwise speed above 4.0 gives 1 s, above
   * 2.0 up to 4.0 gives 4 s, both enabling high-speed mode, and anything else gives 2 s. For
   * example speed 3.0 yields 4,000,000 us with highSpeed true. The decoder and reader are not
   * created here; addSink does that.
   */
  public MediaPlaybackSession(String path, long markInUs, long markOutUs, SampleType trackType,
      boolean skipFrameDrop, double playbackSpeed) throws IOException {
    this.path = path;
    this.markInUs = markInUs;
    this.markOutUs = markOutUs;
    this.trackType = trackType;
    this.skipFrameDrop = skipFrameDrop;
    this.playbackSpeed = playbackSpeed;

    // XXX: if playback speed is grater than 2.0, do high-speed mode
    if (skipFrameDrop) {
      this.dropThresholdUs = 2000000L;
      this.highSpeed = false;
    } else if (playbackSpeed > 2.0) {
      if (playbackSpeed > 4.0) {
        this.dropThresholdUs = 1000000L;
      } else {
        this.dropThresholdUs = 4000000L;
      }

      this.highSpeed = true;
    } else {
      this.dropThresholdUs = 2000000L;
      this.highSpeed = false;
    }

    // Only VIDEO and AUDIO are accepted; the prefix is passed to TrackReader in addSink and
    // appears in log lines.
    switch (trackType) {
      case VIDEO:
        mimePrefix = "video/";
        break;
      case AUDIO:
        mimePrefix = "audio/";
        break;
      default:
        throw new IOException("Unexpected type: " + trackType);
    }

    logDebug("MediaPlaybackSession, path %s, mark in %d, out %d", path, this.markInUs, this.markOutUs);
  }

  /**
   * Moves the reader to a sync sample chosen by sampleType, flushes the decoder and resets the
   * per-position decode state. A failed seek or flush is retried once; a second failure is
   * reported through ErrorHandler, but the state reset below still runs.
   */
  public final void seekTo(long timeUS, int sampleType) {
    if (!checkReady("seekTo"))
      return;

    logInfo("seekTo: timeUS: %d markInTimeUS: %d type: %d", timeUS, markInUs, sampleType);
    boolean flushSuccess = false;
    if (source.seek(timeUS, sampleType)) {
      flushSuccess = decoder.flush();

      long timeAfterSeek = source.getSampleTime();
      // Landing at 0 while the target is more than 2 s later sets the flag, e.g. target 5,000,000
      // landing at 0. A nonzero landing clears it, and landing at 0 for a target within 2 s leaves
      // it as it was.
      if (0 == timeAfterSeek && timeUS - timeAfterSeek > 2000000L) {
        logInfo("seekTo: timeUS: %d, timeAfterSeek %d, avoid forward seeking", timeUS, timeAfterSeek);
        avoidForwardSeeking = true;
      } else if (0 != timeAfterSeek) {
        avoidForwardSeeking = false;
      }
    }

    if (!flushSuccess) {
      logInfo("seekTo: %d, FAILED, retry it ...", timeUS);
      if (source.seek(timeUS, sampleType)) {
        flushSuccess = decoder.flush();

        long timeAfterSeek = source.getSampleTime();
        if (0 == timeAfterSeek && timeUS - timeAfterSeek > 2000000L) {
          logInfo("seekTo: timeUS: %d, timeAfterSeek %d, avoid forward seeking", timeUS, timeAfterSeek);
          avoidForwardSeeking = true;
        } else if (0 != timeAfterSeek) {
          avoidForwardSeeking = false;
        }
      }

      if (!flushSuccess) {
        logError("seekTo: %d, FAILED !", timeUS);
        ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_IO,
            ErrorHandler.ErrorExtra.EXTRA_SEEK, "flushVideoTo fail!", new IOException("flushVideoTo fail!")));
      }
    }

    // The look-ahead and EOS flags belong to the old position, so keeping them would make the next
    // decode report end of stream or reuse a stale sample. lastDecodedTimeUs takes the target, not
    // the landed time, so later requests are measured from the requested position.
    nextSample = Sample.EOS;
    inputEos = false;
    outputEos = false;
    inputTimeoutStartUs = -1;
    outputTimeoutStartUs = -1;

    lastDecodedTimeUs = timeUS;
    logInfo("seekTo: %d END", timeUS);
  }

  /**
   * Seeks to the sync sample at or before timeUS, decodes one buffer and, if it starts early,
   * advances its offset so it begins at timeUS before writing it to the sink. While sampleRate is
   * still 0, before any output format change, the trim is skipped and the untrimmed sample is
   * written.
   */
  public synchronized void seekToAudioSample(long timeUS) throws IOException {
    if (!checkReady("seekToAudioSample"))
      return;

    if (trackType != SampleType.AUDIO)
      throw new UnsupportedOperationException("Non-audio type does NOT support this operation");

    logInfo("seekToAudioSample: %d", timeUS);
    seekTo(timeUS, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

    Sample mediaSample = decodeNext();
    if (mediaSample.hasInfo()) {
      if (mediaSample instanceof Sample.AudioSample) {
        Sample.AudioSample audioSample = (Sample.AudioSample) mediaSample;
        long mediaSampleTimeUs = audioSample.info.presentationTimeUs;

        if (mediaSampleTimeUs < timeUS) {
          if (sampleRate > 0) {
            // Bytes to skip are (elapsed us / whole microseconds per sample) × bytesPerSample. At
            // 48,000 Hz the divisor is 1,000,000/48,000 = 20.83 truncated to 20, so a 10,000 us
            // gap gives 500 samples and, at 4 bytes each, 2,000 bytes.
            long bytesPerSecond = bytesPerSample;
            // Should NOT be zero, else Exception will be happened
            long totalBytes = (timeUS - mediaSampleTimeUs) / (long) (1000000.0 / (double) (sampleRate));
            long offsetBytes = (totalBytes * bytesPerSecond);

            audioSample.label =
                "len:" + audioSample.getSize() + "," + "offset:" + audioSample.info.offset + "," + "size:"
                    + audioSample.info.size + "," + "presentUs:" + audioSample.info.presentationTimeUs + "," + "bytes:"
                    + offsetBytes + "," + "sample-rate:" + sampleRate + "," + "bps:" + bytesPerSample + "," + "timeUs:"
                    + timeUS;

            // Shifting offset and shrinking size by the same amount keeps the end of the valid
            // data fixed, and the presentation time is rewritten to the requested time.
            audioSample.info.offset += offsetBytes;
            audioSample.info.size -= offsetBytes;
            audioSample.info.presentationTimeUs = timeUS;

            if (audioSample.hasData()) {
              final int offset = audioSample.info.offset;
              final int size = audioSample.info.size;
              // When the trimmed range falls outside the buffer, the method returns with nothing
              // written to the sink.
              if ((offset < 0) || (size < 0) || (offset + size) > audioSample.getSize()) {
                Log.e(TAG, "seekToAudioSample: " + timeUS + " END - Out-of-bounds (ERROR)");
                return;
              }
            } else {
              // A sample without a data buffer is written as is, after its trim fields were
              // already updated.
              logWarning("seekToAudioSample: %d END - mediaSample.sample == null", timeUS);
              sink.writeSample(audioSample);
              return;
            }
          }
        } else {
          // A first sample already at or after timeUS needs no trim and is written unchanged.
          logInfo("seekToAudioSample: %d END - mediaSample.info.presentationTimeUs > timeUS", timeUS);
          sink.writeSample(mediaSample);
          return;
        }
      } else {
        logInfo("seekToAudioSample: %d END, not audio!?");
        return;
      }

    } else {
      logInfo("seekToAudioSample: %d END, invalid sample");
      return;
    }

    logInfo("seekToAudioSample: %d END, with sample %d", timeUS, mediaSample.info.presentationTimeUs);
    sink.writeSample(mediaSample);
  }

  /**
   * Abandons the held frame, seeks to the previous sync frame for a fast seek or the next one
   * otherwise, and decodes with no target time, so the first frame after the seek becomes
   * latestDecodedSample without being dropped.
   */
  public final void seekToSync(FrameRequest request, boolean isFastSeek) throws IOException {
    releaseOutputBuffer(latestDecodedSample, true);

    int sampleType;
    if (isFastSeek) {
      sampleType = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
    } else {
      sampleType = MediaExtractor.SEEK_TO_NEXT_SYNC;
    }

    seekTo(request.startTimeUs, sampleType);
    latestDecodedSample = decodeNext();

    logInfo("seekToSync(%d, %s), get %d ", request.startTimeUs, isFastSeek ? "PrevSync" : "NextSync",
        latestDecodedSample.hasInfo() ? latestDecodedSample.info.presentationTimeUs : -1);
  }

  /**
   * The instance hash code separates log lines from several sessions on the same path.
   */
  public final String logPrefix() {
    return "[" + this.hashCode() + "] " + this.path + " [" + this.mimePrefix + "]: ";
  }

  // Only errors are logged; the other levels are no-ops.
  public final void logVerbose(String format, Object... args) {
  }

  public final void logDebug(String format, Object... args) {
  }

  public final void logInfo(String format, Object... args) {
  }

  public final void logWarning(String format, Object... args) {
  }

  /**
   * Locale.US keeps number formatting the same whatever the device locale.
   */
  public final void logError(String format, Object... args) {
    Log.e(TAG, logPrefix() + String.format(Locale.US, format, args));
  }

  /**
   * In high-speed mode the mark-out cut in getOutputMediaSample may have set outputEos, so the EOS
   * flags, look-ahead and timeout clocks are cleared to let decoding continue under the new marks;
   * in other modes the marks only affect later calls.
   */
  public synchronized void updateMarkInOut(long markInUs, long markOutUs) {
    logInfo("updateMarkInOut(%d, %d)", markInUs, markOutUs);
    this.markInUs = markInUs;
    this.markOutUs = markOutUs;

    if (highSpeed) {
      nextSample = Sample.EOS;
      inputEos = false;
      outputEos = false;
      inputTimeoutStartUs = -1;
      outputTimeoutStartUs = -1;
    }
  }

  /**
   * Performs one feed step and one drain attempt. TRY_LATER and REACH_EOS still fall through to
   * the drain, because the decoder may hold output queued earlier; only UNSUPPORTED_MEDIA,
   * returned after a timeout, stops here. dropFrame is the target time handed to
   * getOutputMediaSample, with -1 meaning none.
   */
  public final Sample decodeSample(long dropFrame) throws IOException {
    if (!checkReady("decodeSample"))
      return Sample.EOS;

    InputStatus result = queueInputBuffer();
    switch (result) {
      case UNSUPPORTED_MEDIA:
        return Sample.EOS;
    }

    return dequeueOutputBuffer(dropFrame);
  }

  /**
   * Repeats decodeSample until a sample with buffer info arrives, the cancel flag is set, an
   * end-of-stream sample comes back, output EOS is reached or a timeout has fired. Timeouts reach
   * the caller as IOException from the helpers; cancelling clears both timeout clocks so the wait
   * does not count against the next call.
   */
  public final Sample decodeSampleUntilSuccess(long dropFrame, AtomicBoolean cancel) throws IOException {
    if (!checkReady("decodeSampleAndRetryUntilSuccess"))
      return Sample.EOS;

    logInfo("decodeSampleAndRetryUntilSuccess");
    Sample mediaSample = null;
    while (true) {
      mediaSample = decodeSample(dropFrame);
      if (mediaSample.hasInfo())
        break;

      if (cancel != null && cancel.get()) {
        logInfo("decodeSampleAndRetryUntilSuccess cancelled at last decode %d", lastDecodedTimeUs);
        inputTimeoutStartUs = -1;
        outputTimeoutStartUs = -1;
        break;
      }

      SystemClock.sleep(0);
      if (mediaSample.isEndOfStream() || outputEos || timedOut)
        break;
    }

    // When the loop ends on output EOS without info, a track-typed end-of-stream sample from
    // Sample.createEos is returned in place of the empty one.
    if (outputEos && !mediaSample.hasInfo()) {
      mediaSample = Sample.createEos(trackType);
      logInfo("decodeSampleAndRetryUntilSuccess END with EOS MediaSample ");
    }

    if (mediaSample.hasInfo()) {
      logInfo("decodeSampleAndRetryUntilSuccess END, MediaSample time %d, size %d, EOS %b",
          mediaSample.info.presentationTimeUs, mediaSample.info.size, mediaSample.isEndOfStream());
    } else {
      logInfo("decodeSampleAndRetryUntilSuccess END, invalid sample");
    }

    return mediaSample;
  }

  /**
   * Target -1 turns off the early-frame discard, so the first decoded sample is accepted whatever
   * its time.
   */
  public final Sample decodeNext() throws IOException {
    return decodeSampleUntilSuccess(-1, null);
  }

  /**
   * Polls the decoder once for up to 2,000 us. A buffer index becomes a Sample through
   * getOutputMediaSample; a format change updates the audio parameters and the sink; an empty poll
   * advances the output timeout and, after input EOS, the wait counter. Every non-empty response
   * restarts the timeout clock.
   */
  public final Sample dequeueOutputBuffer(long dropFrame) throws IOException {
    if (!checkReady("dequeueOutputBuffer"))
      return Sample.EOS;

    Sample mediaSample = Sample.EOS;

    if (timedOut)
      return Sample.EOS;

    if (outputEos) {
      return Sample.createEos(trackType);
    }

    MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    // Will not run as output EOS
    int result = decoder.dequeueOutputBuffer(outInfo, 2000);
    logVerbose("dequeueOutputBuffer: %d", result);
    if (result >= 0) {
      outputTimeoutStartUs = -1;
      mediaSample = getOutputMediaSample(result, outInfo, dropFrame);
    } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      outputTimeoutStartUs = -1;

      MediaFormat newFormat = decoder.getOutputFormat();
      logInfo("dequeueOutputBuffer, INFO_OUTPUT_FORMAT_CHANGED: %s", newFormat);

      // seekToAudioSample needs these audio values, which come only from the output format. A
      // known bit depth overrides the default of 4 bytes per sample, e.g. 16 bits gives 2, and is
      // written as bit-width into the format handed to the sink.
      if (trackType == SampleType.AUDIO) {
        channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (-1 != bitsPerSample) {
          bytesPerSample = bitsPerSample / 8;
          newFormat.setInteger("bit-width", bitsPerSample);

          logInfo("dequeueOutputBuffer, update format as: %s", newFormat);
        }
      }

      if (sink != null) {
        sink.setFormat(newFormat);
      }
    } else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      outputTimeoutStartUs = -1;
    } else { // no output available yet
      // The timeout runs from the first empty poll of the current run; after 2 s of empty polls
      // the session is marked timed out and the IOException propagates.
      long nowUs = System.nanoTime() / 1000;
      if (outputTimeoutStartUs == -1) {
        outputTimeoutStartUs = nowUs;
      }
      long elapsedTimeoutUs = nowUs - outputTimeoutStartUs;

      if (elapsedTimeoutUs >= 2000000L) {
        timedOut = true;
        throw new IOException("Dequeue output buffer timed out: " + elapsedTimeoutUs + "us, eEOS[" + eosWaitCount
            + "]:" + inputEos);
      }

      // After input EOS the codec may never emit a flagged buffer, so the 21st empty poll after
      // the EOS input buffer is taken as output EOS.
      if (inputEos) {
        eosWaitCount++;
        if (eosWaitCount > 20) {
          logInfo("Decoder EOS by waiting count");
          outputEos = true;
          mediaSample = Sample.createEos(trackType);
        }
      }
    }

    logVerbose("dequeueOutputBuffer: %d END", result);
    return mediaSample;
  }

  /**
   * Decodes forward until the held frame reaches the request window, keeping latestDecodedSample
   * as the frame to show and nextSample as a one-sample look-ahead. Each pass promotes the
   * look-ahead and abandons the older buffer unless the look-ahead already lies at or past
   * endTimeUs, so the held frame stays the last one before the window end. The final release with
   * abandon false renders it when useSoftwareDecode is true and moves the sink to its time.
   */
  public final void dropFramesTo(FrameRequest request) throws IOException {
    if (!checkReady("dropFramesTo")) {
      return;
    }

    // After output EOS only a start at or before the previous request decodes again.
    if (outputEos && request.startTimeUs > lastRequestedTimeUs) {
      logInfo("dropFramesTo: EOS, do nothing...");
      return;
    }

    logInfo("dropFramesTo (%d, %d), isFastSeek %b", request.startTimeUs, request.endTimeUs, request.fastSeek);
    long currentPresentationTimeUs = -1;

    // Fast seek accepts any held frame and renders it as is instead of decoding toward the target.
    if (request.fastSeek) {
      if (latestDecodedSample.hasInfo()) {
        logInfo("dropFramesTo (%d, %d), FastSeek, using current frame", request.startTimeUs, request.endTimeUs);
        // Using current frame
        releaseOutputBuffer(latestDecodedSample, false);
        return;
      }
    }

    do {
      if (!checkReady("dropFramesTo while-loop")) {
        break;
      }

      if (nextSample.hasInfo()) {
        // it's OK
      } else {
        // The request start is passed as target, so outside skipFrameDrop mode earlier video
        // frames are abandoned inside getOutputMediaSample before reaching this loop.
        nextSample = decodeSampleUntilSuccess(request.startTimeUs, request.cancel);
      }

      if (nextSample.hasInfo()) {
        currentPresentationTimeUs = nextSample.info.presentationTimeUs;
      } else {
        break;
      }

      logInfo("dropFramesTo: currentPresentationTimeUs=%d", currentPresentationTimeUs);

      if (latestDecodedSample.hasInfo() && !nextSample.isEndOfStream()) {
        // Frame spacing comes from consecutive decoded times, e.g. 1,033,333 - 1,000,000 = 33,333
        // us; getFrameStatus and nextFrame use it.
        frameIntervalUs = currentPresentationTimeUs - latestDecodedSample.info.presentationTimeUs;
      }

      // A look-ahead at or past the window end is not promoted while a frame is held, and stays in
      // nextSample for the next request; only with no held frame does it take the held place.
      if (currentPresentationTimeUs >= request.endTimeUs) {
        logInfo("dropFramesTo (%d, %d), use latestDecoded frame", request.startTimeUs, request.endTimeUs);
        if (!latestDecodedSample.hasInfo()) {
          // If latest is invalid, choose current and discard later

          logInfo("dropFramesTo (%d, %d), No latest decoded frame, use next sample instead", request.startTimeUs,
              request.endTimeUs);
          releaseOutputBuffer(latestDecodedSample, true);

          latestDecodedSample = nextSample;
          nextSample = Sample.EOS;
        }
        break;
      } else if (nextSample.isEndOfStream() && (!nextSample.hasData() || nextSample.info.size == 0)
          && latestDecodedSample.hasInfo()) {

        logInfo("dropFramesTo (%d, %d), set EOS flag at LatestDecodedMediaSample", request.startTimeUs,
            request.endTimeUs);
        // An empty end-of-stream look-ahead carries no frame, so instead of replacing the held
        // frame the EOS flag is copied onto its buffer info.
        latestDecodedSample.info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
      } else {

        // Dispose output buffer
        releaseOutputBuffer(latestDecodedSample, true);
        latestDecodedSample = nextSample;
        nextSample = Sample.EOS;
      }

      // Just return latest frame
      if (request.fastSeek) {
        logInfo("dropFramesTo (%d, %d), FastSeek, using new frame", request.startTimeUs, request.endTimeUs);
        break;
      }

      // Worked case: held 1,000,000, window 1,050,000 to 1,083,333; a look-ahead at 1,066,666 is
      // below the end, gets promoted and, being at or past the start, ends the loop.
      if (currentPresentationTimeUs >= request.startTimeUs) {
        logInfo("dropFramesTo (%d, %d), Found request frame", request.startTimeUs, request.endTimeUs);
        break;
      }

      if (latestDecodedSample != null && latestDecodedSample.isEndOfStream()) {
        logInfo("dropFramesTo (%d, %d), Reached EOS", request.startTimeUs, request.endTimeUs);
        break;
      }

      // Cancelling clears both timeout clocks so the abandoned wait does not count against the
      // next request.
      if (request.cancel.get()) {
        logInfo("dropFramesTo (%d, %d), cancelled", request.startTimeUs, request.endTimeUs);
        inputTimeoutStartUs = -1;
        outputTimeoutStartUs = -1;
        break;
      }

    } while (true);

    releaseOutputBuffer(latestDecodedSample, false);
    MediaCodec.BufferInfo bufferInfo = latestDecodedSample.info;
    if (bufferInfo != null) {
      logInfo("dropFramesTo (%d, %d), END with LatestDecodedMediaSample time: %d", request.startTimeUs,
          request.endTimeUs, bufferInfo.presentationTimeUs);
    }
  }

  public synchronized MediaFormat getFormat() {
    if (!checkReady("getFormat"))
      return null;
    return source.getFormat();
  }

  public synchronized SampleSink getSink() {
    return sink;
  }

  /**
   * Chooses how to reach the window from requestTimeUs up to timeToDecodeUs, checking in order: no
   * held frame, high-speed rules, output EOS, held frame already inside the window, backward jump
   * of more than one frame interval, forward jump of at least dropThresholdUs, otherwise decode
   * forward.
   */
  public final FrameStatus getFrameStatus(long requestTimeUs, long timeToDecodeUs) {
    if (!latestDecodedSample.hasInfo()) {
      // No valid frame to select
      if (Math.abs(timeToDecodeUs - lastDecodedTimeUs) < dropThresholdUs) {
        logInfo("getFrameStatus (%d, %d) (Decoded %d), no valid sample , DropFrame case", requestTimeUs, timeToDecodeUs,
            lastDecodedTimeUs);
        return FrameStatus.DropFrame;
      }

      logInfo("getFrameStatus (%d, %d) (Decoded %d), no valid sample, SeekDropFrame case", requestTimeUs, timeToDecodeUs,
          lastDecodedTimeUs);
      return FrameStatus.SeekDropFrame;
    }

    if (highSpeed) {
      return getFrameStatusHighSpeed(requestTimeUs, timeToDecodeUs);
    }

    long presentationTimeUs = latestDecodedSample.info.presentationTimeUs;

    // EOS
    if (outputEos && timeToDecodeUs > presentationTimeUs) {
      if (presentationTimeUs > 0) {
        logInfo("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), EOS, Normal case", requestTimeUs,
            timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs);
        return FrameStatus.Normal;
      }

      logInfo("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), EOS, SeekDropFrame case", requestTimeUs,
          timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs);
      return FrameStatus.SeekDropFrame;
    }

    if ((requestTimeUs <= presentationTimeUs) && (timeToDecodeUs > presentationTimeUs)) {
      logInfo("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), normal case", requestTimeUs,
          timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs);
      return FrameStatus.Normal;
    }

    // With lastDecodedTimeUs 5,000,000, interval 33,333 and threshold 2,000,000: window end
    // 4,900,000 is below 4,966,667 and seeks back; end 7,500,000 reaches 7,000,000 and seeks
    // forward unless avoidForwardSeeking; end 6,000,000 falls through to DropFrame.
    if (timeToDecodeUs < lastDecodedTimeUs - frameIntervalUs) {
      logInfo("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), seekdrop case (to earlier position)",
          requestTimeUs, timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs);
      return FrameStatus.SeekDropFrame;
    }

    if (timeToDecodeUs >= lastDecodedTimeUs + dropThresholdUs && !avoidForwardSeeking) {
      logInfo("getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d), SeekDropFrame case", requestTimeUs,
          timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs);
      return FrameStatus.SeekDropFrame;
    }

    logInfo(
        "getFrameStatus (%d, %d) (Present %d, Decoded %d, interval %d, avoidForwardSeeking %b), Drop case",
        requestTimeUs, timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs, frameIntervalUs, avoidForwardSeeking);
    return FrameStatus.DropFrame;
  }

  /**
   * Called only with a held frame. Backward jumps larger than dropThresholdUs and forward jumps of
   * at least that much go to a sync frame; anything between steps one scaled frame interval with
   * NextFrame. The backward limit here is dropThresholdUs, not one frame interval.
   */
  public final FrameStatus getFrameStatusHighSpeed(long requestTimeUs, long timeToDecodeUs) {
    long presentationTimeUs = latestDecodedSample.info.presentationTimeUs;

    // EOS
    if (outputEos && timeToDecodeUs > presentationTimeUs) {
      if (presentationTimeUs > 0) {
        logInfo("getFrameStatusHighSpeed (%d, %d) (Present %d, Decoded %d), EOS, normal case", requestTimeUs,
            timeToDecodeUs, presentationTimeUs, lastDecodedTimeUs);
        return FrameStatus.Normal;
      }
      return FrameStatus.SeekToSync;
    }

    if ((requestTimeUs <= presentationTimeUs) && (timeToDecodeUs > presentationTimeUs)) {
      logInfo("getFrameStatusHighSpeed (%d, %d) (Present %d, Decoded %d), currentFrameTime %d, normal case",
          requestTimeUs, timeToDecodeUs, presentationTimeUs, presentationTimeUs, lastDecodedTimeUs);
      return FrameStatus.Normal;
    }

    if (timeToDecodeUs < lastDecodedTimeUs - dropThresholdUs) {
      logInfo(
          "getFrameStatus (%d, %d) (Present %d, Decoded %d), currentFrameTime %d, SeekToSync case (to earlier position)",
          requestTimeUs, timeToDecodeUs, presentationTimeUs, presentationTimeUs, lastDecodedTimeUs);
      return FrameStatus.SeekToSync;
    }

    if (timeToDecodeUs < lastDecodedTimeUs + dropThresholdUs) {
      logInfo("getFrameStatusHighSpeed (%d, %d) (Present %d, Decoded %d), currentFrameTime %d, NextFrame case",
          requestTimeUs, timeToDecodeUs, presentationTimeUs, presentationTimeUs, lastDecodedTimeUs);
      return FrameStatus.NextFrame;
    }

    logInfo(
        "getFrameStatusHighSpeed (%d, %d) (Present %d, Decoded %d), currentFrameTime %d, SeekToSync case (to later position)",
        requestTimeUs, timeToDecodeUs, presentationTimeUs, presentationTimeUs, lastDecodedTimeUs);
    return FrameStatus.SeekToSync;
  }

  /**
   * Wraps decoder output buffer result in a Sample and applies the keep-or-drop rules; timeUS is
   * the target time, -1 for none.
   */
  public final Sample getOutputMediaSample(int result, MediaCodec.BufferInfo outInfo, long timeUS) {
    // Initialize buffer
    ByteBuffer byteBuffer = decoder.getOutputBuffer(result);
    Sample mediaSample = Sample.createSample(trackType, outInfo, result, byteBuffer);

    // Empty buffers, such as a bare EOS buffer, do not move lastDecodedTimeUs.
    if (outInfo.size > 0) {
      lastDecodedTimeUs = outInfo.presentationTimeUs;
    }

    // outputEos follows each buffer's flag, so every output overwrites it.
    outputEos = hasFlag(outInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

    logInfo("getOutputMediaSample, target time %d, sample index %d, presentationTimeUs: %d, EOS %b, size %d", timeUS,
        result, outInfo.presentationTimeUs, outputEos, outInfo.size);

    // Audio buffers go back to the decoder at once and the sample's index is reset, so an audio
    // Sample holds no codec buffer afterwards.
    if (mediaSample instanceof Sample.AudioSample) {
      decoder.releaseOutputBuffer(result);
      mediaSample.resetTrackIndex();
    } else {
      // With skipFrameDrop the video buffer stays owned by the returned sample until
      // releaseOutputBuffer returns it.
      if (!skipFrameDrop) { // Has seek action, so need to be precise
        if (highSpeed) {
          // A frame past mark-out is abandoned and reported as end of stream, setting outputEos;
          // updateMarkInOut clears it again.
          if (outInfo.presentationTimeUs > markOutUs) {
            logInfo("getOutputMediaSample, discard sample (%d), markOut (%d)", outInfo.presentationTimeUs,
                markOutUs);
            releaseOutputBuffer(mediaSample, true);
            outputEos = true;
            return Sample.createEos(trackType);
          }
        }

        if (-1 != timeUS) {
          // Frames earlier than the target are abandoned and Sample.EOS is returned in their
          // place.
          if (outInfo.presentationTimeUs < timeUS) {
            logInfo("getOutputMediaSample, discard sample (%d), target (%d)", outInfo.presentationTimeUs, timeUS);
            releaseOutputBuffer(mediaSample, true);
            return Sample.EOS;
          }
        }

        // A kept frame is released with abandon false, which renders it at once when
        // useSoftwareDecode is true.
        releaseOutputBuffer(mediaSample, false);
      }
    }

    if (outputEos) {
      logInfo("Decoder EOS");
    }

    logInfo("getOutputMediaSample presentationTimeUs: %d, index: %d END", outInfo.presentationTimeUs, result);
    return mediaSample;
  }

  /**
   * Setup entry point that must run before any decode call. The reader is started at markInUs
   * before its format is read, the decoder is built from that format and, for video, the sink's
   * input surface, and job runs after the decoder exists but before the initial forward decode to
   * mark-in.
   */
  public synchronized void addSink(SampleSink sampler, AtomicBoolean decodeOnSurface, Runnable job) throws IOException {
    logDebug("addSink");

    sink = sampler;
    sampler.setEnabled(true);

    source = new TrackReader(this.path, this.mimePrefix);
    source.start(markInUs);

    MediaFormat format = source.getFormat();
    logDebug("addSink, format %s", format);

    Surface surface = null;
    if (trackType == SampleType.VIDEO) {
      surface = sampler.getInputSurface();
    } else {
      // For raw PCM the bit depth comes from the first of three format keys present; it sets
      // bytesPerSample at the later output format change. With none present bitsPerSample stays
      // -1.
      boolean isResample = format.getString(MediaFormat.KEY_MIME).equals("audio/raw");
      if (isResample) {
        if (format.containsKey("Sample-Bits")) {
          bitsPerSample = format.getInteger("Sample-Bits");
        } else if (format.containsKey("bit-per-sample")) {
          bitsPerSample = format.getInteger("bit-per-sample");
        } else if (format.containsKey("bits-per-sample")) {
          bitsPerSample = format.getInteger("bits-per-sample");
        }

        logInfo("addSink: ForceBytesPerSample %d is detected for audio/raw", bitsPerSample);
      }
    }

    decoder = DecoderBase.createDecoder(format, surface, path, decodeOnSurface, skipFrameDrop);
    // decodeOnSurface is read after createDecoder, which receives the same AtomicBoolean;
    // useSoftwareDecode is its inverse.
    useSoftwareDecode = !decodeOnSurface.get();

    logDebug("addSink: decoder %s, useSoftwareDecode: %b", decoder.getCodec().getName(), decodeOnSurface.get());

    if (job != null) {
      job.run();
    }

    // Unless frames are skipped, video decodes forward to mark-in here so a frame is held before
    // the first request.
    if (!skipFrameDrop) {
      if (trackType == SampleType.VIDEO) {
        logInfo("addSink, seek with dropFrameTo %d", this.markInUs);
        dropFramesTo(FrameRequest.create(this.markInUs, this.markOutUs, false, true));
        logInfo("addSink, seek with dropFrameTo %d END", this.markInUs);
      }
    }

    logDebug("addSink END");
  }

  /**
   * Decoder and reader both exist only between addSink and release; callers return a neutral value
   * when this is false.
   */
  public final boolean checkReady(String tag) {
    if (decoder == null) {
      logWarning("%s: mDecoder == null", tag);
      return false;
    }

    if (source == null) {
      logWarning("%s: mSource == null", tag);
      return false;
    }

    return true;
  }

  /**
   * Abandons the held frame and decodes to a target one scaled interval ahead, e.g. 2,000,000 +
   * (long)(33,333 × 3.0) = 2,099,999, so frames in between are abandoned. Reads the held frame's
   * info, which the NextFrame status guarantees.
   */
  public final void nextFrame(FrameRequest request) throws IOException {
    releaseOutputBuffer(latestDecodedSample, true);

    long nextTimeUs = latestDecodedSample.info.presentationTimeUs + (long) (frameIntervalUs * playbackSpeed);
    latestDecodedSample = decodeSampleUntilSuccess(nextTimeUs, request.cancel);

    if (latestDecodedSample.hasInfo()) {
      logInfo("nextFrame, %d", latestDecodedSample.info.presentationTimeUs);
    } else {
      logInfo("nextFrame, but mLatestDecodedMediaSample is invalid");
    }
  }

  /**
   * Decodes the next sample with no target, writes it to the sink when it has info and returns
   * false once that sample is end of stream. A sample without info is not written, and the method
   * still returns true.
   */
  public synchronized boolean moveToNextSample() throws IOException {
    if (!checkReady("nextSample")) {
      return false;
    }

    logInfo("nextSample");
    boolean bHasNextSample = true;

    Sample mediaSample = decodeNext();
    if (mediaSample.hasInfo()) {
      if (mediaSample.isEndOfStream()) {
        bHasNextSample = false;
      }

      sink.writeSample(mediaSample);
    }
    logInfo("nextSample: bHasNextSample: %b END, with sample %d", bHasNextSample,
        mediaSample.hasInfo() ? mediaSample.info.presentationTimeUs : -1);
    return bHasNextSample;
  }

  /**
   * Classifies the window, performs the matching action, then writes latestDecodedSample to the
   * sink even when no action was needed. It stores the time spent in request.elapsedUs and returns
   * true while output EOS has not been reached.
   */
  public synchronized boolean requestFrame(final FrameRequest request) throws IOException {
    if (!checkReady("requestFrame")) {
      return false;
    }

    final long startUs = System.nanoTime() / 1000;

    logInfo("requestFrame: presentationTimeUs: (%d, %d), markInTimeUs: %d isFastSeek: %b", request.startTimeUs,
        request.endTimeUs, markInUs, request.fastSeek);

    FrameStatus status = getFrameStatus(request.startTimeUs, request.endTimeUs);

    if (status != FrameStatus.Normal) {
      if (status == FrameStatus.DropFrame) {
        dropFramesTo(request);
      } else if (status == FrameStatus.SeekDropFrame) {
        // A fast-seek request stops at a sync frame instead of decoding to the exact start, with
        // previousSync picking the direction.
        if (!request.fastSeek) {
          seekDropFramesTo(request);
        } else {
          seekToSync(request, request.previousSync);
        }
      } else if (status == FrameStatus.SeekToSync) {
        // High-speed SeekToSync always uses the next sync frame.
        seekToSync(request, false);
      } else if (status == FrameStatus.NextFrame) {
        nextFrame(request);
      }
    }

    // dropFramesTo compares a new start against lastRequestedTimeUs to decide whether an EOS
    // stream can still serve it.
    lastRequestedTimeUs = request.startTimeUs;
    lastRequestFastSeek = request.fastSeek;

    sink.writeSample(latestDecodedSample);

    final boolean hasMoreFrame = hasMoreFrames();
    final long elapsedUs = System.nanoTime() / 1000 - startUs;
    if (latestDecodedSample.info == null) {
      logInfo("requestFrame: presentationTimeUs but mediaSample.info was null");
    } else {
      long diffTimeUS = latestDecodedSample.info.presentationTimeUs - request.startTimeUs;
      logInfo("requestFrame: presentationTimeUs: (%d, %d), get %d, diff %d, size %d, elapsed %d, hasMoreFrame: %b",
          request.startTimeUs, request.endTimeUs, latestDecodedSample.info.presentationTimeUs, diffTimeUS,
          latestDecodedSample.info.size, elapsedUs, hasMoreFrame);
    }

    request.elapsedUs = elapsedUs;
    return hasMoreFrame;
  }

  /**
   * Abandons the held frame, seeks to the sync frame before or after the start per previousSync,
   * decodes the first frame at or after the start, then lets dropFramesTo settle the held frame;
   * if nothing decodes, the held sample is left without info.
   */
  public final void seekDropFramesTo(FrameRequest frameRequest) throws IOException {
    Sample latestMediaSample = this.latestDecodedSample;

    releaseOutputBuffer(latestMediaSample, true);

    logInfo("seekDropFramesTo: (%d, %d), ... do frame seeking...", frameRequest.startTimeUs, frameRequest.endTimeUs);

    int sampleType = (frameRequest.previousSync == true) ? MediaExtractor.SEEK_TO_PREVIOUS_SYNC
        : MediaExtractor.SEEK_TO_NEXT_SYNC;
    seekTo(frameRequest.startTimeUs, sampleType);
    latestMediaSample = decodeSampleUntilSuccess(frameRequest.startTimeUs, frameRequest.cancel);
    this.latestDecodedSample = latestMediaSample;

    if (!latestMediaSample.hasInfo()) {
      return;
    } else {
      dropFramesTo(frameRequest);
    }
  }

  /**
   * Returns early when already released. Only the decoder, reader and held sample are reset; flags
   * such as timedOut and outputEos keep their values.
   */
  public synchronized void release() {
    if (decoder == null && source == null)
      return;

    logDebug("release");
    if (decoder != null) {
      decoder.release();
      decoder = null;
    }

    if (source != null) {
      source.release();
      source = null;
    }

    latestDecodedSample = Sample.EOS;
    logDebug("release END");
  }

  /**
   * Returns a video sample's decoder buffer; audio samples are skipped because
   * getOutputMediaSample already returned theirs. An index of -10 is treated as holding no buffer,
   * and abandon true returns the buffer unrendered.
   */
  public final void releaseOutputBuffer(Sample mediaSample, boolean abandon) {
    if (mediaSample instanceof Sample.VideoSample) {
      int trackIndex = mediaSample.getTrackIndex();
      if (-10 != trackIndex) {
        if (abandon) {
          logVerbose("releaseOutputBuffer presentationTimeUs: %d, index: %d, drop case (decoding-on-surface %b)",
              mediaSample.info.presentationTimeUs, trackIndex, useSoftwareDecode);
          decoder.releaseOutputBuffer(trackIndex);
          mediaSample.resetTrackIndex();
        } else {
          // The render flag is false when this time equals the last rendered one, so the same
          // frame is not rendered twice; a rendered non-empty frame then waits on sink.finish.
          // When useSoftwareDecode is false the buffer stays held by the sample.
          if (useSoftwareDecode) {
            logVerbose("releaseOutputBuffer presentationTimeUs: %d, index: %d, render case",
                mediaSample.info.presentationTimeUs, trackIndex);
            boolean isRender = (lastRenderTimeUs != mediaSample.info.presentationTimeUs);

            decoder.releaseOutputBufferRender(trackIndex, isRender);
            mediaSample.resetTrackIndex();

            if (isRender)
              lastRenderTimeUs = mediaSample.info.presentationTimeUs;

            if (isRender && mediaSample.info.size > 0) {
              // Render and wait for updated
              logVerbose("releaseOutputBuffer presentationTimeUs: %d, index: %d, awaitTextureUpdated",
                  mediaSample.info.presentationTimeUs, trackIndex);
              sink.finish();
            }
          } else {
            logVerbose("releaseOutputBuffer presentationTimeUs: %d, index: %d, release later cause of software mode",
                mediaSample.info.presentationTimeUs, trackIndex);
          }

          // Both non-abandon paths move the sink to the frame's time.
          sink.seekTo(mediaSample.info.presentationTimeUs);
        }
      } else {
        logVerbose("releaseOutputBuffer presentationTimeUs: %d, invalid index", mediaSample.info.presentationTimeUs);
      }
    }
  }

  /**
   * Feeds one compressed sample to the decoder. Returns TRY_LATER when not ready or when no input
   * buffer frees up within 1,000 us, UNSUPPORTED_MEDIA once timed out, REACH_EOS when input EOS
   * was already sent or is sent now, and otherwise SUCCESS.
   */
  public final InputStatus queueInputBuffer() throws IOException {
    if (!checkReady("queueInputBuffer"))
      return InputStatus.TRY_LATER;

    if (this.timedOut)
      return InputStatus.UNSUPPORTED_MEDIA;

    if (inputEos)
      return InputStatus.REACH_EOS;

    logVerbose("queueInputBuffer");
    ByteBuffer buffer = decoder.dequeueInputBuffer(1000);
    if (buffer == null) {
      logVerbose("queueInputBuffer - input buffer == null");
      // The input timeout is 10 s of empty dequeues counted from the first one; a successful
      // dequeue resets the clock below.
      long nowUs = System.nanoTime() / 1000;
      if (inputTimeoutStartUs == -1) {
        inputTimeoutStartUs = nowUs;
      }
      long elapsedTimeoutUs = nowUs - inputTimeoutStartUs;
      if (elapsedTimeoutUs >= 10000000L) {
        timedOut = true;
        throw new IOException("Dequeue input buffer timed out: " + elapsedTimeoutUs + "us");
      }
      return InputStatus.TRY_LATER;
    }

    inputTimeoutStartUs = -1;
    // The timestamp is taken before the data is read and queued together with it.
    long ts = source.getSampleTime();
    int size = source.readSampleData(buffer, 0);
    // A negative size means the reader has no more samples; an empty buffer flagged end of stream
    // lets the decoder drain its remaining output, and the wait counter used by
    // dequeueOutputBuffer restarts.
    if (size < 0) {
      inputEos = true;
      logInfo("Extractor Reach EOS");
      decoder.queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      eosWaitCount = 0;
      return InputStatus.REACH_EOS;
    }

    decoder.queueInputBuffer(size, ts, 0);

    logVerbose("queueInputBuffer advance SampleTimeUs: %d", ts);
    if (source.hasMoreSamples()) {
      logVerbose("queueInputBuffer advanced sampleTimeUs: %d", source.getSampleTime());
    }

    return InputStatus.SUCCESS;
  }

  /**
   * True until output EOS, which seekTo and high-speed updateMarkInOut clear.
   */
  public final boolean hasMoreFrames() {
    return !outputEos;
  }

  /**
   * Every bit of flag must be set, e.g. flags 0b101 gives true for flag 0b100 and false for flag
   * 0b110.
   */
  public static boolean hasFlag(int flags, int flag) {
    return (flags & flag) == flag;
  }

}
