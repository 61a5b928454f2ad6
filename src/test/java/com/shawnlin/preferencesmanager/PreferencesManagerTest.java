/*
 * Checks PreferencesManager under Robolectric. Its static put and get methods act on one shared
 * store, which a chained constructor-and-setter call configures and initialize() opens. One test
 * writes each value type and an object, reads them back, then removes and clears them. A second
 * test resets the static store to see the defaults given before initialize. A third checks which
 * file name and mode are used when none is set.
 */
package com.shawnlin.preferencesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorlenia.prefs.SavedCredentials;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    /**
     * Robolectric's application, used both to build the manager and to open its preferences file
     * directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putsAndGetsEachTypeAndObjectsThenRemovesAndClears() {
        new PreferencesManager(context).setPrefsName("test").setMode(Context.MODE_PRIVATE).initialize();
        PreferencesManager.putBoolean("b", true);
        PreferencesManager.putFloat("f", 1.5f);
        PreferencesManager.putInt("i", 7);
        PreferencesManager.putLong("l", 8L);
        PreferencesManager.putString("s", "text");
        PreferencesManager.putStringSet("set", Collections.singleton("one"));
        PreferencesManager.putObject("o", new SavedCredentials(true, "secret", "me"));

        assertTrue(PreferencesManager.getBoolean("b"));
        assertEquals(1.5f, PreferencesManager.getFloat("f"), 0);
        assertEquals(7, PreferencesManager.getInt("i"));
        assertEquals(8L, PreferencesManager.getLong("l"));
        // This is read straight from SharedPreferences, so the test also proves the puts went to
        // the file named "test" in private mode.
        assertEquals("text", context.getSharedPreferences("test", Context.MODE_PRIVATE).getString("s", null));
        assertEquals(Collections.singleton("one"), PreferencesManager.getStringSet("set"));
        assertEquals("me", PreferencesManager.getObject("o", SavedCredentials.class).username);

        PreferencesManager.remove("s");
        // A removed string is expected back as an empty string, not null.
        assertEquals("", PreferencesManager.getString("s"));
        PreferencesManager.clear();
        assertFalse(PreferencesManager.getBoolean("b"));
        assertNull(PreferencesManager.getObject("o", SavedCredentials.class));
    }

    @Test
    public void beforeInitializeGetsGiveDefaultsAndPutsAreDropped() {
        // The static store may still hold one opened by an earlier test in this run; clearing it
        // gives the state before any initialize().
        ReflectionHelpers.setStaticField(PreferencesManager.class, "preferences", null);
        new PreferencesManager(context);
        PreferencesManager.putInt("i", 7);
        PreferencesManager.putObject("o", new SavedCredentials(true, "secret", "me"));

        assertEquals(3, PreferencesManager.getInt("i", 3));
        assertNull(PreferencesManager.getObject("o", SavedCredentials.class));
        Set<String> fallback = Collections.singleton("default");
        assertEquals(fallback, PreferencesManager.getStringSet("set", fallback));
    }

    @Test
    public void noNameFallsBackToThePackageAndAnUnknownModeToPrivate() {
        new PreferencesManager(context).setMode(42).initialize();
        PreferencesManager.putString("s", "text");

        // Only a read from the package-named private file passes, so the name and mode fallbacks
        // are both checked.
        assertEquals("text", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("s", null));
    }
}
