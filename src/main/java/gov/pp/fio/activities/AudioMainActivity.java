/*
 * Lets the user attach audio to a report, either by recording it in another screen or by picking
 * an existing track from the device's audio media store. Each button first gathers the runtime
 * permissions not yet granted and, if any are missing, asks for them instead of going on. A picked
 * track is resolved to a file path through a content query, kept in finalFile, and handed to
 * ReportActivity as the "audio" extra. The class also carries an ffmpeg task that converts
 * finalFile to an MP3 on external storage while holding a wake lock, then opens ReportActivity
 * with the output path. It also holds helpers that rotate a bitmap according to its EXIF
 * orientation tag.
 */
package gov.pp.fio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import gov.pp.fio.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 This page allows user to choose to record audio or choose audio from gallery to attach it to a report
 **/
public class AudioMainActivity extends AppCompatActivity{

    Button chooseFromGallery, recordAudio;
    ImageView backPassport;
    /**
     * Set when a gallery pick resolves, and read by AudioTranscodingBackground when that task is
     * constructed, so it must be assigned before the task is created.
     */
    private File finalFile;
    /**
     * Request codes that tell this screen's permission request and activity results apart;
     * onActivityResult checks only GALLERY_REQUEST.
     */
    private final static int REQUEST_PERMISSIONS=10, CAMERA_REQUEST=100, GALLERY_REQUEST = 200;
    private Uri tempURI;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_audio_upload);

        backPassport = findViewById(R.id.backPassport);
        backPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        chooseFromGallery = findViewById(R.id.gallery);
        recordAudio = findViewById(R.id.takePicture);

        recordAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists what recording needs. Only the entries not yet granted are collected
                // below, so an empty list means everything is already allowed.
                String[] neededPermissions={Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK};
                List<String> allNeededPermissions=new ArrayList<>();

                for (String permission : neededPermissions) {
                    if (ContextCompat.checkSelfPermission(AudioMainActivity.this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        allNeededPermissions.add(permission);
                    }
                }

                if (allNeededPermissions.isEmpty()) {
                    openAudioRecordActivity();
                } else {
                    // Asks only for the missing permissions, under REQUEST_PERMISSIONS, instead of
                    // opening the recorder in this handler.
                    String[]  perms=allNeededPermissions.toArray(new String[allNeededPermissions.size()]);

                    ActivityCompat.requestPermissions(AudioMainActivity.this,
                            perms,
                            REQUEST_PERMISSIONS);
                }

            }
        });

        chooseFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same check as for recording, with CAMERA as the first entry; galleryRequest runs
                // only when every listed permission is already granted.
                String[] neededPermissions={Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK};

                List<String> allNeededPermissions=new ArrayList<>();

                for (String permission : neededPermissions) {
                    if (ContextCompat.checkSelfPermission(AudioMainActivity.this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        allNeededPermissions.add(permission);
                    }
                }

                if (allNeededPermissions.isEmpty()) {
                    galleryRequest();
                } else {
                    String[] perms=allNeededPermissions.toArray(new String[allNeededPermissions.size()]);

                    ActivityCompat.requestPermissions(AudioMainActivity.this,
                            perms,
                            REQUEST_PERMISSIONS);
                }
            }
        });

    }

    public void openAudioRecordActivity() {
        Intent audioRecordActivity = new Intent(AudioMainActivity.this, VoiceUploadActivity.class);
        startActivity(audioRecordActivity);
    }

    private void galleryRequest(){


        // ACTION_PICK over the external audio collection lets the user choose one track; the
        // chosen content URI comes back in onActivityResult under GALLERY_REQUEST.
        Intent gallery = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, GALLERY_REQUEST);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes are ignored, and the user stays on
        // this screen.
        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK ) {

            Uri selectedAudio = data.getData();
            Cursor c = null;

            try {
                // Projects only the DATA column, which holds the track's file-system path rather
                // than its content URI.
                String[] filePath = { MediaStore.Audio.Media.DATA };
                c = getContentResolver().query(selectedAudio, filePath,
                        null, null, null);
                // A null cursor, an empty result or a null path throws here and is caught below:
                // the cursor is closed, the user is told, and stays on this screen.
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String audioPath = c.getString(columnIndex);
                c.close();

                finalFile = new File(audioPath);

                Intent reportIntent = new Intent(this, ReportActivity.class);
                // ReportActivity receives an absolute path string under the "audio" key, the same
                // key the transcoding task uses for its MP3 output.
                reportIntent.putExtra("audio", finalFile.getAbsolutePath());
                startActivity(reportIntent);


            } catch (Exception e) {
                e.printStackTrace();
                if (c != null) {
                    c.close();
                }
                Toast.makeText(this, getString(R.string.wrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a JPEG path named by the current millisecond under FIO_IncidentReporting/images on
     * external storage, creating the folder first; the file itself is not created. For example, a
     * clock reading of 1234 ms gives .../images/1234.jpg.
     */
    public String getFilename() {

        File path = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/images");
        if (!path.exists()) {
            path.mkdirs();
        }
        String timeStamp = String.valueOf(System.currentTimeMillis());
        return (path.getAbsolutePath() + "/" + timeStamp + ".jpg");
    }

    /**
     * Rotate an image if required.
     *
     * @param img           The image bitmap
     * @param selectedImage Image URI
     * @return The resulted Bitmap after manipulation
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        // Reads the orientation tag from the file at the URI's path, so the URI must point at a
        // readable local file. A missing tag counts as ORIENTATION_NORMAL, and the bitmap comes
        // back unchanged.
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three plain rotations are handled; flipped or transposed orientations fall to
        // default and are returned as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Creates a filtered, rotated copy and then recycles the input, so callers must not use the
     * bitmap they passed in afterwards. Rotating a 400x300 image by 90 gives a 300x400 result.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Converts finalFile to an MP3 with ffmpeg off the UI thread behind a blocking progress
     * dialog, then opens ReportActivity with the output path.
     */
    public class AudioTranscodingBackground extends AsyncTask<String, Integer, String> {


        Activity _act;
        AlertDialog progressDialog;
        File localMedia;
        /**
         * Field initializers run when the task is constructed. The work folder and output name are
         * fixed at that point, and commandStr captures finalFile as it is then.
         */
        String workFolder = getApplicationContext().getFilesDir()
                .getAbsolutePath() + "/";
        String mAudioFile = getOutputFilename();
        /**
         * -vn drops any video stream; the audio is encoded as 44.1 kHz stereo MP3 at 192 kbit/s.
         */
        String commandStr="ffmpeg -i "+finalFile+" -vn -ar 44100 -ac 2 -ab 192k -f mp3 /"+mAudioFile;

        public AudioTranscodingBackground(Activity context, File localMedia) {
            _act = context;
            this.localMedia = localMedia;
        }

        /**
         * Names the output by local time to the second under FIO_IncidentReporting/compressed,
         * creating the folder first. A time of 09:05:07 ends the name in _090507.mp3, and two
         * tasks built within the same second get the same name.
         */
        public String getOutputFilename() {

            File path = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/compressed");
            if (!path.exists()) {
                path.mkdirs();
            }

            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeStamp = sdf.format(date.getTime());
            return (path.getAbsolutePath() + "/" + timeStamp + ".mp3");
        }

        @Override
        protected void onPreExecute() {

            this.progressDialog = new ProgressDialog(AudioMainActivity.this);
            this.progressDialog.setMessage(getString(R.string.please_wait));
            // The dialog cannot be cancelled, so the user cannot dismiss it while ffmpeg runs;
            // onPostExecute is what closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... paths) {

            try {
                PowerManager powerManager = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off for the whole
                // conversion.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
                wakeLock.acquire();
                LoadJNI vk = new LoadJNI();

                try {
                    // The command string is converted by GeneralUtils before the native run.
                    // Validation errors and any other Throwable are logged, not rethrown, so
                    // mAudioFile is still returned even if the conversion failed.
                    vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());

                } catch (CommandValidationException e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                } catch (Throwable e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                } finally {
                    // The finally block releases the lock on every path out of the run; isHeld
                    // guards against releasing a lock that is no longer held.
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    else {
                        Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                    }
                }
                return mAudioFile;

            } catch (Exception e) {

                e.printStackTrace();
                // An exception before the run, for example while creating the wake lock, yields an
                // empty string, which onPostExecute still forwards as the "audio" extra.
                return "";
            }

        }

        @Override
        protected void onPostExecute(String audioURI) {

            // Runs on the UI thread after doInBackground; the dialog is dismissed before
            // navigation whether or not the conversion succeeded.
            progressDialog.dismiss();
            Intent intent = new Intent(AudioMainActivity.this, ReportActivity.class);
            intent.putExtra("audio", audioURI);
            startActivity(intent);
        }


    }
}
