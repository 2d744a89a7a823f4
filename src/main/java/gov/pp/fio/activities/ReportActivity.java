/*
 * Builds and sends a single incident report of one kind: photos, videos, an audio clip or a web
 * link. The input comes either from another app's share intent or from extras set by this app's
 * own screens. onCreate stores the kind in incidentType and copies shared media into local files.
 * Videos, and audio in some formats, are re-encoded with ffmpeg on a background task before the
 * preview appears, while photos are drawn by a background task that adds a rotate button to each
 * one. The fused location client keeps lat and lon current, and the report button passes the
 * gathered paths, the description and the location to ServerRequests. The server's answer arrives
 * in responseListener, which on success offers a callback request and then returns to the home
 * screen.
 */
package gov.pp.fio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import com.rilixtech.CountryCodePicker;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import gov.pp.fio.R;
import gov.pp.fio.server_utils.ResponseListener;
import gov.pp.fio.server_utils.ServerRequests;
import gov.pp.fio.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.aviran.cookiebar2.CookieBar;

/**
 * The four interfaces route two kinds of callback into this one activity: upload results arrive
 * through responseListener, and the Play services client's connect, failure and location events
 * arrive through the other three.
 */
public class ReportActivity extends AppCompatActivity implements ResponseListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Paths passed to the video upload. videoIntent appends to it, and so does a gallery pick
     * while incidentType is "video". When photos arrive through the "photo" extra, onCreate also
     * copies those photo paths into it.
     */
    ArrayList<String> videoList;
    ArrayList<String> tempListFile;
    TextView urlView, urlDescriptionView, urlDescriptionViewText;
    Button cancelIncident, cancelIncident1, addMore, reportIncident;
    ImageView retakeIncident;
    EditText descriptionView;
    LinearLayout linkView;
    /**
     * phoneNumber is read from preferences in onCreate and sent with analytics events and
     * feedback. incidentType picks the upload branch and is one of "photo", "video", "audio" or
     * "web_url", or null if onCreate matched none of them. appVersion is filled by rateForm.
     */
    String contactPhone, phoneNumber, incidentType, appVersion;
    File file;
    /**
     * Request codes that onActivityResult uses to tell results apart. GALLERY_REQUEST is shared by
     * the photo picker and the video picker, so the handler checks incidentType to decide which
     * list gets the picked path.
     */
    private static final int ADD_IMAGE = 100, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200, GALLERY_REQUEST = 300;
    CountryCodePicker ccp;
    RatingDialog ratingDialog;
    /**
     * Created as part of activity construction on the main thread, so mUpdateTimeTask, which is
     * posted to it, runs on the UI thread and may touch the seek bar.
     */
    Handler mHandler = new Handler();
    AppCompatEditText phone;
    ImageView playStart, playStop;
    SeekBar seek_bar;
    /**
     * Created in audioIntent, recreated by the stop button after a stop, and released in
     * onDestroy. It stays null for reports that are not audio, which is why every lifecycle method
     * checks it first.
     */
    MediaPlayer audioMediaPlayer;
    /**
     * Shared by the upload flow and ImageDisplay. Whichever of them finishes last dismisses the
     * dialog that is currently stored here.
     */
    ProgressDialog dialog;
    ImageView image;
    /**
     * Scratch bitmap overwritten by each preview decode and each rotation. Only the most recent
     * value is kept.
     */
    Bitmap bitmap;
    private String provider;
    Intent intent;
    /**
     * Remain 0.0 until the first fix reaches onLocationChanged. A report sent before that carries
     * 0.0 for both.
     */
    Double lat = 0.0, lon = 0.0;
    /**
     * Comes from the "sign_lang" extra and is passed only to the video upload.
     */
    boolean signLanguage = false;
    Uri fileUri;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Path of the current audio or video file. A successful transcode replaces it with the output
     * path, and the audio upload sends it as is.
     */
    String finalFile;
    /**
     * layout holds the photo previews and layout1 holds the video previews. Each one is cleared
     * before it is rebuilt.
     */
    LinearLayout layout, layout1;
    SharedPreferences settings;

    private GoogleApiClient mGoogleApiClient;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * link is the URL sent by the web upload. finalURLString is only displayed, as the link's
     * description text.
     */
    private String link, finalURLString;
    /**
     * The video that TranscodingBackground reads. It must be assigned before that task is
     * constructed, either by the shared-video branch in onCreate or by getOutputMediaFile before a
     * camera capture.
     */
    private File mediaFile;
    /**
     * MediaStore row that the camera writes a captured photo into. onActivityResult resolves it
     * back to a file path.
     */
    Uri tempURI;
    /**
     * Photo paths in display and upload order. A rotate button replaces the entry at its own index
     * with the path of the rotated copy.
     */
    ArrayList<String> imageList;
    /**
     * Sets up the screen in three passes. It first reads preferences and redirects to registration
     * when no number is stored. It then classifies the incoming intent and loads any shared media,
     * and wires the buttons. Finally it loads media passed as in-app extras, then starts Play
     * services and the rating prompt.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        layout = findViewById(R.id.linear);
        layout1 = findViewById(R.id.linear1);
        intent = getIntent();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        videoList = new ArrayList<>();
        // An empty result means no number has been registered yet, which triggers the redirect
        // below.
        phoneNumber = settings.getString("0000000000", "");
        if (intent.getBooleanExtra("sign_lang", false)) {
            signLanguage = true;
        }
        // finish() only schedules the close, so the rest of onCreate still runs after
        // PhoneNumberActivity is started.
        if (phoneNumber.equals("")) {
            startActivity(new Intent(ReportActivity.this, PhoneNumberActivity.class));
            finish();
        }
        linkView = findViewById(R.id.linkView);
        retakeIncident = findViewById(R.id.retakeIncident);
        cancelIncident = findViewById(R.id.cancelIncident);
        cancelIncident1 = findViewById(R.id.cancelIncident1);
        addMore = findViewById(R.id.addMoreIncidents);
        reportIncident = findViewById(R.id.reportIncident);
        urlView = findViewById(R.id.urlView);
        urlView.setSelected(true);
        urlDescriptionView = findViewById(R.id.urlDescriptionView);
        urlDescriptionViewText = findViewById(R.id.urlDescriptionViewText);
        urlDescriptionView.setSelected(true);
        descriptionView = findViewById(R.id.descriptionView);
        descriptionView.requestFocus();
        String action = intent.getAction();
        String type = intent.getType();
        // Share intents are classified by the MIME type prefix. A share whose type matches none of
        // the four prefixes leaves incidentType null.
        if (Intent.ACTION_SEND.equals(action)) {
            if (type != null && type.startsWith("text/")) {
                // Shared text is used both as the link to send and as its displayed description.
                // The description rows are then hidden, because they would only repeat the link.
                incidentType = "web_url";
                finalURLString = intent.getStringExtra(Intent.EXTRA_TEXT);
                link = intent.getStringExtra(Intent.EXTRA_TEXT);
                webIntent(link, finalURLString);
                urlDescriptionView.setVisibility(View.GONE);
                urlDescriptionViewText.setVisibility(View.GONE);
            } else if (type != null && type.startsWith("image/")) {
                // A shared image is decoded through the content resolver and re-encoded as JPEG.
                // It is written to a new file under the images folder, so the upload always works
                // from a local copy.
                incidentType = "photo";
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                try {
                    final File file = new File(getFilename());
                    file.createNewFile();
                    Bitmap finalbitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                    // 80 is the fallback quality. Wi-Fi raises it to 95; otherwise the network
                    // class gives 90 for "4G", 70 for "3G" and 40 for "2G". For example, a device
                    // on mobile data reporting "3G" saves at 70, and an unrecognised class keeps
                    // 80.
                    int quality = 80;
                    try {
                        String networkClass = NetworkUtil.getNetworkClass(ReportActivity.this);
                        if (NetworkUtil.isConnectedWifi(ReportActivity.this)) {
                            quality = 95;
                        } else {
                            if (networkClass.equals("4G")) {
                                quality = 90;
                            } else if (networkClass.equals("3G")) {
                                quality = 70;
                            } else if (networkClass.equals("2G")) {
                                quality = 40;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finalbitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
                    byte[] b = byteArrayBitmapStream.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(b);
                    fos.flush();
                    fos.close();
                    ArrayList<String> imgList = new ArrayList<>();
                    imgList.add(file.getAbsolutePath());
                    // The photo upload reads imageList, so the shared photo has to be stored there
                    // as well as shown.
                    imageList = imgList;
                    photoIntent(imgList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type != null && type.startsWith("video/")) {
                try {
                    incidentType = "video";
                    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // The shared video is copied in 4096-byte chunks to a fixed file named "image"
                    // in the cache folder. That name is reused, so each new share overwrites the
                    // previous copy.
                    InputStream in = getContentResolver().openInputStream(videoUri);
                    final File file = new File(getCacheDir(), "image");
                    try {
                        OutputStream out = new FileOutputStream(file);
                        // Transfer bytes from in to out
                        byte[] buf = new byte[4096];
                        int len;
                        try {
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                        getFileFromPath(file);
                    }
                    // mediaFile has to be set before the task is built, because
                    // TranscodingBackground's field initialisers build the ffmpeg command from
                    // mediaFile during construction.
                    finalFile = file.getAbsolutePath();
                    mediaFile = file;
                    TranscodingBackground transcodingBackground = new TranscodingBackground(this, file);
                    transcodingBackground.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type != null && type.startsWith("audio/")) {
                try {
                    incidentType = "audio";
                    Uri audioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                    // The copy is named after the current time in milliseconds and always ends in
                    // .mp3, whatever the source format is.
                    final File file = new File(getCacheDir(), System.currentTimeMillis() + ".mp3");
                    InputStream in = getContentResolver().openInputStream(audioUri);
                    byte[] buffer = new byte[4096];

                    try {
                        try {
                            OutputStream out = new FileOutputStream(file);
                            try {
                                int bs;
                                while ((bs = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, bs);
                                }
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                out.close();
                            }
                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    } finally {
                        in.close();
                        getFileFromPath(file);
                    }
                    finalFile = file.getAbsolutePath();
                    // The MIME type is matched by substring. For example, "audio/mp4" contains
                    // "mp4" and is converted to MP3 first, while "audio/mpeg" matches none of the
                    // four and goes straight to the player.
                    if (type.contains("opus") || type.contains("m4a") || type.contains("mp4") || type.contains("amr")) {
                        AudioTranscodingBackground transcodingBackground = new AudioTranscodingBackground(this, file);
                        transcodingBackground.execute();
                    } else {
                        audioIntent(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.hasExtra("photo")) {
            incidentType = "photo";
        } else if (intent.hasExtra("video")) {
            incidentType = "video";
        } else if (intent.hasExtra("audio")) {
            incidentType = "audio";
        } else if (intent.hasExtra("web")) {
            incidentType = "web_url";
        }
        // Closes this screen so the user returns to the screen that captured the media.
        retakeIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Stops any playback first so audio does not keep playing. CLEAR_TOP brings back an
        // existing HomeActivity instead of stacking a new one.
        cancelIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioMediaPlayer != null) {
                    if (audioMediaPlayer.isPlaying()) {
                        audioMediaPlayer.stop();
                        playStart.setVisibility(View.VISIBLE);
                        playStop.setVisibility(View.GONE);
                    }
                }
                Intent intent = new Intent(ReportActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // The cancel button used by web reports, which webIntent makes visible in place of
        // cancelIncident.
        cancelIncident1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Sends the report for the current incidentType. The number is read from preferences again
        // at click time. The progress dialog cannot be cancelled and stays up until
        // responseListener dismisses it.
        reportIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = PreferenceManager.getDefaultSharedPreferences(ReportActivity.this).getString("0000000000", "");
                if (NetworkUtil.isNetworkAvailable(ReportActivity.this)) {
                    dialog = new ProgressDialog(ReportActivity.this);
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.please_wait));
                    dialog.show();
                    // A switch on a String throws NullPointerException when incidentType is null.
                    // That happens when onCreate matched none of its branches.
                    switch (incidentType) {
                        case "photo":
                            ServerRequests.uploadImageReport(ReportActivity.this, imageList, phoneNumber, descriptionView.getText().toString(), lat, lon, ReportActivity.this);
                            break;
                        case "video":
                            ServerRequests.uploadVideoReport(ReportActivity.this, videoList, phoneNumber, descriptionView.getText().toString(), lat, lon, ReportActivity.this, signLanguage);
                            break;
                        case "audio":
                            ServerRequests.uploadAudioReport(ReportActivity.this, finalFile, phoneNumber, descriptionView.getText().toString(), lat, lon, ReportActivity.this);
                            break;
                        case "web_url":
                            // The text sent is the link, a space, then the "web" extra and a space
                            // and the typed text. With link "u", extra "t" and typed "d" it sends
                            // "u t d"; with no "web" extra it sends "u  d", with two spaces.
                            String web = (intent.hasExtra("web") ? intent.getStringExtra("web") : "") + " " + descriptionView.getText().toString();
                            ServerRequests.uploadURLAPI(ReportActivity.this, link, phoneNumber, link + " " + web, lat, lon, ReportActivity.this);
                            break;
                    }
                } else {
                    // With no network, only a 3-second notice is shown and nothing is uploaded.
                    CookieBar.build(ReportActivity.this)
                            .setTitle(getString(R.string.failed))
                            .setIcon(R.mipmap.ic_launcher)
                            .setBackgroundColor(R.color.colorPrimary)
                            .setIconAnimation(R.animator.icon_spin)
                            .setMessage(getString(R.string.check_internet))
                            .setDuration(3000)
                            .show();
                }
            }
        });
        // Only photo and video reports can take more items; audio and web reports ignore this
        // click.
        addMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (incidentType.equals("photo")) {
                    addMore("photo");
                } else if (incidentType.equals("video")) {
                    addMore("video");
                }
            }
        });
        // Loads media passed by this app's own screens. This runs after the listeners are set so
        // the previews appear with working buttons.
        if (intent.hasExtra("audio")) {
            File file = new File(intent.getStringExtra("audio"));
            audioIntent(file);
        } else if (intent.hasExtra("photo")) {
            if (intent.getStringArrayListExtra("photo") != null) {
                imageList = intent.getStringArrayListExtra("photo");
                videoList.addAll(imageList);
                photoIntent(intent.getStringArrayListExtra("photo"));
            }
        } else if (intent.hasExtra("video")) {
            videoIntent(new File(intent.getStringExtra("video")));
        } else if (intent.hasExtra("web")) {
            // For in-app web reports, the URL comes from the "url" extra and the displayed
            // description comes from the "web" extra.
            link = intent.getStringExtra("url");
            finalURLString = intent.getStringExtra("web");
            webIntent(link, finalURLString);
        }
        // Only builds the client when Play services is available. Connecting happens in onStart,
        // which runs after onCreate returns.
        checkGooglePlayServices();
        // Builds the rating prompt on every visit to this screen.
        rateForm();
    }

    /**
     * Shows the link panel and makes the description box multi-line, five lines high. The
     * description rows are hidden only when the text is exactly empty; a null text leaves them
     * visible. Retake and the normal cancel button are hidden and the web cancel button is shown.
     */
    private void webIntent(String url, String link) {
        linkView.setVisibility(View.VISIBLE);
        urlView.setText(url);
        urlDescriptionView.setText(link);
        if (link != null && link.equals("")) {
            urlDescriptionView.setVisibility(View.GONE);
            urlDescriptionViewText.setVisibility(View.GONE);
        }
        descriptionView.setTextSize(20);
        descriptionView.setLines(5);
        descriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // explicitly set flag
        descriptionView.setSingleLine(false);
        retakeIncident.setVisibility(View.GONE);
        cancelIncident.setVisibility(View.GONE);
        cancelIncident1.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the file the current finalFile and appends it to videoList, then rebuilds every video
     * preview from that list.
     */
    private void videoIntent(File file) {
        finalFile = file.getAbsolutePath();
        videoList.add(file.getAbsolutePath());
        videoPlay();
    }

    /**
     * Re-encodes mediaFile with ffmpeg4android on a worker thread while a blocking progress dialog
     * is shown. The path it returns goes to onPostExecute, which hands it to videoIntent. It
     * returns the input path on failure, so the original video is still shown.
     */
    public class TranscodingBackground extends AsyncTask<String, Integer, String> {
        File localMedia;
        Activity _act;
        AlertDialog progressDialog;
        /**
         * Field initialisers run in declaration order during construction, on the creating thread.
         * The output name, and its folder, are made first, and then commandStr captures mediaFile
         * as it is at that moment.
         */
        String mVideoFile = getOutputFilename();
        String workFolder = getApplicationContext().getFilesDir().getAbsolutePath() + "/";

        /**
         * The command overwrites any existing output (-y). It scales to 480x800 at 25 frames per
         * second, encodes H.264 with the ultrafast preset at CRF 24, and sets AAC stereo audio at
         * 22050 Hz.
         */
        String commandStr = "ffmpeg -y -i " + mediaFile + " -strict experimental -s 480x800 -r 25 -vcodec libx264 -preset ultrafast -crf 24 -acodec aac -b 150k -ab 48000 -ac 2 -ar 22050 /" + mVideoFile;

        public TranscodingBackground(Activity act, File localMedia) {
            this._act = act;
            this.localMedia = localMedia;
        }

        /**
         * The name has one-second resolution, so two transcodes in the same second share a name;
         * the -y flag then overwrites the earlier output.
         */
        public String getOutputFilename() {
            File file = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/compressed");
            if (!file.exists()) {
                file.mkdirs();
            }

            String timeStamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return file.getAbsolutePath() + "/" + timeStamp + ".mp4";
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ReportActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... paths) {
            try {
                // A partial wake lock keeps the CPU running during a long encode with the screen
                // off. It is released in the finally block whichever way run ends.
                PowerManager powerManager = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK"
                );
                wakeLock.acquire();

                LoadJNI vk = new LoadJNI();
                try {
                    // Any failure during the run returns the untranscoded input path, so the
                    // report falls back to the original video instead of showing nothing.
                    vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());
                } catch (CommandValidationException e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    return mediaFile.getAbsolutePath();
                } catch (Throwable e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    return mediaFile.getAbsolutePath();
                } finally {
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    else
                        Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                }


            } catch (Exception e) {
                e.printStackTrace();
                return mediaFile.getAbsolutePath();
            }
            // Reached only when run returns without throwing, which is taken as success.
            return mVideoFile;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(String outputPath) {
            progressDialog.dismiss();
            if (outputPath != null && !outputPath.equals("")) {
                finalFile = outputPath;
            }
            videoIntent(new File(finalFile));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

    /**
     * Converts a shared audio file to MP3 with libmp3lame, following the same pattern as
     * TranscodingBackground: a wake lock, a blocking dialog, and a fallback path on failure.
     */
    public class AudioTranscodingBackground extends AsyncTask<String, Integer, String> {
        File localMedia;
        Activity _act;
        AlertDialog progressDialog;
        String mAudioFile = getOutputFilename();
        String workFolder = getApplicationContext().getFilesDir().getAbsolutePath() + "/";

        /**
         * Built from finalFile when the task is constructed, which is why onCreate assigns
         * finalFile before creating this task.
         */
        String commandStr = "ffmpeg -i " + finalFile + " -acodec libmp3lame /" + mAudioFile;

        public AudioTranscodingBackground(Activity act, File localMedia) {
            this._act = act;
            this.localMedia = localMedia;
        }

        public String getOutputFilename() {
            File file = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/compressed");
            if (!file.exists()) {
                file.mkdirs();
            }

            String timeStamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return file.getAbsolutePath() + "/" + timeStamp + ".mp3";
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ReportActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... paths) {
            try {
                PowerManager powerManager = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK"
                );
                wakeLock.acquire();

                LoadJNI vk = new LoadJNI();
                try {
                    vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());

                } catch (CommandValidationException e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    // A failed run returns the original file so it can still be played and
                    // uploaded. An outer exception returns "" instead, and onPostExecute treats
                    // that as nothing to show.
                    return finalFile;
                } catch (Throwable e) {
                    Log.e("ffmpeg4android", "vk run exeption.", e);
                    return finalFile;
                } finally {
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    else
                        Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                }


            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return mAudioFile;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(String outputPath) {
            progressDialog.dismiss();
            if (outputPath != null && !outputPath.equals("")) {
                finalFile = outputPath;
                audioIntent(new File(outputPath));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

    /**
     * Each call starts a new ImageDisplay, which clears the photo row and redraws it from the
     * given list.
     */
    private void photoIntent(ArrayList<String> list) {
        ImageDisplay imageDisplay = new ImageDisplay(list);
        imageDisplay.execute();
    }

    /**
     * Shows the audio panel and creates a player for the file, then wires play, pause/stop and
     * completion to swap the two buttons. Any exception during setup is only logged, which leaves
     * the panel shown without working controls.
     */
    private void audioIntent(File file) {
        try {
            finalFile = file.getAbsolutePath();
            LinearLayout labelsContainer = findViewById(R.id.audioView);
            labelsContainer.setVisibility(View.VISIBLE);
            seek_bar = findViewById(R.id.seek_bar);
            playStart = findViewById(R.id.playStart);
            playStop = findViewById(R.id.playStop);
            final Uri audio = Uri.fromFile(file);
            audioMediaPlayer = MediaPlayer.create(ReportActivity.this, audio);
            // The seek bar works in percent from 0 to 100, matching getProgressPercentage.
            seek_bar.setMax(100);
            playStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        audioMediaPlayer.start();
                        // Posts the progress task with no delay. It keeps rescheduling itself only
                        // while the player reports it is playing.
                        mHandler.postDelayed(mUpdateTimeTask, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CookieBar.build(ReportActivity.this)
                                .setIcon(R.mipmap.ic_launcher)
                                .setIconAnimation(R.animator.icon_spin)
                                .setBackgroundColor(R.color.colorPrimary)
                                .setMessage(getString(R.string.wrong))
                                .setDuration(3000)
                                .show();
                    }
                    // The buttons are swapped even when start threw and the error notice was
                    // shown.
                    playStart.setVisibility(View.GONE);
                    playStop.setVisibility(View.VISIBLE);
                }
            });
            playStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // While playing, pause keeps the position so play resumes from there.
                    // Otherwise the player is stopped, released and recreated, because a stopped
                    // MediaPlayer cannot start again until it is prepared, and MediaPlayer.create
                    // returns one that is already prepared.
                    if (audioMediaPlayer.isPlaying()) {
                        audioMediaPlayer.pause();
                        playStart.setVisibility(View.VISIBLE);
                        playStop.setVisibility(View.GONE);
                    } else {
                        audioMediaPlayer.stop();
                        audioMediaPlayer.release();
                        audioMediaPlayer = MediaPlayer.create(ReportActivity.this, audio);
                        playStart.setVisibility(View.VISIBLE);
                        playStop.setVisibility(View.GONE);
                    }
                }
            });
            // Returns the buttons to their idle state when the clip ends by itself.
            audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    playStart.setVisibility(View.VISIBLE);
                    playStop.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the player about every 10 ms while it plays and moves the seek bar. It stops
     * rescheduling once the player is no longer playing, and onDestroy removes any pending run.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            long totalDuration = audioMediaPlayer.getDuration();
            long currentDuration = audioMediaPlayer.getCurrentPosition();
            // Updating progress bar
            int progress = getProgressPercentage(currentDuration, totalDuration);

            seek_bar.setProgress(progress);

            // Running this thread again after 10 milliseconds, while the clip plays
            if (audioMediaPlayer.isPlaying()) {
                mHandler.postDelayed(this, 10);
            }
        }

    };

    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Both times are cut to whole seconds before dividing, so the bar moves in one-second
        // steps. For example, 45,500 ms of 120,900 ms gives 45/120, which is 37.5, returned as 37.
        // When the total is under one second, totalSeconds is 0: the division gives NaN when the
        // position is also 0, which casts to 0, and Infinity otherwise, which casts to
        // Integer.MAX_VALUE.
        long currentSeconds = currentDuration / 1000;
        long totalSeconds = totalDuration / 1000;

        // calculating percentage
        double percentage = ((double) currentSeconds / totalSeconds) * 100;

        // return percentage
        return (int) percentage;
    }

    @Override
    public void responseListener(String requestName, Object response) {
        if (dialog != null)
            dialog.dismiss();
        if (response.equals("ERROR")) {
            CookieBar.build(ReportActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.server_request_failed))
                    .setDuration(3000)
                    .show();
        } else if (response.equals("wrong")) {
            CookieBar.build(ReportActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000)
                    .show();
        } else if (response.equals("failed")) {
            CookieBar.build(ReportActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000)
                    .show();
        } else {
            // On success, offers a callback request and logs an Answers event with the upload type
            // and the stored number.
            showRequestCallbackDialog();
            Answers.getInstance().logCustom(new CustomEvent("Uploaded Successfully")
                    .putCustomAttribute("upload_type", incidentType)
                    .putCustomAttribute("phoneNumber", phoneNumber));
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000), this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        lat = latLng.latitude;
        lon = latLng.longitude;
    }

    /**
     * Replaces mGoogleApiClient and registers this activity for connection, failure and location
     * events.
     */
    synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns false when Play services is not ready, and shows the platform's resolution dialog if
     * the error is one the user can resolve. On false no client is built, so location is never
     * requested.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private void checkGooglePlayServices() {
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }
    }

    private void turnGPSOn() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Stops any playback when the screen is no longer visible and resets the buttons so they match
     * the stopped player.
     */
    protected void onStop() {
        super.onStop();
        if (audioMediaPlayer != null) {
            if (audioMediaPlayer.isPlaying()) {
                audioMediaPlayer.stop();
                if (playStart != null && playStop != null) {
                    playStart.setVisibility(View.VISIBLE);
                    playStop.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioMediaPlayer != null) {
            if (audioMediaPlayer.isPlaying()) {
                audioMediaPlayer.stop();
                if (playStart != null && playStop != null) {
                    playStart.setVisibility(View.VISIBLE);
                    playStop.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (audioMediaPlayer != null) {
            audioMediaPlayer.release();
        }
    }

    /**
     * Reads the app version for feedback submissions, then builds and shows the rating prompt with
     * a threshold of 5 and a session count of 3. Written feedback is sent to the server with the
     * stored number and the version, and each chosen rating is logged to Answers.
     */
    void rateForm() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ratingDialog = new RatingDialog.Builder(this)
                .icon(getResources().getDrawable(R.drawable.ic_icon_large))
                .threshold(5)
                .session(3)
                .ratingBarColor(R.color.yellow)
                .playstoreUrl("https://play.google.com/store/apps/details?id=gov.pp.fio")
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        ServerRequests.sendFeedbackAPI(ReportActivity.this, feedback, phoneNumber, appVersion);
                    }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {
                        Answers.getInstance().
                                logCustom(new CustomEvent("App Rating")
                                        .putCustomAttribute("phoneNumber", phoneNumber)
                                        .putCustomAttribute("rating", rating));
                    }
                })
                .build();
        ratingDialog.show();
    }

    /**
     * Rotates by the given angle in degrees through a Matrix and builds a new filtered bitmap. For
     * example, 90 turns a 4000x3000 image into 3000x4000. The input is recycled, so callers must
     * not use it afterwards.
     */
    private static Bitmap rotateImageManually(Bitmap imageBitmap, int angle) {
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        // create a new bitmap from the original using the matrix to transform the result
        Bitmap result = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

        // free the original bitmap to save memory
        imageBitmap.recycle();

        return result;
    }

    /**
     * Creates the images folder if needed and returns a .jpg path named by the current time in
     * milliseconds. Two calls within the same millisecond return the same path.
     */
    public String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/images");
        if (!file.exists()) {
            file.mkdirs();
        }
        String timeStamp = String.valueOf(System.currentTimeMillis());
        return file.getAbsolutePath() + "/" + timeStamp + ".jpg";

    }

    /**
     * Asks for a number to be called back on. Submit sends the picker's country code followed
     * directly by the typed digits, with no separator, plus the app version, but only when a
     * network is available. Both buttons end in navigateHome.
     */
    void showDialog() {
        try {
            LayoutInflater adbInflater = LayoutInflater.from(this);
            View dialogLayout = adbInflater.inflate(R.layout.user_phone_input_dailog, null);
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setView(dialogLayout);
            phone = dialogLayout.findViewById(R.id.phone);
            ccp = dialogLayout.findViewById(R.id.ccp);
            alertDialog
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {


                            String appVersion = "";
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                appVersion = pInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (NetworkUtil.isNetworkAvailable(ReportActivity.this)) {
                                ServerRequests.sendCallbackPhoneAPI(ReportActivity.this, ccp.getSelectedCountryCodeWithPlus() + phone.getText().toString(), appVersion);
                            } else {
                                CookieBar.build(ReportActivity.this)
                                        .setTitle(getString(R.string.failed))
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setBackgroundColor(R.color.colorPrimary)
                                        .setIconAnimation(R.animator.icon_spin)
                                        .setMessage(getString(R.string.check_internet))
                                        .setDuration(3000)
                                        .show();
                            }
                            navigateHome();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel_incident), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            navigateHome();
                        }
                    });
            android.app.AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks whether the user wants to be contacted. Yes opens the phone entry dialog and no goes
     * straight home. It clears the not-touchable window flag so the dialog can be used after any
     * earlier navigateHome blocked input.
     */
    public void showRequestCallbackDialog() {
        new FancyGifDialog.Builder(this)
                .setTitle("Assist")
                .setMessage(getResources().getString(R.string.contact_you_question))
                .setNegativeBtnText(getResources().getString(R.string.no))
                .setPositiveBtnBackground("#976F33")
                .setPositiveBtnText(getResources().getString(R.string.yes))
                .setNegativeBtnBackground("#D3D3D3")
                .setGifResource(R.drawable.callback_ringer)
                .isCancellable(false)
                .OnPositiveClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        showDialog();
                    }
                })
                .OnNegativeClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        navigateHome();
                    }
                })
                .build();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Shows a thank-you notice for 5 seconds and blocks touches on the window. A background thread
     * sleeps for the same 5 seconds, then opens HomeActivity with CLEAR_TOP and finishes this
     * screen, so the notice is seen before leaving.
     */
    void navigateHome() {
        CookieBar.build(ReportActivity.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.upload_message))
                .setMessage(getString(R.string.thank_you_app))
                .setBackgroundColor(R.color.colorPrimary)
                .setIconAnimation(R.animator.icon_spin)
                .setDuration(5000).show();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(ReportActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }).start();
    }

    /**
     * Reads the file into an array sized from its length cast to int, using a single read call.
     * Bytes that the call does not fill stay zero, and a missing or unreadable file returns an
     * all-zero array after logging.
     */
    public static byte[] getFileFromPath(File fPath) {
        byte[] videoBytes = new byte[(int) fPath.length()];
        try {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fPath));
            reader.read(videoBytes, 0, videoBytes.length);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoBytes;
    }

    /**
     * Redraws the entire photo row from imageList. onPreExecute clears the row and shows the
     * dialog on the UI thread. doInBackground decodes each file and builds its preview and rotate
     * button, posting the view additions back to the UI thread, and onPostExecute dismisses the
     * dialog and limits the row to five photos.
     */
    public class ImageDisplay extends AsyncTask<String, Integer, String> {
        ArrayList<String> imageList;

        public ImageDisplay(ArrayList<String> imageList) {
            this.imageList = imageList;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layout.removeAllViews();
            dialog = new ProgressDialog(ReportActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                final LinearLayout labelsContainer = findViewById(R.id.imageView);
                labelsContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < imageList.size(); i++) {
                    final FrameLayout frameLayout = new FrameLayout(ReportActivity.this);
                    final ImageView imageView = new ImageView(ReportActivity.this);
                    // The index doubles as the view id, and the rotate click uses the id to find
                    // its entry in imageList.
                    imageView.setId(i);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setPadding(5, 5, 5, 5);
                    imageView.setVisibility(View.VISIBLE);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The decode halves each side, then the image is scaled by 0.7 twice. For
                    // example, 4000x3000 decodes to 2000x1500, then becomes 1400x1050 and 980x735.
                    // Since 980 is over 400 it is forced to 450x600 without filtering; narrower
                    // images are shown at their reduced size.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(imageList.get(i), options);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.7), (int) (bitmap.getHeight() * 0.7), true);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.7), (int) (bitmap.getHeight() * 0.7), true);
                    if (scaledBitmap.getWidth() > 400) {
                        Bitmap well_scaled = Bitmap.createScaledBitmap(scaledBitmap, 450, 600, false);
                        imageView.setImageBitmap(well_scaled);
                    } else {
                        imageView.setImageBitmap(scaledBitmap);
                    }
                    final ImageView rotate = new ImageView(ReportActivity.this);
                    rotate.setId(i);
                    LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(100, 100, 80.0f);
                    rotate.setImageDrawable(getResources().getDrawable(R.drawable.ic_rotate_right));
                    lparam.topMargin = 20;
                    rotate.setLayoutParams(lparam);
                    rotate.setPadding(5, 5, 5, 5);
                    // Re-reads the full file for this index, rotates it 90 degrees clockwise and
                    // writes it as a new JPEG at quality 100. The list entry is swapped for the
                    // new path, so the upload sends the rotated copy, and a second click rotates
                    // that copy again. The preview follows the same 450x600 rule.
                    rotate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                                bitmap = rotateImageManually(BitmapFactory.decodeFile(imageList.get(view.getId())), 90);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                                Bitmap well_scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                                byte[] b = byteArrayBitmapStream.toByteArray();
                                File file = new File(getFilename());
                                file.createNewFile();
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(b);
                                fos.flush();
                                fos.close();
                                imageList.set(view.getId(), file.getAbsolutePath());
                                if (well_scaled.getWidth() > 400) {
                                    imageView.setImageBitmap(Bitmap.createScaledBitmap(well_scaled, 450, 600, false));
                                } else {
                                    imageView.setImageBitmap(well_scaled);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The views are attached on the UI thread, one photo at a time, in list order.
                    ReportActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout.addView(frameLayout);
                            frameLayout.addView(imageView);
                            frameLayout.addView(rotate);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog != null) {
                dialog.dismiss();
            }
            // Five photos is the cap: the add button is shown only below it.
            if (imageList.size() < 5) {
                addMore.setVisibility(View.VISIBLE);
            } else {
                addMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For video reports, clears the video row and rebuilds one 650x650 player with a media
     * controller for each path in videoList. For any other type it appends a single preview and
     * rotate button for the last entry of imageList to the photo row, the path a gallery pick has
     * just added.
     */
    public void videoPlay() {
        try {
            layout1.removeAllViews();
            LinearLayout labelsContainer = findViewById(R.id.videoView);
            labelsContainer.setVisibility(View.VISIBLE);
            if (incidentType.equals("video")) {
                for (int i = 0; i < videoList.size(); i++) {
                    final FrameLayout frameLayout = new FrameLayout(this);
                    VideoView videoView = new VideoView(this);
                    videoView.setId(i);
                    videoView.setVideoURI(Uri.fromFile(new File(videoList.get(i))));
                    videoView.setMediaController(new MediaController(this));
                    videoView.setLayoutParams(new LinearLayout.LayoutParams(650, 650));
                    videoView.setPadding(10, 10, 10, 10);
                    videoView.setVisibility(View.VISIBLE);
                    layout1.addView(frameLayout);
                    frameLayout.addView(videoView);
                    // Five videos is the cap, checked again as each preview is added.
                    if (videoList.size() < 5) {
                        addMore.setVisibility(View.VISIBLE);
                    } else {
                        addMore.setVisibility(View.GONE);
                    }
                }
            } else {
                FrameLayout frameLayout = new FrameLayout(this);
                final ImageView imageView = new ImageView(this);
                // The id is the list size, and the rotate click subtracts 1, so the button always
                // targets the entry that was last when it was created. For example, with 3 photos
                // the id is 3 and the button rotates entry 2.
                imageView.setId(imageList.size());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setPadding(5, 5, 5, 5);
                imageView.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(imageList.get(imageList.size() - 1), options);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.7), (int) (bitmap.getHeight() * 0.7), true);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.7), (int) (bitmap.getHeight() * 0.7), true);
                if (scaledBitmap.getWidth() > 400) {
                    Bitmap well_scaled = Bitmap.createScaledBitmap(scaledBitmap, 450, 600, false);
                    imageView.setImageBitmap(well_scaled);
                } else {
                    imageView.setImageBitmap(scaledBitmap);
                }
                final ImageView rotate = new ImageView(this);
                rotate.setId(imageList.size());
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(100, 100, 80.0f);
                rotate.setImageDrawable(getResources().getDrawable(R.drawable.ic_rotate_right));
                lparam.topMargin = 20;
                rotate.setLayoutParams(lparam);
                rotate.setPadding(5, 5, 5, 5);
                rotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                            bitmap = rotateImageManually(BitmapFactory.decodeFile(imageList.get(view.getId() - 1)), 90);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                            Bitmap well_scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                            byte[] b = byteArrayBitmapStream.toByteArray();
                            File file = new File(getFilename());
                            file.createNewFile();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(b);
                            fos.flush();
                            fos.close();
                            imageList.set(view.getId() - 1, file.getAbsolutePath());
                            // Unlike ImageDisplay, the rotated preview here is shown at full size
                            // without the 450x600 step.
                            imageView.setImageBitmap(well_scaled);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                ReportActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.addView(frameLayout);
                        frameLayout.addView(imageView);
                        frameLayout.addView(rotate);
                    }
                });
                if (imageList.size() < 5) {
                    addMore.setVisibility(View.VISIBLE);
                } else {
                    addMore.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers capture, gallery or dismiss for photos or videos. The chosen option is matched by its
     * label text, so renaming a label means changing the comparison that matches it too.
     */
    public void addMore(String strings) {
        if (strings.equals("photo")) {
            final CharSequence[] options = {"Capture Photo", "Choose from Gallery", "Dismiss"};
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Select option");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Capture Photo")) {
                        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getText(R.string.app_name)).mkdir();
                        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getText(R.string.app_name), String.valueOf(System.currentTimeMillis()) + ".jpg");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "New Picture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                        // An empty MediaStore image row is created and passed as EXTRA_OUTPUT, so
                        // the camera writes into it. onActivityResult then resolves the row to a
                        // file path through tempURI.
                        tempURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempURI);
                        startActivityForResult(intent, ADD_IMAGE);
                    } else if (options[item].equals("Choose from Gallery")) {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, GALLERY_REQUEST);
                    } else if (options[item].equals("Dismiss")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } else if (strings.equals("video")) {
            final CharSequence[] options = {"Capture Video", "Choose from Gallery", "Dismiss"};
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Select option");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Capture Video")) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Null when the videos folder cannot be created; in that case no camera is
                        // launched.
                        fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
                        if (fileUri == null) {
                            return;
                        }
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // Asks for high quality and caps the recording at 50 MB and 50 seconds.
                        // The result arrives under CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE and is
                        // transcoded from mediaFile.
                        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) (50 * 1024 * 1024));// 50mb
                        cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 50);//seconds
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(cameraIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                    } else if (options[item].equals("Choose from Gallery")) {
                        Intent captureVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(captureVideoIntent, GALLERY_REQUEST);
                    } else if (options[item].equals("Dismiss")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Wraps the file in a FileProvider URI whose authority is the package name plus ".provider".
     * FileProvider throws if no provider with that authority is declared.
     */
    private Uri getOutputMediaFileUri(int mediaTypeVideo) {
        File file = getOutputMediaFile(mediaTypeVideo);
        return file == null ? null : FileProvider.getUriForFile(ReportActivity.this, ReportActivity.this.getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * Creates the videos folder, or returns null after a toast if it cannot. For "en" the name is
     * a second-resolution timestamp and for "ar" it is a fixed video.mp4 that each capture
     * overwrites. Any other language leaves mediaFile as it was, which may be an earlier file or
     * null.
     */
    private File getOutputMediaFile(int mediaType) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FIO_IncidentReporting/videos");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Toast.makeText(this, "Failed to create directory MyCameraVideo.",
                        Toast.LENGTH_LONG).show();
                return null;
            }
        }

        // Create a media file name
        Date now = new Date();
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(now.getTime());
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        if (language.equalsIgnoreCase("en")) {
            mediaFile = new File(mediaStorageDir.getAbsolutePath() + "/" + timeStamp + ".mp4");
        } else if (language.equalsIgnoreCase("ar")) {
            mediaFile = new File(mediaStorageDir.getAbsolutePath() + "/" + "video" + ".mp4");
        }

        return mediaFile;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_IMAGE && resultCode == RESULT_OK) {
            // Resolves the camera's MediaStore row to a file path, appends it and redraws the
            // whole photo row.
            String filePath = getPathUri(tempURI, this);
            imageList.add(filePath);
            photoIntent(imageList);
        }
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            // Reads the picked item's DATA column and appends the path to the list that matches
            // incidentType. videoPlay then redraws the videos, or adds a preview for that last
            // photo.
            Uri selectedUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String selectedPath = cursor.getString(columnIndex);
            if (incidentType.equals("video")) {
                videoList.add(selectedPath);
            } else if (incidentType.equals("photo")) {
                imageList.add(selectedPath);
            }
            cursor.close();
            videoPlay();
        }
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Transcodes the capture at mediaFile, which getOutputMediaFile set before the
                // camera opened. The task's onPostExecute then adds the result to videoList.
                TranscodingBackground transcodingBackground = new TranscodingBackground(this, mediaFile);
                transcodingBackground.execute();
            } else if (resultCode == RESULT_CANCELED) {
                // User cancelled the video capture
                Toast.makeText(this, "User cancelled the video capture.",
                        Toast.LENGTH_LONG).show();
            } else {
                // Video capture failed, advise user
                Toast.makeText(this, "Video capture failed.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the DATA column of the first row for the URI. getColumnIndexOrThrow throws when the
     * column is absent, and the cursor is closed in the finally block even when a call throws.
     */
    public static String getPathUri(Uri contentUri, Activity context) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
