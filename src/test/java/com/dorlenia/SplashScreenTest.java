/*
 * Tests the splash screen's start-up path: the store version check, the storage permission,
 * downloading both server lists into the store, and switching between the no-internet screen and
 * the splash as the network drops and returns. Some tests first change the HTTP service's
 * behaviour through stubControl and reset it in finally, so a failed assertion cannot carry the
 * change into later tests.
 */
package com.dorlenia;

import static com.dorlenia.Host.answerPermission;
import static com.dorlenia.Host.app;
import static com.dorlenia.Host.runUntil;
import static com.dorlenia.Host.started;
import static com.dorlenia.Host.stubControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorlenia.data.ServerConfigLoader;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Each test is a new process: the app-wide network receiver of an earlier one is gone. */
    @Before
    public void setUp() throws Exception {
        // networkReceiver is a static field. Clearing it by reflection lets each test's splash
        // register its receiver again.
        Field receiver = SplashScreen.class.getDeclaredField("networkReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
    }

    @Test
    public void startDownloadsBothListsIntoTheStoreThenOpensTheServerList() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Granting the permission lets the splash go on to the list downloads.
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);

        started(ServerListActivity.class);
        ServerConfigLoader store = new ServerConfigLoader(app());
        // Three TCP and two UDP servers, the counts in the list files.
        assertEquals(3, store.getServersByProtocol("1").size());
        assertEquals(2, store.getServersByProtocol("0").size());
    }

    @Test
    public void noNetworkAtStartOpensTheNoInternetScreen() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreen.class).setup();

        // Opening the no-internet screen with the intent the splash sent checks that it can be set
        // up from that intent.
        Robolectric.buildActivity(InternetYokActivity.class, started(InternetYokActivity.class)).setup();
    }

    @Test
    public void networkDropsAndReturnsSwitchToTheNoInternetScreenAndBackToTheSplash() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A first broadcast with the network up is run and its started activities cleared, so the
        // later waits see only what the drop and the return cause.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).clearNextStartedActivities();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        started(InternetYokActivity.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        started(SplashScreen.class);
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialogAndGoesNoFurther() throws Exception {
        // From here the HTTP service reports a store version of 1.1.
        stubControl("store-version", "1.1");
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // The dialog is looked up under an empty tag.
            runUntil(() -> splash.getFragmentManager().findFragmentByTag("") instanceof UpdateDialogFragment);
            assertTrue(((UpdateDialogFragment) splash.getFragmentManager().findFragmentByTag("")).getDialog().isShowing());
            // No permission was requested, which shows the splash stopped at the dialog.
            assertNull(shadowOf(splash).getLastRequestedPermission());
        } finally {
            stubControl("store-version", "");
        }
    }

    @Test
    public void storeVersionThatIsNoNumberGoesOnToThePermission() throws Exception {
        // A version text that does not parse as a number is passed over, and start-up continues.
        stubControl("store-version", "Varies with device");
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            answerPermission(splash, PackageManager.PERMISSION_GRANTED);
            started(ServerListActivity.class);
        } finally {
            stubControl("store-version", "");
        }
    }

    @Test
    public void failedListDownloadToastsAndStillOpensTheServerListWithTheOtherList() throws Exception {
        // The HTTP service fails only the TCP list download; the UDP list still arrives.
        stubControl("list-error", "tcp.xml");
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            answerPermission(splash, PackageManager.PERMISSION_GRANTED);
            started(ServerListActivity.class);
            assertEquals(splash.getString(R.string.checkInternet), ShadowToast.getTextOfLatestToast());
            assertEquals(2, new ServerConfigLoader(app()).getServersByProtocol("0").size());
        } finally {
            stubControl("list-error", "");
        }
    }

    @Test
    public void resumingTheSplashAgainKeepsOneNetworkReceiver() {
        Robolectric.buildActivity(SplashScreen.class).setup().pause().resume();
        // Pausing and resuming must not register a second receiver for the refresh action.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(SplashScreen.TUI_REFRESH_ACTION)).size());
    }

    @Test
    public void deniedStoragePermissionToastsAndClosesTheSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        answerPermission(splash, PackageManager.PERMISSION_DENIED);

        assertEquals(splash.getString(R.string.noPermission), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
