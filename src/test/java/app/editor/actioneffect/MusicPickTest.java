package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.AudioPickerDialog;
import com.en.creative.video.editing.page.mediapicker.AudioPickerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.database.DatabaseProvider;
import app.download.LocalServerProcess;
import app.res.drawable.StorageDirs;
import app.settings.AppSettings;
import app.timeline.MusicTrack;
import app.timeline.Project;
import app.ui.list.model.SoundPickerAdapter;

/**
 * In the editor, the audio panel's music switch opens the audio picker; a song of the
 * device's music (MediaStore) picked from its album lands on track 2, is seen there in the track
 * panel, and stays in the saved project; the sound add button opens it on the sound effects,
 * one of the server's is downloaded (and decrypted) there, and, picked under Downloaded, lands on
 * track 4, the clip's own sound left as it was, and keeps its level when the panel is opened again;
 * deleted in the sound track panel, it is gone, and a sound picked then joins at that level; a
 * level moved after the sound track panel is the sound's, and leaves the clip's own volume be; a
 * sound whose preview cannot load shows stopped again; an album whose songs cannot all be read
 * lists none.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPickTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    /** The device's MediaStore, holding one song. */
    public static class DeviceMusic extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "title",
                    "mime_type", "_size", "duration", "date_modified", "bucket_display_name"});
            rows.addRow(new Object[]{7, path, "song.wav", "song", "audio/wav", new File(path).length(), 2000,
                    1, "Music"});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The device's MediaStore, whose read of an album's songs fails after the first song. */
    public static class FailingMusic extends DeviceMusic {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor songs = super.query(uri, projection, selection, args, order);
            return selection == null ? songs : new CursorWrapper(songs) {
                @Override public boolean moveToNext() {
                    if (getPosition() >= 0) {
                        throw new IllegalStateException("media store closed");
                    }
                    return super.moveToNext();
                }
            };
        }
    }

    @Test
    public void pickedSongBecomesTheBackgroundMusic() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music/song.wav");
        song.getParentFile().mkdirs();
        writeWav(song, 2);
        DeviceMusic.path = song.getPath();
        // What the device's extractor, metadata reader and raw audio decoder say of a WAV.
        MediaFormat pcm = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1);
        pcm.setLong(MediaFormat.KEY_DURATION, 2000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), pcm, new byte[32000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getPath()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(pcm).build())
                .build());
        Robolectric.buildContentProvider(DeviceMusic.class).create(MediaStore.AUTHORITY);

        // The picker reopens on the tab the user left it on: the device's music.
        new AppSettings().setAudioPickerPage(2);
        // The device music tab lists the song's folder as an album.
        pickFirst(R.id.audioPanelBackgroundMusicSwitch);
        // The music switch now opens the track the song is on; applying there comes back.
        projects.click(R.id.audioPanelBackgroundMusicSwitch);
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        Project saved = applyAndRead();
        assertEquals(1, saved.getClipCount(2));
        assertEquals(song.getPath(), ((MusicTrack) saved.getClip(2, 0).getClip()).getTitle());
        projects.close();
    }

    /** An album whose songs cannot all be read lists none of them, and its list is told so. */
    @Test
    public void albumWhoseSongsFailToReadListsNone() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music/song.wav");
        song.getParentFile().mkdirs();
        writeWav(song, 2);
        DeviceMusic.path = song.getPath();
        Robolectric.buildContentProvider(FailingMusic.class).create(MediaStore.AUTHORITY);
        new AppSettings().setAudioPickerPage(2);
        AudioPickerFragment picker = openPicker(R.id.audioPanelBackgroundMusicSwitch);

        row(picker.recycler, 0).performClick();
        RecyclerView.Adapter<?> songs = picker.downloadAdapter.adapter;
        int[] told = {songs.getItemCount()};
        songs.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = songs.getItemCount();
            }
        });
        LocalServerProcess.await(() -> picker.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, songs.getItemCount());
        assertEquals(0, told[0]);
        projects.close();
    }

    @Test
    public void pickedSoundEffectLandsOnTrack4() throws Exception {
        LocalServerProcess.start();
        // A sound effect of the server's, from the first category of the sounds tab, downloaded.
        new AppSettings().setAudioPickerPage(0);
        AudioPickerFragment picker = openPicker(R.id.audioPanelSoundAdd);
        tap(picker.recycler, 0);
        View row = tap(picker.recycler, 0);
        SoundClip clip = (SoundClip) ((SoundPickerAdapter<?>.SoundItemHolder) picker.recycler.getChildViewHolder(row)).item;
        File wav = new File(StorageDirs.getDirectorZoneDir(clip.type), clip.artist + "/" + clip.name + ".wav");
        // What the device's metadata reader says of the WAV that the download decrypts to.
        ShadowMediaMetadataRetriever.addMetadata(wav.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        row.findViewById(R.id.audioItemDownload).performClick();
        LocalServerProcess.await(() -> DatabaseProvider.getSoundClipDao().queryByType(SoundLibrary.SoundType.DZ) != null);
        projects.close();

        // The downloaded sound effects, by category.
        new AppSettings().setAudioPickerPage(1);
        assertTrue(pickFirst(R.id.audioPanelSoundAdd).isDz);

        Project saved = applyAndRead();
        assertEquals(0, saved.getClipCount(2));
        assertEquals(wav.getPath(), ((MusicTrack) saved.getClip(4, 0).getClip()).getTitle());
        assertFalse(saved.getClip(4, 0).isMuted());
        // The clip's own sound stays as it was: on, at its volume.
        assertFalse(saved.getClip(0, 0).isMuted());
        assertEquals(1f, saved.getClip(0, 0).getVolume(), 0.001f);

        // Opened again, through the sound track panel and back, the level is the sound's own,
        // and the next Apply keeps it.
        projects.click(R.id.mainPanelAudioButton);
        projects.click(R.id.audioPanelSoundAdd);
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals("100", ((TextView) projects.editor.findViewById(R.id.audioPanelMixingSoundText)).getText().toString());
        applyAndRead();
        projects.click(R.id.mainPanelAudioButton);
        assertEquals(1f, applyAndRead().getClip(4, 0).getVolume(), 0.001f);
        // Sound effects, with a sound on track 4, opens its track panel: the sound deleted there
        // is gone from the project the audio panel's Apply saves.
        projects.click(R.id.mainPanelAudioButton);
        projects.click(R.id.audioPanelSoundAdd);
        ListView list = projects.editor.findViewById(R.id.audioTrackPanelList);
        EditorProjects.layOut(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        projects.click(R.id.audioTrackPanelDelete);
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals(0, applyAndRead().getClipCount(4));
        // A sound picked then joins at the level left.
        projects.click(R.id.mainPanelAudioButton);
        pickFirst(panelPicker(R.id.audioPanelSoundAdd));
        saved = applyAndRead();
        assertEquals(1, saved.getClipCount(4));
        assertEquals(1f, saved.getClip(4, 0).getVolume(), 0.001f);
        // Back from the sound track panel, the level moved is the sound's on Apply; the clip's
        // volume set then in its own panel stays through the audio panel's next Apply.
        projects.click(R.id.mainPanelAudioButton);
        projects.click(R.id.audioPanelSoundAdd);
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        AudioPanelsTest.drag(projects.editor.findViewById(R.id.audioPanelMixingSoundSeekBar), 50);
        assertEquals(0.5f, applyAndRead().getClip(4, 0).getVolume(), 0.001f);
        projects.click(R.id.mainPanelVolumeButton);
        AudioPanelsTest.drag(projects.editor.findViewById(R.id.seek_bar_volume), 40);
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        projects.click(R.id.mainPanelAudioButton);
        assertEquals(0.4f, applyAndRead().getClip(0, 0).getVolume(), 0.001f);
        projects.close();
    }

    @Test
    public void previewThatCannotLoadShowsTheSoundStopped() throws Exception {
        LocalServerProcess.start();
        new AppSettings().setAudioPickerPage(0);
        AudioPickerFragment picker = openPicker(R.id.audioPanelSoundAdd);
        tap(picker.recycler, 1);
        View row = tap(picker.recycler, 0);
        SoundClip clip = (SoundClip) ((SoundPickerAdapter<?>.SoundItemHolder) picker.recycler.getChildViewHolder(row)).item;
        // The network is down: the sound's preview cannot be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getAlbum()), new IOException("network down"));
        row.findViewById(R.id.audioItemPreview).performClick();
        LocalServerProcess.await(() -> picker.downloadAdapter.adapter.playingPosition < 0);
        // The row shows it stopped, offering the preview again.
        assertEquals(View.GONE, row.findViewById(R.id.audioItemStop).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.audioItemPreview).getVisibility());
        projects.close();
    }

    /**
     * In the editor's audio panel, taps button, and in the picker it opens, the first album or
     * category, then its first item's add button. Returns the picker.
     */
    private AudioPickerFragment pickFirst(int button) throws Exception {
        return pickFirst(openPicker(button));
    }

    /** In picker, taps the first album or category, then its first item's add button. */
    private AudioPickerFragment pickFirst(AudioPickerFragment picker) throws Exception {
        tap(picker.recycler, 0);
        tap(picker.recycler, 0).findViewById(R.id.audioItemAdd).performClick();
        EditorProjects.drain();
        return picker;
    }

    /** Opens the editor, its audio panel, and taps button there. Returns the picker it opens. */
    private AudioPickerFragment openPicker(int button) throws Exception {
        projects.open(null);
        projects.click(R.id.mainPanelAudioButton);
        return panelPicker(button);
    }

    /** In the open audio panel, taps button. Returns the picker it opens. */
    private AudioPickerFragment panelPicker(int button) throws Exception {
        projects.click(button);
        AudioPickerDialog dialog = null;
        for (androidx.fragment.app.Fragment f : projects.editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioPanelFragment) {
                dialog = (AudioPickerDialog) f.getChildFragmentManager().findFragmentByTag("AudioPanelPicker");
            }
        }
        assertNotNull(dialog);
        EditorProjects.drain();
        return dialog.getAudioPickerFragment();
    }

    /** Applies the audio panel and reads the project the editor saved. */
    private Project applyAndRead() throws Exception {
        shadowOf(projects.editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        return app.project.ProjectManager.readProject(
                new File(app.project.ProjectManager.projectsDir, projects.summary.file));
    }

    /** Waits for the list's first rows, lays it out and taps the row at position. */
    private static View tap(RecyclerView list, int position) throws Exception {
        View row = row(list, position);
        row.performClick();
        EditorProjects.drain();
        return row;
    }

    /** Waits for the list's first rows, lays it out and gives the row at position. */
    private static View row(RecyclerView list, int position) throws Exception {
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 250 && holder == null; i++) {
            EditorProjects.drain();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(holder);
        return holder.itemView;
    }

    /** A mono 16-bit 8 kHz WAV of the given seconds of silence. */
    private static void writeWav(File file, int seconds) throws Exception {
        int data = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
