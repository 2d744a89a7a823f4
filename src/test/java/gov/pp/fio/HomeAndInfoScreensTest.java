/*
 * Drives the home screen and its information screens through Robolectric. Each report button and
 * each drawer row must open the expected screen. The Terms screen opened from the drawer must hide
 * its accept and decline buttons, and Contacts must align to the end in Arabic.
 * Screens.assertOpened checks the intent each click started, and the third test sets by hand the
 * manual extra that the drawer puts on the Terms row.
 */
package gov.pp.fio;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gov.pp.fio.activities.AboutPageActivity;
import gov.pp.fio.activities.AssistActivity;
import gov.pp.fio.activities.AudioMainActivity;
import gov.pp.fio.activities.ContactsActivity;
import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.LanguageActivity;
import gov.pp.fio.activities.TermsActivity;
import gov.pp.fio.activities.VideoUploadActivity;
import gov.pp.fio.activities.WebUploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static gov.pp.fio.Screens.assertOpened;
import static gov.pp.fio.Screens.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndInfoScreensTest {

    @Test
    public void eachReportButtonOpensItsScreen() {
        Device.registered();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.photoButton).performClick();
        // The camera intent carries no component, so assertOpened, which compares component class
        // names, cannot check it; the test checks its action instead.
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        home.findViewById(R.id.videoButton).performClick();
        assertOpened(home, VideoUploadActivity.class);
        home.findViewById(R.id.voiceButton).performClick();
        assertOpened(home, AudioMainActivity.class);
        home.findViewById(R.id.webButton).performClick();
        assertOpened(home, WebUploadActivity.class);
        home.findViewById(R.id.assistButton).performClick();
        assertOpened(home, AssistActivity.class);
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.menuButton).performClick();
        ListView drawer = home.findViewById(R.id.left_drawer);
        Class<?>[] screens = {TermsActivity.class, ContactsActivity.class, AboutPageActivity.class, LanguageActivity.class};
        String[] names = {"Terms and Conditions", "Contacts", "About", "Language"};

        // Requiring exactly four rows keeps the loop from passing when the drawer gains or loses
        // an entry.
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            // A null convertView makes the adapter inflate a fresh row, so the label read is the
            // one for this position.
            View rowView = drawer.getAdapter().getView(row, null, drawer);
            assertEquals(names[row], ((TextView) rowView.findViewById(R.id.textViewName)).getText().toString());
            shadowOf(drawer).performItemClick(row);
            // asSubclass narrows the Class<?> from the array to what assertOpened accepts.
            // getNextStartedActivity inside it takes the intent off the queue, so each row's click
            // is checked against its own intent.
            Intent opened = assertOpened(home, screens[row].asSubclass(Activity.class));
            // Only row 0, Terms, carries the manual extra; the next test shows that this extra
            // hides the accept and decline buttons.
            assertEquals(row == 0, opened.hasExtra("manual"));
        }
    }

    @Test
    public void termsFromTheDrawerOnlyShowsTheTermsAndItsBackArrowReturns() {
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("manual", true);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, manual).setup().get();

        assertEquals(View.GONE, terms.findViewById(R.id.accept_terms_button).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.decline_terms_button).getVisibility());
        terms.findViewById(R.id.backPassport).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void contactsAlignToEndInArabicAndAboutReturns() {
        // The language is stored before the screen is built, so the screen already finds Arabic
        // when it is created.
        preferences().edit().putString("language", "ar").apply();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Gravity.END is RIGHT plus the relative-direction bit, so the mask must keep both. END |
        // CENTER_VERTICAL gives END, while START leaves only the shared bits and fails.
        assertEquals(Gravity.END, ((TextView) contacts.findViewById(R.id.phoneNumber)).getGravity() & Gravity.END);
        assertEquals(Gravity.END, ((TextView) contacts.findViewById(R.id.email)).getGravity() & Gravity.END);
        contacts.findViewById(R.id.backPassport).performClick();
        assertTrue(contacts.isFinishing());

        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
        about.findViewById(R.id.backPassport).performClick();
        assertTrue(about.isFinishing());
    }
}
