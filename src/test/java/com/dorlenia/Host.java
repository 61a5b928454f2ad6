/*
 * Gathers the test helpers that act as the device and the user around the app. runUntil is the
 * core: it steps the main looper in small slices of simulated time while real background threads
 * finish. started and answerPermission build on it to wait for activity starts and permission
 * requests. The other helpers set up shared state before a screen opens: the server store, the
 * bound VPN service and the settings of the HTTP service the tests call.
 */
package com.dorlenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorlenia.data.ServerConfigLoader;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the phone and the person do around the app in the tests: the looper, taps, the stand-in server. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, as a device would, until done holds (background work takes real time). */
    static void runUntil(BooleanSupplier done) {
        // Gives up after 30 seconds of wall time. Each pass idles the looper for 100 ms of
        // simulated time, then sleeps 20 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the given activity, and gives its intent. */
    static Intent started(Class<?> activity) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            // Each started activity is taken off the queue as it is read, so activities skipped
            // while searching are gone for later calls.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Answers the app's permission request as a person would. */
    static void answerPermission(SplashScreen splash, int answer) {
        // Waits until the splash has actually asked for a permission, because the answer can only
        // be delivered after the request.
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Only a grant changes the application's permission state. A denial just passes the denied
        // code to the activity's callback.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    /** Fills the server store from the stand-in server's list files, as the splash does. */
    static void loadServerLists() throws Exception {
        ServerConfigLoader loader = new ServerConfigLoader(app());
        // init runs first so rows from an earlier test do not repeat. The TCP list is stored as
        // protocol 1 and the UDP list as 0.
        loader.init();
        loader.loadServers(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/tcp.xml")), 1, app());
        loader.loadServers(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/udp.xml")), 0, app());
    }

    /** The OS binds the VPN service when the server screen asks for it. */
    static void bindVpnService() {
        // Hands the binder of a freshly created service to any bindService call for that
        // component, so the server screen connects without a real service start.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
    }

    /** A test's own call to the stand-in account service or store page (see stubs/host/stubs/StubServer.java). */
    static void stubControl(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://northwind.example/stub/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or more fails the calling test.
        assertTrue(connection.getResponseCode() < 300);
        connection.disconnect();
    }
}
