package com.en.creative.video.editing.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import app.core.editor.ui.StorageLocation;
import app.editor.actioneffect.EditorProjects;
import app.export.settings.ExportPreset;

/**
 * Produce: the editor's produce action opens ProduceActivity on the saved project, with
 * the resolutions the device can encode; a chosen resolution sets the project's output size and
 * is kept for the next produce. A movie that cannot be copied to the SD card ends in the export
 * error, not in a success, and the time it took is counted from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProduceActivityTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void editorProduceOpensWithTheChosenResolution() throws Exception {
        EditorActivity editor = projects.open(null);
        editor.produce();
        Intent produceIntent = shadowOf(editor).getNextStartedActivity();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class, produceIntent).setup().get();
        EditorProjects.drain();

        // A phone that has not shown 1080p encoding offers no 1080p choice.
        assertEquals(View.INVISIBLE, produce.findViewById(R.id.profile_1080p).getVisibility());
        produce.findViewById(R.id.profile_480p).performClick();
        TextView text = produce.findViewById(R.id.produceResolutionText);
        assertTrue(text.getText().toString().contains(produce.getString(R.string.produce_resolution_SD)));
        assertEquals(ExportPreset.SD, ExportPreset.load());
        assertEquals(480, Math.min(produce.project.getOutputWidth(), produce.project.getOutputHeight()));
    }

    @Test
    public void aFailedCopyToTheSdCardIsAnErrorNotASuccess() throws Exception {
        ProduceActivity produce = openFromTheEditor();
        int successes = produce.settings.producedSuccessCount.getValue();
        // The movie is made, but the card's document can no longer be opened.
        produce.outputFile = File.createTempFile("movie", ".mp4");
        Files.write(produce.outputFile.toPath(), new byte[] {1, 2, 3});
        produce.outputUri = Uri.parse("content://com.android.externalstorage.documents/document/gone.mp4");

        ProduceListener.CopyTask copy = new ProduceListener(produce).new CopyTask();
        copy.onPostExecute(copy.doInBackground());
        EditorProjects.drain();

        assertEquals(successes, produce.settings.producedSuccessCount.getValue());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(produce.getString(R.string.cannot_produce_movie_io_error)));
    }

    @Test
    public void anSdCardExportWithoutItsDocumentIsTimedFromItsStart() throws Exception {
        ProduceActivity produce = openFromTheEditor();
        // A mounted card is chosen, but no document can be made on it.
        ShadowEnvironment.setExternalStorageState(StorageLocation.EXTERNAL_MOUNTED.getMountRoot(), Environment.MEDIA_MOUNTED);
        produce.storageLocation = StorageLocation.EXTERNAL_MOUNTED;
        produce.outputFile = File.createTempFile("movie", ".mp4");
        ProduceListener listener = new ProduceListener(produce);

        listener.onExportStarted();
        listener.onPrepared();
        listener.onFinished();
        EditorProjects.drain();

        assertTrue(ShadowLog.getLogsForTag("FlurryAgentUtils").stream().anyMatch(l -> l.msg.equals("logEvent() - duration = <3s")));
    }

    /** The produce screen as the editor's produce action opens it. */
    private ProduceActivity openFromTheEditor() throws Exception {
        EditorActivity editor = projects.open(null);
        editor.produce();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        EditorProjects.drain();
        return produce;
    }
}
