/*
 * Gets a video from the camera or the gallery, recompresses it with ffmpeg in the background and
 * hands the result to ReportActivity. Both buttons check the same six permissions and open the
 * camera or picker only when all of them are granted. The chosen file is kept in the mediaFile
 * field, which is set when the capture file is named or from the gallery result. onActivityResult
 * then starts a TranscodingBackground task that reads that field when the task is constructed. The
 * task yields the compressed path, or the original one if ffmpeg fails, and sends it on with the
 * sign-language flag.
 */
package gov.pp.fio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.loader.LoadJNI;

import gov.pp.fio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoUploadActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 10;
    private Uri fileUri;
    Button captureVideo;
    /**
     * Set when the activity is opened with a "sign_lang" extra, and forwarded to ReportActivity as
     * a boolean extra of the same name.
     */
    boolean signLanguage = false;
    /**
     * The current source video; TranscodingBackground builds its ffmpeg input argument from this
     * field, so it must be set before the task is created.
     */
    private File mediaFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload);
        ImageView backPassport = findViewById(R.id.backPassport);
        backPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getIntent().hasExtra("sign_lang")){
            TextView textView = findViewById(R.id.sign_lang);
            textView.setVisibility(View.VISIBLE);
            signLanguage = true;
        }
        captureVideo = findViewById(R.id.captureVideo);
        selectGalleryVideo = findViewById(R.id.videoGallery);

        selectGalleryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK};
                List<String> remainingPermissions = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(VideoUploadActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        remainingPermissions.add(permission);
                    }
                }

                // If any permission is still missing, it is requested and this tap ends without
                // opening the picker; the user has to tap again once the permissions are granted.
                if (remainingPermissions.isEmpty()) {
                    galleryRequest();
                } else {
                    String[] permissionsArray = remainingPermissions.toArray(new String[remainingPermissions.size()]);
                    ActivityCompat.requestPermissions(VideoUploadActivity.this, permissionsArray, REQUEST_PERMISSIONS);
                }
            }
        });
        captureVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK};
                List<String> remainingPermissions = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(VideoUploadActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        remainingPermissions.add(permission);
                    }
                }

                // Same check as the gallery button, but it leads to recordVideo and the camera.
                if (remainingPermissions.isEmpty()) {
                    recordVideo();
                } else {
                    String[] permissionsArray = remainingPermissions.toArray(new String[remainingPermissions.size()]);
                    ActivityCompat.requestPermissions(VideoUploadActivity.this, permissionsArray, REQUEST_PERMISSIONS);
                }
            }
        });

    }
    Button selectGalleryVideo;

    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int GALLERY_REQUEST = 100;

    private void galleryRequest() {
        // ACTION_PICK on the external video collection returns a content URI, which
        // onActivityResult resolves to a file path.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
    }

    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // start the Video Capture Intent
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
        // Null means no output file exists: either the folder could not be created, or the stored
        // language is neither "en" nor "ar" and no file has been chosen yet. In that case no
        // capture starts.
        if (fileUri == null) {
            return;
        }
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Quality 1 asks for high quality; the size cap of 52428800 bytes is 50 × 1024 × 1024, and
        // the duration cap is 50 seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 52428800L);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 50);
        // Lets the camera app open the FileProvider URI it is given.
        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Create a file Uri for saving a video, or null when there is no file to save it in
     */
    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared under that authority, or getUriForFile fails.
        return file == null ? null : FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
    }

    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Create a File for saving a video
     */
    private File getOutputMediaFile(int type) {

        // Captures are saved under FIO_IncidentReporting/videos on external storage.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/FIO_IncidentReporting/videos");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Toast.makeText(this, "Failed to create directory MyCameraVideo.",
                        Toast.LENGTH_LONG).show();
                return null;
            }
        }

        // Create a media file name
        Date date = new Date();
        // Names use the current time in yyyyMMdd_HHmmss form, so captures made in different
        // seconds get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("language","");
        // Only "en" and "ar" name a new file. "en" uses the timestamp, and "ar" always uses
        // video.mp4, so each capture overwrites the last one. For any other value, mediaFile keeps
        // its earlier value, which is null before the first capture or pick.
        if (language.equalsIgnoreCase("en")){
            mediaFile = new File(mediaStorageDir.getAbsolutePath()+"/"+timeStamp+".mp4");
        }else if (language.equalsIgnoreCase("ar")){
            mediaFile = new File(mediaStorageDir.getAbsolutePath()+"/"+"video.mp4");
        }
        return mediaFile;
    }

    /**
     * Receives the result of the camera or the gallery picker
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if the result is a captured video
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            // The camera wrote to the file chosen in getOutputMediaFile, so the task reads
            // mediaFile rather than anything in the returned intent.
            if (resultCode == RESULT_OK) {
                // Video captured and saved to fileUri specified in the Intent
                new TranscodingBackground(this, mediaFile).execute();
            } else if (resultCode == RESULT_CANCELED) {
                // User cancelled the video capture
                Toast.makeText(this, "User cancelled the video capture.",
                        Toast.LENGTH_LONG).show();
            } else {
                // Video capture failed, advise user
                Toast.makeText(this, "Video capture failed.",
                        Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == GALLERY_REQUEST){
            if (resultCode == RESULT_OK){
                // The content URI is resolved to a filesystem path through the DATA column,
                // because ffmpeg needs a path for its -i argument; the query must return at least
                // one row for this to work.
                Uri contentUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = VideoUploadActivity.this.getContentResolver().query(contentUri, projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String selectedVideoPath = cursor.getString(columnIndex);
                File file = new File(selectedVideoPath);
                cursor.close();
                // Replaced before the task is built, because the task copies this field into its
                // command when it is constructed.
                mediaFile = file;
                new TranscodingBackground(this, mediaFile).execute();
            }
        }
    }

    /**
     * Runs ffmpeg through LoadJNI off the main thread while a non-cancelable dialog is shown. All
     * of its fields, including the command, are computed at construction. Because field
     * initializers cannot see the constructor parameter, the command's input is the outer
     * mediaFile field, and the parameter is only stored in localMedia.
     */
    public class TranscodingBackground extends AsyncTask<String, Integer, String> {

        Activity _act;
        File localMedia;
        public TranscodingBackground(Activity act, File mediaFile) {
            _act = act;
            localMedia = mediaFile;
        }
        /**
         * Computed when the task is constructed, so the output name uses the creation time; the
         * call also creates the compressed folder if it is missing.
         */
        String mVideoFile = getOutputFilename();


        /**
         * The app's private files directory with a trailing slash, passed with the command to
         * LoadJNI's run. The command scales to 480x800 at 25 fps with x264 (ultrafast preset, CRF
         * 24) and stereo AAC at 22050 Hz, and -y overwrites an existing output file.
         */
        String workFolder = getApplicationContext().getFilesDir().getAbsolutePath()+"/";
        // One argument each, so a path with a space stays one argument
        String[] command = {"ffmpeg", "-y", "-i", String.valueOf(mediaFile), "-strict", "experimental", "-s", "480x800", "-r", "25",
                "-vcodec", "libx264", "-preset", "ultrafast", "-crf", "24", "-acodec", "aac", "-b", "150k", "-ab", "48000", "-ac", "2", "-ar", "22050", "/" + mVideoFile};
        /**
         * Declared as AlertDialog but holds a ProgressDialog, which is a subclass of it.
         */
        AlertDialog progressDialog;
        public String getOutputFilename() {
            File dir = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/compressed");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Date date = new Date();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
            return dir.getAbsolutePath()+"/"+timeStamp+".mp4";
        }

        protected void onPreExecute(){
            // Back cannot dismiss this dialog; onPostExecute closes it when the task finishes.
            progressDialog = new ProgressDialog(VideoUploadActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... paths) {
            try {
                PowerManager powerManager = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running if the screen turns off during
                // transcoding, and the finally block releases it whether ffmpeg succeeds or
                // throws.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
                wakeLock.acquire();
                LoadJNI vk = new LoadJNI();
                try {
                    vk.run(command, workFolder, getApplicationContext());
                } catch (CommandValidationException e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    // On any failure the original, uncompressed path is returned, so the report
                    // still receives a video.
                    return mediaFile.getAbsolutePath();
                } catch (Throwable e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    return mediaFile.getAbsolutePath();
                } finally {
                    // isHeld is checked first because releasing a reference-counted lock that is
                    // no longer held throws.
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    else {
                        Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                    }
                }
                // On success, the compressed path from getOutputFilename is returned.
                return mVideoFile;
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reached only when something outside the inner try throws, such as getting the wake
            // lock or releasing it; this path also falls back to the original file.
            return mediaFile.getAbsolutePath();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
        protected void onPostExecute(final String path) {
            //send to report activity
            progressDialog.dismiss();
            // This activity is not finished, so pressing back in ReportActivity returns here; the
            // path is either the compressed file or the original.
            Intent intent = new Intent(VideoUploadActivity.this, ReportActivity.class);
            intent.putExtra("sign_lang", signLanguage);
            intent.putExtra("video", path);
            startActivity(intent);
        }
    }
}
