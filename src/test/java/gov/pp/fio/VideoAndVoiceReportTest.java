package gov.pp.fio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static gov.pp.fio.Screens.assertOpened;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAndVoiceReportTest {

    @Before
    public void registered() {
        Device.registered();
    }

    /** Records a video on the screen that the intent opens, and reports it. */
    private static Backend reportARecordedVideo(Intent start) throws Exception {
        VideoUploadActivity video = Robolectric.buildActivity(VideoUploadActivity.class, start).setup().get();
        video.findViewById(R.id.captureVideo).performClick();
        Intent camera = shadowOf(video).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Device.write(video.getContentResolver().openOutputStream(output), Device.media("camera.mp4"));
        shadowOf(video).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent toReport = assertOpened(video, ReportActivity.class);
        File transcoded = new File(toReport.getStringExtra("video"));
        assertTrue("ffmpeg wrote no " + transcoded, transcoded.length() > 0);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        String description = Device.description();
        ((EditText) report.findViewById(R.id.descriptionView)).setText(description);
        report.findViewById(R.id.reportIncident).performClick();

        Backend received = Backend.received("video_upload", "description", description);
        assertArrayEquals(Files.readAllBytes(transcoded.toPath()), received.file());
        return received;
    }

    @Test
    public void aRecordedVideoIsTranscodedAndUploaded() throws Exception {
        Backend received = reportARecordedVideo(new Intent(RuntimeEnvironment.getApplication(), VideoUploadActivity.class));
        assertEquals(Device.PHONE, received.fields.getProperty("phone_number"));
        assertEquals("token-of-this-device", received.fields.getProperty("device_token"));
        assertEquals("false", received.fields.getProperty("sign_lang"));
    }

    @Test
    public void aVideoFromAssistsSignLanguageIsFlaggedSo() throws Exception {
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class).setup().get();
        assist.findViewById(R.id.sign_lang).performClick();

        Backend received = reportARecordedVideo(assertOpened(assist, VideoUploadActivity.class));
        assertEquals("true", received.fields.getProperty("sign_lang"));
    }

    @Test
    public void aRecordedVoiceClipIsPlayedBackAndUploaded() throws Exception {
        AudioMainActivity audio = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
        audio.findViewById(R.id.takePicture).performClick();
        assertOpened(audio, VoiceUploadActivity.class);

        VoiceUploadActivity voice = Robolectric.buildActivity(VoiceUploadActivity.class).setup().get();
        voice.findViewById(R.id.voiceRecordStart).performClick();
        voice.findViewById(R.id.voiceRecordStop).performClick();
        String name = ((TextView) voice.findViewById(R.id.filename)).getText().toString();
        File clip = new File(Environment.getExternalStorageDirectory(), "FIO_IncidentReporting/audio/" + name);
        byte[] recorded = Device.media("voice.m4a");
        Device.write(new FileOutputStream(clip), recorded); // what the microphone recorded
        voice.findViewById(R.id.voiceNext).performClick();

        Intent toReport = assertOpened(voice, ReportActivity.class);
        assertEquals(clip.getPath(), toReport.getStringExtra("audio"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        report.findViewById(R.id.playStart).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.playStop).getVisibility());

        String description = Device.description();
        ((EditText) report.findViewById(R.id.descriptionView)).setText(description);
        report.findViewById(R.id.reportIncident).performClick();
        Backend received = Backend.received("voice_upload", "description", description);
        assertEquals("token-of-this-device", received.fields.getProperty("device_token"));
        assertArrayEquals(recorded, received.file());
    }
}
