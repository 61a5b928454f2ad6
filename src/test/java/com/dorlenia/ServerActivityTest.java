/*
 * Drives the server screen end to end. setUp loads the lists, signs in as a paid user through the
 * list screen, and keeps the intent that screen sent, so each test opens the server screen with a
 * real server and a built config. Tests then feed the screen VPN status and traffic broadcasts and
 * check its labels, toasts, VPN state and navigation. tearDown must end the VPN, the timeout
 * threads and the static server fields, since all of them outlive a single test.
 */
package com.dorlenia;

import static com.dorlenia.Host.app;
import static com.dorlenia.Host.bindVpnService;
import static com.dorlenia.Host.loadServerLists;
import static com.dorlenia.Host.runUntil;
import static com.dorlenia.Host.started;
import static com.dorlenia.Host.stubControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorlenia.Tools.Animation.WaveView;
import com.dorlenia.Tools.Model.Server;
import com.dorlenia.data.ServerConfigLoader;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    private Intent intent;
    private Server server;

    /** Signs in as a paid user on the list and takes the intent that opens the server screen. */
    @Before
    public void setUp() throws Exception {
        loadServerLists();
        // A new address for every run, so the account made paid on the HTTP service never clashes
        // with an earlier one.
        String user = "paid-" + System.nanoTime() + "@example.com";
        stubControl("paid", user);
        ServerListActivityTest.connect(Robolectric.buildActivity(ServerListActivity.class).setup().get(), user, "secret");
        intent = started(ServerActivity.class);
        // The server is read under the class's canonical name, the same key the list screen's
        // tests use.
        server = intent.getParcelableExtra(Server.class.getCanonicalName());
        // Binding is set up after the intent is known but before any test opens the screen.
        bindVpnService();
    }

    /** Ends the VPN and the connect timeouts that a test left running, so none reaches the next test. */
    @After
    public void tearDown() throws Exception {
        de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(app());
        // Interrupting the AsyncTask threads stops pending connect timeouts, so they cannot mark a
        // server failed during the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask")) thread.interrupt();
        }
        // Gives the interrupted threads time to end before the looper runs whatever they posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // These static fields outlive the activity. A stale active server would make the next
        // test's status broadcasts look like they belong to another server.
        ServerActivity.activeServer = null;
        ServerActivity.selectedServer = null;
    }

    private ServerActivity open() {
        return Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
    }

    /** Opens the screen and taps OK on the system's VPN permission dialog. */
    private ServerActivity openAndAllowVpn() {
        ServerActivity screen = open();
        // Opening the screen starts the system VPN permission activity for a result. Answering
        // RESULT_OK lets the screen start the VPN.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return screen;
    }

    private static void sendStatus(String status) {
        // Idling right after the broadcast runs the screen's receiver before the caller makes its
        // assertions.
        app().sendBroadcast(new Intent(ServerActivity.VPN_STATUS_ACTION).putExtra("status", status).putExtra("detailstatus", ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedWithAServerShowsItAndStartsTheVpn() {
        ServerActivity screen = openAndAllowVpn();

        // These values come from the first TCP server in the list files, the row that connect
        // taps.
        assertEquals("127.0.0.3", screen.tvIpAdress.getText().toString());
        assertEquals("Netherlands", screen.tvLoca.getText().toString());
        assertEquals("TCP", screen.tvProtocol.getText().toString());
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void connectedStatusOffersToCutTheConnectionAndShowsCountersAndWave() {
        ServerActivity screen = openAndAllowVpn();
        // Connecting finishes off the main thread, so the test waits until the button shows the
        // cut-connection text and the download counter is visible.
        runUntil(() -> screen.BtnBaglan.getText().toString().equals(screen.getString(R.string.cutConnection))
                && screen.tvGelenBayt.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, screen.tvGidenBayt.getVisibility());
        assertTrue(((WaveView) screen.findViewById(R.id.siriWaveView)).isActivated());
    }

    @Test
    public void trafficBroadcastsFillTheCountersAfterTheFirst() {
        ServerActivity screen = openAndAllowVpn();
        Intent traffic = new Intent("traffic_action").putExtra("download_session", "12 KB").putExtra("upload_session", "3 KB");
        app().sendBroadcast(traffic);
        shadowOf(Looper.getMainLooper()).idle();
        // The first traffic broadcast leaves the counter at 0 and only the second fills it. This
        // test pins that order.
        assertEquals("0", screen.tvGelenBayt.getText().toString());

        app().sendBroadcast(traffic);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12 KB", screen.tvGelenBayt.getText().toString());
        assertEquals("3 KB", screen.tvGidenBayt.getText().toString());
    }

    @Test
    public void disconnectStopsTheVpnAndGoesBackToTheList() {
        ServerActivity screen = openAndAllowVpn();
        runUntil(() -> screen.BtnBaglan.getText().toString().equals(screen.getString(R.string.cutConnection)));

        screen.BtnBaglan.performClick();
        // The toast and the VPN stop are checked right after the click; the move back to the list
        // is waited for.
        assertEquals(screen.getString(R.string.closingConnection), ShadowToast.getTextOfLatestToast());
        assertFalse(VpnStatus.isVPNActive());
        started(ServerListActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void authFailureWhileTheVpnIsDownToastsAndGoesBackToTheList() {
        ServerActivity screen = open();
        // The permission is never answered, so the VPN is not running when the auth failure
        // arrives.
        assertFalse(VpnStatus.isVPNActive());

        sendStatus("LEVEL_AUTH_FAILED");
        assertEquals(screen.getString(R.string.conncetionFail), ShadowToast.getTextOfLatestToast());
        started(ServerListActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statusOfAnotherServerGoesBackToTheListWithoutAToast() {
        ServerActivity screen = openAndAllowVpn();
        // Setting a different active server makes the next status broadcast belong to another
        // server, so the screen leaves without a toast.
        ServerActivity.activeServer = new Server("other", "Other", "Elsewhere", "127.0.0.9", 1, "ca.crt");

        sendStatus("LEVEL_CONNECTED");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        started(ServerListActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectionThatTimesOutTakesItsServerOffTheList() {
        open();
        ServerConfigLoader store = new ServerConfigLoader(app());
        // The permission is never answered, so the connection cannot finish. Once the connect
        // timeout passes, the chosen server is marked failed and the three TCP servers drop to
        // two. runUntil allows up to 30 seconds for this.
        runUntil(() -> store.getServersByProtocol("1").size() == 2);

        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // A new list screen reads the store again, so the failed server is missing by name.
        assertFalse(ServerListActivityTest.names(list).contains(server.getName()));
    }
}
