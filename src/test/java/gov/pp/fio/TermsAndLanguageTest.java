/*
 * Tests the first-run flow. Accepting the terms stores them and opens language, while declining
 * finishes without storing. A stored acceptance skips ahead, and goes on to home once a number and
 * a language are stored too. Choosing Arabic stores it, switches the locale and opens the phone
 * number screen.
 */
package gov.pp.fio;

import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.LanguageActivity;
import gov.pp.fio.activities.PhoneNumberActivity;
import gov.pp.fio.activities.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static gov.pp.fio.Screens.assertOpened;
import static gov.pp.fio.Screens.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TermsAndLanguageTest {

    @Test
    public void acceptingTheTermsStoresThemAndOpensLanguage() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.accept_terms_button).performClick();

        assertTrue(preferences().getBoolean("terms", false));
        assertOpened(terms, LanguageActivity.class);
    }

    @Test
    public void decliningTheTermsLeaves() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.decline_terms_button).performClick();

        assertTrue(terms.isFinishing());
        // Declining must leave the terms flag unset, so a later start does not skip past the
        // terms.
        assertFalse(preferences().getBoolean("terms", false));
    }

    @Test
    public void aLaterStartSkipsPastTheTerms() {
        preferences().edit().putBoolean("terms", true).apply();
        assertOpened(Robolectric.buildActivity(TermsActivity.class).setup().get(), LanguageActivity.class);

        // A number under this key, the key phone registration stores to, plus a language, sends
        // the start to home and applies the stored language to the default locale.
        preferences().edit().putString("0000000000", "+971501234567").putString("language", "ar").apply();
        assertOpened(Robolectric.buildActivity(TermsActivity.class).setup().get(), HomeActivity.class);
        assertEquals("ar", Locale.getDefault().getLanguage());
    }

    @Test
    public void choosingArabicStoresItSwitchesTheLocaleAndOpensPhoneNumber() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.arabic).performClick();

        assertEquals("ar", preferences().getString("language", ""));
        assertEquals("ar", Locale.getDefault().getLanguage());
        // Both the default locale and the activity's own configuration must switch, so that
        // resources loaded afterwards are Arabic.
        assertEquals("ar", language.getResources().getConfiguration().locale.getLanguage());
        assertOpened(language, PhoneNumberActivity.class);
    }
}
