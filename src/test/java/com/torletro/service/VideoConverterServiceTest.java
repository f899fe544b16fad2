/*
 * Runs the converter service in-process. Robolectric creates it, and its binder is registered for
 * the service's component, so ConverterClient.bind connects to it. Shadow media classes supply an
 * extractor track, a metadata duration and an AVC decoder, so the stabilizer can read frames from
 * a clip that is only a temporary file. The stabilize helper submits one request, then idles the
 * main looper until a success or an error callback has set the outcome. The tests check the
 * written data file, the error for a clip with no duration, and that stabilizing a wider range
 * after a narrower one leaves a data file covering the whole range.
 */
package com.torletro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.audio.recorder.ProgressTask;
import app.media.cache.CacheEntry;
import app.media.cache.CacheFiles;
import com.torletro.stabilizer.StabilizerProcessor;
import video.converter.client.ConverterClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The converter service, bound the way the stabilize panel binds it: a stabilize request
 * measures the clip's shake into its stabilizer data file and reports the clip back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConverterServiceTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so clips do not
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stabilizeRequestWritesTheDataFile() throws Exception {
        File clip = decodableClip();

        // get() is the clip's path on success; a timeout leaves null and an error leaves an
        // Integer, and either fails this check.
        assertEquals(clip.getPath(), stabilize(bindClient(), clip, 0L, 1_000_000L).get());
        // The data file is searched for anywhere under Project/stabilized, so the test does not
        // depend on its subfolder layout.
        File stbl = findStbl(new File(Environment.getExternalStorageDirectory(), "Project/stabilized"));
        assertTrue(stbl != null);
        String data = new String(java.nio.file.Files.readAllBytes(stbl.toPath()), "UTF-8");
        // The data file must begin with the source clip's path and contain a record for frame 0.
        assertTrue(data, data.startsWith("source " + clip.getPath()) && data.contains("\nframe 0 "));
    }

    @Test
    public void clipWithoutDurationReportsAnError() throws Exception {
        File clip = tmp.newFile("still.mp4");
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        // This track has no KEY_DURATION and no retriever metadata is added, unlike decodableClip.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), avc, new byte[64 * 48 * 3 / 2]);

        AtomicReference<Object> outcome = stabilize(bindClient(), clip, 0L, 1_000_000L);
        // An Integer in the reference means handleError ran; 40961 is boxed to Integer here, so a
        // returned path would not match.
        assertEquals(40961, outcome.get());
    }

    @Test
    public void stabilizingFromAnEarlierStartExtendsTheDataFile() throws Exception {
        File clip = decodableClip();
        ConverterClient client = bindClient();

        // The first run covers 0.6 s to 1 s; the second starts earlier, at 0 s, so the same data
        // file must then cover the whole 0 to 1 s.
        assertEquals(clip.getPath(), stabilize(client, clip, 600_000L, 1_000_000L).get());
        assertEquals(clip.getPath(), stabilize(client, clip, 0L, 1_000_000L).get());
        File stbl = CacheFiles.getStabilizedFile("Project", clip);
        assertTrue(StabilizerProcessor.querySuitableDataFile(clip.getPath(), stbl.getPath(), 0L, 1_000_000L));
    }

    /** A 1 s, 30 fps video that the platform extractor reads and a decoder on the device decodes. */
    private File decodableClip() throws Exception {
        File clip = tmp.newFile("walk.mp4");
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        avc.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // One sample of 64 * 48 * 3 / 2 = 4608 bytes, the size of a 64 by 48 YUV 4:2:0 frame: 3072
        // luma bytes plus 1536 chroma bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), avc, new byte[64 * 48 * 3 / 2]);
        // The retriever reports the duration in milliseconds, 1000, which matches the track's
        // 1_000_000 us.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The codec list entry lets a lookup find an AVC decoder with a YUV420 planar colour
        // format for this format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        // Input and output buffers hold one 4608-byte frame, and the decoder copies each input
        // buffer to its output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64 * 48 * 3 / 2, (in, out) -> out.put(in)));
        return clip;
    }

    private static ConverterClient bindClient() {
        // External storage is reported as mounted so that the service can write under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        VideoConverterService service = Robolectric.setupService(VideoConverterService.class);
        // Binding to this component now returns the binder from the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoConverterService.class), service.onBind(new Intent()));
        ConverterClient client = new ConverterClient(Robolectric.buildActivity(Activity.class).setup().get(),
                "Project", "stabilized");
        client.bind();
        // Idling delivers the connection callback, so the client is bound before any request is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /** The clip's path on success, the error code on failure, null when neither came. */
    private static AtomicReference<Object> stabilize(ConverterClient client, File clip, long start, long end)
            throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        // start goes in as the timestamp and end as the last-access value; this is how the request
        // carries its range.
        CacheEntry request = new CacheEntry.Builder("Project", "stabilized", clip.getPath())
                .setVersion(720).setTimestamp(start).setLastAccess(end).build();
        client.convertFull(request, new ProgressTask<String, Integer, Integer>() {
            @Override
            public void handleSuccess(String path) {
                outcome.set(path);
            }

            @Override
            public void handleError(Integer code) {
                outcome.set(code);
            }

            @Override
            public void onProgress(Integer progress) {
            }
        });
        // Waits at most 200 rounds of 25 ms, about 5 s; each idle runs the callbacks the service
        // has posted to the main looper.
        for (int i = 0; i < 200 && outcome.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    private static File findStbl(File dir) {
        // listFiles returns null for a path that is not a directory or cannot be read, so a
        // missing folder gives null.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return null;
        }
        // The search is depth-first and returns the first .stbl file found, in the order listFiles
        // gives.
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findStbl(f);
                if (found != null) {
                    return found;
                }
            } else if (f.getName().endsWith(".stbl")) {
                return f;
            }
        }
        return null;
    }
}
