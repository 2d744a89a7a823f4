/*
 * Records a voice clip from the microphone into an audio folder on external storage and passes its
 * path on to ReportActivity. The start button checks five permissions. When all are granted, it
 * disables itself, enables stop, and starts a MediaRecorder and a chronometer; when any are
 * missing, it only asks for them. The stop button repeats the same check, then stops and releases
 * the recorder, shows the clip's file name and elapsed time, and reveals the Next button that
 * sends the path. The recorder and the fileName path are shared by these steps, and onPause stops
 * a recording that is still running.
 */
package gov.pp.fio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import gov.pp.fio.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceUploadActivity extends AppCompatActivity {

    /**
     * Next button that opens ReportActivity with the clip path; startRecording hides it and a
     * successful stop shows it again.
     */
    Button reportButton;
    /**
     * Non-null only between the start of a recording and the end of stopRecording, so onPause uses
     * it as the sign that a recording is running.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Absolute path of the latest clip, replaced on each start and kept after stop so Next can
     * send it.
     */
    private String fileName = null;
    private int lastProgress = 0;
    private Handler mHandler = new Handler();
    private boolean isPlaying = false;
    /**
     * Request code passed with both permission requests.
     */
    private static final int REQUEST_PERMISSIONS = 10;
    private Toolbar toolbar;
    private Chronometer chronometer;
    private TextView filename, duration;
    private ImageView voiceRecordStart, voiceRecordStop;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_voice);


        filename = findViewById(R.id.filename);
        duration = findViewById(R.id.duration);
        ImageView backPassport = findViewById(R.id.backPassport);
        backPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        voiceRecordStart = findViewById(R.id.voiceRecordStart);
        voiceRecordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stop button checks this same list of five permissions.
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK

                };

                List<String> listPermissionsNeeded = new ArrayList<>();

                // Only permissions not yet granted are collected, so the system prompt asks just
                // for those; if only RECORD_AUDIO is missing, the array below holds that one
                // entry.
                for (String p : permissions) {
                    int result = ContextCompat.checkSelfPermission(VoiceUploadActivity.this, p);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        listPermissionsNeeded.add(p);
                    }
                }
                // With everything granted the buttons are toggled before recording begins; if
                // recording then fails, startRecording restores them. With anything missing, this
                // tap only shows the request and records nothing.
                if (listPermissionsNeeded.isEmpty()) {
                    prepareforRecording();
                    startRecording();
                } else {
                    String[] str = new String[listPermissionsNeeded.size()];
                    listPermissionsNeeded.toArray(str);
                    ActivityCompat.requestPermissions(VoiceUploadActivity.this, str, REQUEST_PERMISSIONS);
                }

            }
        });

        voiceRecordStop = findViewById(R.id.voiceRecordStop);
        // Stop starts disabled, so its click listener cannot reach stopRecording before a recorder
        // exists.
        voiceRecordStop.setEnabled(false);
        voiceRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK

                };

                List<String> listPermissionsNeeded = new ArrayList<>();

                for (String p : permissions) {
                    int result = ContextCompat.checkSelfPermission(VoiceUploadActivity.this, p);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        listPermissionsNeeded.add(p);
                    }
                }
                // Stop is disabled first; stopRecording then re-enables start, so only start is
                // active afterwards.
                if (listPermissionsNeeded.isEmpty()) {
                    prepareforStop();
                    stopRecording();
                } else {
                    String[] str = new String[listPermissionsNeeded.size()];
                    listPermissionsNeeded.toArray(str);
                    ActivityCompat.requestPermissions(VoiceUploadActivity.this, str, REQUEST_PERMISSIONS);
                }
            }
        });
        reportButton = findViewById(R.id.voiceNext);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VoiceUploadActivity.this, ReportActivity.class);
                // fileName stays null until the first recording starts. startRecording hides this
                // button and stopRecording shows it again once the clip is saved.
                intent.putExtra("audio", fileName);
                startActivity(intent);
            }
        });

        chronometer = findViewById(R.id.chronometerTimer); // initiate a chronometer
        // A base of now makes the timer read zero before any recording; startRecording resets it
        // again when recording actually begins.
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * Disables start so a second recorder cannot be opened while one runs; only a failure in
     * startRecording turns it back on.
     */
    private void prepareforRecording() {

        voiceRecordStart.setEnabled(false);
        voiceRecordStop.setEnabled(true);

    }

    private void startRecording() {
        voiceRecordStop.setEnabled(true);
        // A Next button left visible from an earlier clip is hidden and the old name and duration
        // are cleared, so a new recording is never shown with the previous file's details.
        if (reportButton.getVisibility() == View.VISIBLE) {
            reportButton.setVisibility(View.GONE);
            filename.setText("");
            duration.setText("");
        }

        // MediaRecorder needs the audio source, then the output format, then the output file and
        // encoder, before prepare and start; this sequence follows that order.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // mkdirs also creates any missing parent folder on the first recording.
        File direct = new File(Environment.getExternalStorageDirectory().getPath() + "/FIO_IncidentReporting/audio");

        if (!direct.exists()) {
            direct.mkdirs();
        }

        // The current time in milliseconds names the file, so each recording gets a new file
        // instead of overwriting the last one.
        fileName = direct + "/" + System.currentTimeMillis() + ".mp3";

        mRecorder.setOutputFile(fileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // If prepare or start throws, the recorder is released and the buttons go back to the
        // state before recording; the chronometer does not start.
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            voiceRecordStart.setEnabled(true);
            voiceRecordStop.setEnabled(false);
            Toast.makeText(this, "Recording failed.", Toast.LENGTH_SHORT).show();
            return;
        }

        lastProgress = 0;
        // The timer is reset and started only after the recorder starts, so its reading tracks the
        // length of the audio.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    private void stopRecording() {
        // If stop() throws, the catch skips the duration text and the saved file's name and Next
        // button, but the recorder is still released and the UI reset below still runs.
        try {
            mRecorder.stop();
            // Read before the chronometer is stopped below, so it holds the elapsed time shown at
            // the moment of stopping, such as 01:23.
            duration.setText(chronometer.getText());
            Toast.makeText(this, "Recording saved successfully.", Toast.LENGTH_SHORT).show();
            File file = new File(fileName);
            filename.setText(file.getName());
            reportButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Recording failed.", Toast.LENGTH_SHORT).show();
        } finally {
            mRecorder.release();
        }
        mRecorder = null;
        chronometer.stop();
        // Resetting the base makes the idle display return to zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        voiceRecordStart.setEnabled(true);
        voiceRecordStop.setEnabled(false);

    }


    /**
     * Only disables stop; stopRecording re-enables start once the recorder is released.
     */
    private void prepareforStop() {
        voiceRecordStop.setEnabled(false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and saves the recording as the stop button does when the activity leaves the
        // foreground; stopRecording nulls the recorder so this block does not run again for it.
        if (mRecorder != null) {
            prepareforStop();
            stopRecording();
        }
    }


}
