package gov.pp.fio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests ask of the screens: the screen an activity opened, the app's preferences.
 */
public final class Screens {

    private Screens() {
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The activity that this one started last; fails unless it is of the given class. */
    public static Intent assertOpened(Activity from, Class<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " was not opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
