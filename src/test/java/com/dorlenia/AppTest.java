/*
 * Checks app-wide basics under Robolectric. The application gives its strings through a static
 * helper and returns the same tracker object on each call. The error screen's layout holds a
 * PulseView.
 */
package com.dorlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gigamole.library.PulseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationGivesItsStringsAndOneTracker() {
        App app = (App) RuntimeEnvironment.getApplication();

        assertEquals("Dorlenia VPN", App.getAppString(R.string.app_name));
        // assertSame compares references, so the tracker must be created once and kept.
        assertSame(app.getTracker(), app.getTracker());
    }

    @Test
    public void ooopsScreenOpensWithItsPulse() {
        OoopsActivity ooops = Robolectric.buildActivity(OoopsActivity.class).setup().get();

        assertTrue(ooops.findViewById(R.id.pv) instanceof PulseView);
    }
}
