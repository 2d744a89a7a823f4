/*
 * Robolectric tests that drive the video and voice upload screens on to ReportActivity and check,
 * through Backend.received, what reaches the backend. A video comes either from a camera intent,
 * whose output Uri the test fills with a sample clip, or from a pick through the Gallery provider.
 * Either way the path of the file to send travels to the report screen in the "video" extra. A
 * voice clip is recorded, then the test writes its bytes. The clip is played back across a pause
 * and uploaded. Other tests cover failures: a blocked video folder, a denied camera permission and
 * a microphone that cannot start.
 */
package gov.pp.fio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gov.pp.fio.activities.AssistActivity;
import gov.pp.fio.activities.AudioMainActivity;
import gov.pp.fio.activities.ReportActivity;
import gov.pp.fio.activities.VideoUploadActivity;
import gov.pp.fio.activities.VoiceUploadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static gov.pp.fio.Screens.assertOpened;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAndVoiceReportTest {

    /**
     * Runs before each test, so every screen starts from the state Device.registered() sets up.
     */
    @Before
    public void registered() {
        Device.registered();
    }

    /** Records a video on the screen that the intent opens, and reports it. */
    private static Backend reportARecordedVideo(Intent start) throws Exception {
        // The camera never runs: the test writes the sample clip to the Uri the activity passed as
        // EXTRA_OUTPUT, then answers with RESULT_OK. The activity proceeds as if the camera had
        // recorded there.
        VideoUploadActivity video = Robolectric.buildActivity(VideoUploadActivity.class, start).setup().get();
        video.findViewById(R.id.captureVideo).performClick();
        Intent camera = shadowOf(video).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Device.write(video.getContentResolver().openOutputStream(output), Device.media("camera.mp4"));
        // The result intent is empty, so the activity must find the clip through the output Uri it
        // chose itself, not through the result's data.
        shadowOf(video).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent toReport = assertOpened(video, ReportActivity.class);
        // The "video" extra holds the path of the transcoded copy. A non-empty file there shows
        // that the ffmpeg run behind LoadJNI actually wrote output.
        File transcoded = new File(toReport.getStringExtra("video"));
        assertTrue("ffmpeg wrote no " + transcoded, transcoded.length() > 0);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        String description = Device.description();
        ((EditText) report.findViewById(R.id.descriptionView)).setText(description);
        report.findViewById(R.id.reportIncident).performClick();

        // The upload is matched by its kind and description. Its bytes must equal the transcoded
        // file, not the clip the camera wrote.
        Backend received = Backend.received("video_upload", "description", description);
        assertArrayEquals(Files.readAllBytes(transcoded.toPath()), received.file());
        return received;
    }

    @Test
    public void aRecordedVideoIsTranscodedAndUploaded() throws Exception {
        // Opened directly rather than from the assist screen, so the sign_lang field must be
        // "false".
        Backend received = reportARecordedVideo(new Intent(RuntimeEnvironment.getApplication(), VideoUploadActivity.class));
        assertEquals(Device.PHONE, received.fields.getProperty("phone_number"));
        assertEquals("token-of-this-device", received.fields.getProperty("device_token"));
        assertEquals("false", received.fields.getProperty("sign_lang"));
    }

    @Test
    public void aVideoFromAssistsSignLanguageIsFlaggedSo() throws Exception {
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class).setup().get();
        // The sign-language button opens VideoUploadActivity. Passing on the very intent it
        // started is what carries the flag through to the upload.
        assist.findViewById(R.id.sign_lang).performClick();

        Backend received = reportARecordedVideo(assertOpened(assist, VideoUploadActivity.class));
        assertEquals("true", received.fields.getProperty("sign_lang"));
    }

    @Test
    public void noCameraOpensWhenTheVideoFolderCannotBeMade() throws Exception {
        // A plain file at the path where the folder belongs makes creating the folder fail.
        File blocking = new File(Environment.getExternalStorageDirectory(), "FIO_IncidentReporting");
        blocking.getParentFile().mkdirs();
        assertTrue(blocking.createNewFile()); // a file where the folder goes
        VideoUploadActivity video = Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
        video.findViewById(R.id.captureVideo).performClick();
        // No camera intent may start; the toast is the only feedback the user gets.
        assertNull(shadowOf(video).getNextStartedActivity());
        assertEquals("Failed to create directory MyCameraVideo.", ShadowToast.getTextOfLatestToast());
    }

    /** Picks the video from the gallery; returns the file that goes on to the report. */
    private static File pickedVideoSent(File picked) {
        // Gallery.add registers the path and returns a content Uri, which the activity must
        // resolve back to a file.
        VideoUploadActivity video = Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
        video.findViewById(R.id.videoGallery).performClick();
        Intent pick = shadowOf(video).getNextStartedActivity();
        shadowOf(video).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(picked.getPath())));
        return new File(assertOpened(video, ReportActivity.class).getStringExtra("video"));
    }

    @Test
    public void aGalleryVideoIsTranscodedAndOneFfmpegCannotReadGoesAsItIs() throws Exception {
        // Without registering Gallery for the "media" authority, the picked content Uri could not
        // be resolved.
        Robolectric.setupContentProvider(Gallery.class, "media");
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "My Videos");
        folder.mkdirs();
        File clip = new File(folder, "clip.mp4");
        File broken = new File(folder, "broken.mp4");
        Device.write(new FileOutputStream(clip), Device.media("camera.mp4"));
        // NOT_MEDIA is content ffmpeg cannot read. Its transcode fails, and the activity must then
        // send the picked file itself, which the last assertion checks.
        Device.write(new FileOutputStream(broken), Device.NOT_MEDIA);

        File transcoded = pickedVideoSent(clip);
        // The sent file must differ from the picked one, otherwise no transcode took place.
        assertTrue("ffmpeg wrote no " + transcoded, transcoded.length() > 0 && !transcoded.equals(clip));
        assertEquals(broken, pickedVideoSent(broken));
    }

    @Test
    public void aRecordedVoiceClipIsPlayedBackAndUploaded() throws Exception {
        AudioMainActivity audio = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
        audio.findViewById(R.id.takePicture).performClick();
        assertOpened(audio, VoiceUploadActivity.class);

        // A fresh VoiceUploadActivity is built rather than one from the intent just checked; the
        // test needs no extras from it.
        VoiceUploadActivity voice = Robolectric.buildActivity(VoiceUploadActivity.class).setup().get();
        voice.findViewById(R.id.voiceRecordStart).performClick();
        voice.findViewById(R.id.voiceRecordStop).performClick();
        // The recorder shadow writes no audio, so the test puts the sample at the path the screen
        // shows, under FIO_IncidentReporting/audio.
        String name = ((TextView) voice.findViewById(R.id.filename)).getText().toString();
        File clip = new File(Environment.getExternalStorageDirectory(), "FIO_IncidentReporting/audio/" + name);
        byte[] recorded = Device.media("voice.m4a");
        Device.write(new FileOutputStream(clip), recorded); // what the microphone recorded
        voice.findViewById(R.id.voiceNext).performClick();

        Intent toReport = assertOpened(voice, ReportActivity.class);
        assertEquals(clip.getPath(), toReport.getStringExtra("audio"));
        // ShadowMediaPlayer can only prepare a data source it has media info for. Here the clip
        // lasts 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<ReportActivity> screen = Robolectric.buildActivity(ReportActivity.class, toReport).setup();
        ReportActivity report = screen.get();
        report.findViewById(R.id.playStart).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.playStop).getVisibility());
        // While paused, the screen idles for the whole 1000 ms clip. By then no task may remain
        // queued. If a progress update were still scheduled, the assertion fails with its message.
        screen.pause(); // the user leaves while it plays, then comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the progress bar still follows", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        screen.resume();

        String description = Device.description();
        ((EditText) report.findViewById(R.id.descriptionView)).setText(description);
        report.findViewById(R.id.reportIncident).performClick();
        Backend received = Backend.received("voice_upload", "description", description);
        assertEquals("token-of-this-device", received.fields.getProperty("device_token"));
        assertArrayEquals(recorded, received.file());
    }

    @Test
    public void recordingNeedsNoCameraAndEndsWhenTheScreenPauses() {
        // The CAMERA permission is denied, yet recording must still start, since a voice clip
        // needs no camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<VoiceUploadActivity> screen = Robolectric.buildActivity(VoiceUploadActivity.class).setup();
        VoiceUploadActivity voice = screen.get();
        voice.findViewById(R.id.voiceRecordStart).performClick();
        assertTrue("recording", voice.findViewById(R.id.voiceRecordStop).isEnabled());

        // Pausing must end the recording: Start becomes usable again, Stop is disabled and Next
        // appears, so the clip made so far can go on.
        screen.pause();
        assertTrue(voice.findViewById(R.id.voiceRecordStart).isEnabled());
        assertFalse(voice.findViewById(R.id.voiceRecordStop).isEnabled());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.voiceNext).getVisibility());
    }

    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("the microphone is in use");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartLeavesTheScreenReadyToTryAgain() {
        VoiceUploadActivity voice = Robolectric.buildActivity(VoiceUploadActivity.class).setup().get();
        // Even though start() throws, the buttons must come back to their idle state: Start
        // enabled and Stop disabled.
        voice.findViewById(R.id.voiceRecordStart).performClick();
        assertTrue(voice.findViewById(R.id.voiceRecordStart).isEnabled());
        assertFalse(voice.findViewById(R.id.voiceRecordStop).isEnabled());
    }
}
