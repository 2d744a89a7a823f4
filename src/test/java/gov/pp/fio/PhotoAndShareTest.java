/*
 * Exercises how ReportActivity gathers media and uploads it: a camera photo plus a gallery pick,
 * shared text, and shared images, videos and audio clips. Each test waits with Screens.waitUntil
 * for the preview or player that appears after background work. It then submits through report(),
 * which tags the upload with a fresh description so Backend.received can pick out this request.
 * Gallery, installed under the media authority before each test, maps a picked file's content URI
 * to its path. Shared files are written to the app's external files directory and passed as file
 * URIs.
 */
package gov.pp.fio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.ReportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import static gov.pp.fio.Screens.assertOpened;
import static gov.pp.fio.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndShareTest {

    /**
     * Installing Gallery under the media authority makes the images content URIs returned by
     * Gallery.add resolvable through the content resolver.
     */
    @Before
    public void registered() {
        Device.registered();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /**
     * The description typed is new on each call, so the request found by endpoint and description
     * is the one this click sent.
     */
    private static Backend report(ReportActivity report, String endpoint) {
        String description = Device.description();
        ((EditText) report.findViewById(R.id.descriptionView)).setText(description);
        report.findViewById(R.id.reportIncident).performClick();
        return Backend.received(endpoint, "description", description);
    }

    /**
     * The tests expect one child of R.id.linear for each photo added, so this count is the number
     * of previews.
     */
    private static int previews(ReportActivity report) {
        return ((LinearLayout) report.findViewById(R.id.linear)).getChildCount();
    }

    @Test
    public void aPhotoFromTheCameraAndOneAddedFromTheGalleryAreAllUploaded() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.photoButton).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        byte[] taken = Device.media("photo.jpg");
        // Writes the photo to the camera intent's EXTRA_OUTPUT URI, as a camera app would before
        // returning.
        Device.write(home.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), taken);
        // The result intent is empty because the photo is already at the output URI.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent toReport = assertOpened(home, ReportActivity.class);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        waitUntil("the photo's preview", () -> previews(report) == 1);
        assertEquals(View.VISIBLE, report.findViewById(R.id.addMoreIncidents).getVisibility());

        report.findViewById(R.id.addMoreIncidents).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        shadowOf(((AlertDialog) options).getListView()).performItemClick(1); // Choose from Gallery
        // Taking the pick intent off the queue lets the result below be delivered against it.
        Intent pick = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.jpg");
        byte[] chosen = Arrays.copyOf(taken, taken.length);
        // Flipping the low bit of the byte three from the end makes the picked file differ from
        // the camera photo, so the two uploads can be told apart by content.
        chosen[chosen.length - 3] ^= 1;
        Device.write(new FileOutputStream(picked), chosen);
        // The content URI returned here is what the gallery hands back; Gallery's DATA column maps
        // it to the file's path.
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(picked.getPath())));
        waitUntil("the picked photo's preview", () -> previews(report) == 2);
        ((ViewGroup) ((LinearLayout) report.findViewById(R.id.linear)).getChildAt(0)).getChildAt(1).performClick(); // rotate the first

        Map<String, byte[]> uploaded = report(report, "image_upload").files();
        assertEquals(2, uploaded.size());
        // The picked file must be uploaded byte for byte under its own name; removing it leaves
        // only the camera photo in the map.
        assertArrayEquals(chosen, uploaded.remove("picked.jpg"));
        byte[] first = uploaded.values().iterator().next();
        Bitmap rotated = BitmapFactory.decodeByteArray(first, 0, first.length);
        // The click on the first preview's second child rotated the camera photo, so its 64 by 48
        // size comes back as 48 by 64.
        assertEquals("the 64x48 photo turned", "48x64", rotated.getWidth() + "x" + rotated.getHeight());
    }

    /**
     * The intent is made explicit for ReportActivity, in place of the system's share chooser.
     */
    private ReportActivity share(String type, Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream)
                .setClass(RuntimeEnvironment.getApplication(), ReportActivity.class);
        return Robolectric.buildActivity(ReportActivity.class, send).setup().get();
    }

    /**
     * Writes the bytes into the app's external files directory and returns a file URI to them.
     */
    private static Uri sharedFile(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Device.write(new FileOutputStream(file), content);
        return Uri.fromFile(file);
    }

    @Test
    public void sharedTextIsReportedAsAWebLink() {
        // Spaces become hyphens so that the fresh description fits in a URL path and makes the
        // link unique to this run.
        String link = "http://example.org/" + Device.description().replace(' ', '-');
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                .setClass(RuntimeEnvironment.getApplication(), ReportActivity.class);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, send).setup().get();
        assertEquals(link, ((TextView) report.findViewById(R.id.urlView)).getText().toString());
        report.findViewById(R.id.reportIncident).performClick();

        assertEquals(Device.PHONE, Backend.received("web_url", "url", link).fields.getProperty("phone_number"));
    }

    @Test
    public void aSharedImageIsUploadedAndMoreCanBeAdded() throws Exception {
        ReportActivity report = share("image/jpeg", sharedFile("shared.jpg", Device.media("photo.jpg")));
        waitUntil("the shared photo's preview", () -> previews(report) == 1);
        report.findViewById(R.id.addMoreIncidents).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        byte[] uploaded = report(report, "image_upload").file();
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]); // the photo, compressed again as a JPEG
    }

    @Test
    public void aSharedVideoIsTranscodedAndUploaded() throws Exception {
        ReportActivity report = share("video/mp4", sharedFile("shared.mp4", Device.media("camera.mp4")));
        waitUntil("the transcoded video", () -> ((LinearLayout) report.findViewById(R.id.linear1)).getChildCount() == 1);

        Backend received = report(report, "video_upload");
        assertEquals("false", received.fields.getProperty("sign_lang"));
        byte[] video = received.file();
        // The bytes must differ from the input, which shows the video was transcoded rather than
        // passed through.
        assertTrue(video.length > 0 && !Arrays.equals(Device.media("camera.mp4"), video));
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type; ISO-8859-1 maps each byte to exactly
        // one character.
        assertEquals("ftyp", new String(video, 4, 4, "ISO-8859-1"));

        ReportActivity untranscoded = share("video/mp4", sharedFile("broken.mp4", Device.NOT_MEDIA));
        waitUntil("the video ffmpeg could not read", () -> ((LinearLayout) untranscoded.findViewById(R.id.linear1)).getChildCount() == 1);
        // When the input is not media, the original bytes must be uploaded unchanged.
        assertArrayEquals(Device.NOT_MEDIA, report(untranscoded, "video_upload").file());
    }

    @Test
    public void aSharedM4aClipIsTranscodedToMp3AndUploaded() throws Exception {
        ReportActivity report = share("audio/mp4", sharedFile("shared.m4a", Device.media("voice.m4a")));
        waitUntil("the transcoded clip", () -> report.findViewById(R.id.audioView).getVisibility() == View.VISIBLE);

        byte[] clip = report(report, "voice_upload").file();
        assertEquals("ID3", new String(clip, 0, 3, "ISO-8859-1")); // ffmpeg's mp3

        ReportActivity untranscoded = share("audio/mp4", sharedFile("broken.m4a", Device.NOT_MEDIA));
        waitUntil("the clip ffmpeg could not read", () -> untranscoded.findViewById(R.id.audioView).getVisibility() == View.VISIBLE);
        // As with video, a clip that cannot be read must be uploaded exactly as it was shared.
        assertArrayEquals(Device.NOT_MEDIA, report(untranscoded, "voice_upload").file());
    }
}
