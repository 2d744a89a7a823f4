/*
 * Covers three things a registered device does around reports. The first is the rating dialog on
 * the third report screen and the feedback that a low rating sends. The second is the location
 * passed to onLocationChanged reaching the web report, and the third is the home screen's location
 * permission request. reportALink opens ReportActivity with a link and submits nothing, so the
 * rating dialog is expected after the third open alone.
 */
package gov.pp.fio;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.RatingBar;

import com.codemybrainsout.ratingdialog.RatingDialog;

import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.ReportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingAndLocationTest {

    @Before
    public void registered() {
        Device.registered();
    }

    /**
     * Only builds the screen with the link; nothing is submitted here.
     */
    private static ReportActivity reportALink(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("web", "").putExtra("url", link);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    @Test
    public void onTheThirdReportTheRatingIsAskedAndALowOnesFeedbackIsSent() {
        reportALink("http://example.org/1");
        reportALink("http://example.org/2");
        // getLatestDialog may return null here; instanceof then yields false, so this check passes
        // either way.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        reportALink("http://example.org/3");
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingDialog && rating.isShowing());

        ((RatingBar) rating.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
        // The rating change is checked through the log line under the Answers tag, where the
        // rating appears as the float 2.0.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.startsWith("App Rating") && log.msg.contains("rating=2.0")));
        String feedback = Device.description();
        ((EditText) rating.findViewById(R.id.dialog_rating_feedback)).setText(feedback);
        rating.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();

        // The feedback text is new for this run, so the request found by it belongs to this
        // submission.
        Backend sent = Backend.received("feedback", "feedback_text", feedback);
        assertEquals(Device.PHONE, sent.fields.getProperty("phone_number"));
        assertEquals("1.2", sent.fields.getProperty("app_version_text"));
    }

    @Test
    public void theLocationFromPlayServicesGoesIntoTheReport() {
        String link = "http://example.org/" + Device.description().replace(' ', '-');
        ReportActivity report = reportALink(link);
        Location location = new Location("fused");
        location.setLatitude(25.2048);
        location.setLongitude(55.2708);
        // The test calls onLocationChanged directly with a fused-provider location, in place of
        // Play Services.
        report.onLocationChanged(location);
        report.findViewById(R.id.reportIncident).performClick();

        Backend received = Backend.received("web_url", "url", link);
        // The coordinates are sent as the text of their doubles, so 25.2048 arrives as 25.2048.
        assertEquals("25.2048", received.fields.getProperty("lat"));
        assertEquals("55.2708", received.fields.getProperty("lon"));
    }

    @Test
    public void homeAsksForTheLocationOnlyWhileItIsNotGranted() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With both permissions denied, home must ask for fine and coarse location together, in
        // that order.
        assertArrayEquals(location, shadowOf(home).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new activity has a new shadow, so null means this instance made no request once both
        // permissions were granted.
        assertNull(shadowOf(home).getLastRequestedPermission());
    }
}
