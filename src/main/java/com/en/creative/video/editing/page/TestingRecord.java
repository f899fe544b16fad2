/*
 * Records WAV audio from three buttons and hands each finished recording to the media scanner.
 * Start checks the RECORD_AUDIO permission and requests it when missing; startRecording then
 * prepares the recorder, and setRecordRange starts it. Permission results come back through
 * onRequestPermissionsResult with request code 1. The recorder reports back through
 * RecordListener, whose onFileSaved stores the path in pendingFile. Stop halts the recorder and
 * Save only scans; both post scanFile, which passes pendingFile to the MediaScannerConnection
 * opened in onCreate and closed in onDestroy.
 */
package com.en.creative.video.editing.page;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.FileLogger;
import app.audio.recorder.WavRecorder;

public class TestingRecord extends AppCompatActivity {

    private static final String TAG = TestingRecord.class.getSimpleName();

    private WavRecorder recorder;
    private RecordListener listener;

    /**
     * Start of the range that startRecording passes to setRecordRange, where it is stored in
     * recordStart.
     */
    private final long minDuration = 0;
    /**
     * 30 * 1000000 is int arithmetic giving 30,000,000, which fits in an int before widening to
     * long; it becomes recordEnd and recordLimit.
     */
    private final long maxDuration = 30 * 1000000;

    private MediaScannerConnection scanner;

    private Button startButton;
    private Button stopButton;
    private Button saveButton;
    /**
     * Path reported by the recorder's onFileSaved that still awaits a media scan; null when there
     * is none, and cleared by a successful scan or by a new recording.
     */
    private String pendingFile = null;

    private long recordStart = 0;
    private long recordEnd = 0;
    private long recordLimit = 0;

    /**
     * Does nothing when the recorder is missing or already idle, so Stop can be pressed at any
     * time.
     */
    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        if (recorder.isRecording()) {
            recorder.stop();
        }
    }

    /**
     * Converts an amplitude to decibels: p / p0 reduces to amp, so the value is 20 * log10(amp),
     * e.g. 1000 gives 60 and 32767 gives about 90.3, truncated to 90; an amplitude of zero or
     * below stays at 0.
     */
    private void updateAmplitude(int amp) {
        int valueDB = 0;
        if (amp > 0) {
            double ref_pressure = 1.0;
            double p0 = ref_pressure * 32767.0;
            double p = p0 * amp;
            valueDB = (int) (20.0 * Math.log10(p / p0));
        }
        int progress = valueDB;
        // Clamps the decibel value to the range 0 through 90.
        progress = Math.min(Math.max(progress, 0), 90);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testing_record);

        startButton = (Button) findViewById(R.id.btn_start_record);
        stopButton = (Button) findViewById(R.id.btn_stop_record);
        saveButton = (Button) findViewById(R.id.btn_save_record);

        // The listener is registered before any button can start the recorder, so each callback
        // from a recording reaches this activity.
        listener = new RecordListener();
        recorder = new WavRecorder();
        recorder.addListener(listener);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO, both branches request it with code 1 and recording waits
                // for onRequestPermissionsResult; with it, recording starts at once.
                if (ContextCompat.checkSelfPermission(TestingRecord.this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TestingRecord.this,
                            Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(TestingRecord.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1);
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(TestingRecord.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1);
                    }
                } else {
                    startRecording();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder is stopped before the scan is posted; if the file path has not
                // arrived yet, scanFile finds nothing to scan.
                stopRecording();
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanFile();
                    }
                });
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanFile();
                    }
                });
            }
        });

        // scanFile skips the scan while this connection is not yet established.
        connectScanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A cancelled request gives empty results and a denied one fails the first check; in
            // both cases nothing happens and the activity stays open.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission is checked again before recording; if that check fails the
                    // activity finishes.
                    if (ContextCompat.checkSelfPermission(TestingRecord.this,
                            Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(TestingRecord.this, "Permission granted", Toast.LENGTH_SHORT).show();
                        startRecording();
                    } else {
                        Toast.makeText(TestingRecord.this, "No permission granted", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                return;
            }
        }
    }

    private void scanFile() {
        // Stop may come before the recorder reports its file; Save then scans it.
        if (hasPendingFile()) {
            // An unconnected scanner leaves pendingFile set, so a later Save can retry the same
            // path.
            if (scanner != null && scanner.isConnected() == true) {
                scanner.scanFile(pendingFile, null);
                pendingFile = null;
            }
        }
    }

    private boolean hasPendingFile() {
        return pendingFile != null;
    }

    private void setPendingFile(String path) {
        pendingFile = path;
    }

    private void setRecordRange(long start, long end) {

        if (recorder == null) {
            return;
        }

        // Clears any unscanned path from the previous recording before the new one starts.
        pendingFile = null;

        recordStart = start;
        recordEnd = end;

        // The limit equals the end of the range, 30,000,000 with the values that startRecording
        // passes.
        recordLimit = recordEnd;
        recorder.start();
    }

    /**
     * Receives recorder callbacks; amplitude values and file paths go through App.runOnUiThread
     * before they touch activity state.
     */
    class RecordListener implements WavRecorder.RecordingListener {

        @Override
        public void onAmplitude(final int amplitude) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAmplitude(amplitude);
                }
            });
        }

        @Override
        public void onDuration(final long duration) {
        }

        @Override
        public void onFileSaved(final String pathTracks) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPendingFile(pathTracks);
                }
            });
        }

        @Override
        public void onStatus(WavRecorder.RecordStatus status) {
            // Logs the same fixed message whatever status is reported.
            FileLogger.debug(TAG, "onAudioRecordError");
        }
    }

    /**
     * Creates the scanner connection and connects it; the connection completes asynchronously,
     * which is why scanFile checks isConnected.
     */
    private void connectScanner() {
        scanner = new MediaScannerConnection(
                this, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                 Log.v(TAG, "Connected to Media Scanner Service");
            }

            public void onScanCompleted(String path, final Uri uri) {
            }
        });
        scanner.connect();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner's service connection before the activity goes away.
        if (scanner != null) {
            scanner.disconnect();
        }
        super.onDestroy();
    }

    private void startRecording() {
        // Prepare gets the application context, or null when no base context is attached; a false
        // result shows an error toast and nothing is started.
        if (recorder.prepare(getBaseContext() != null ? getApplicationContext() : null) == false) {
            App.showShortToastRes(R.string.text_message_error_setup_audio_recorder);
            return;
        }

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the recorder through setRecordRange with the 0 to 30,000,000 range.
                setRecordRange(minDuration, maxDuration);
            }
        });
    }
}
