/*
 * Tests the server list screen: listing by protocol, row selection, remembered settings,
 * registration, input checks, and the sign-in that leads to the server screen. setUp refills the
 * store from the two list files before every test. The static helpers adapter, names, tapRow and
 * connect act on the screen as a user would. ServerActivityTest reuses them to reach the server
 * screen.
 */
package com.dorlenia;

import static com.dorlenia.Host.app;
import static com.dorlenia.Host.loadServerLists;
import static com.dorlenia.Host.runUntil;
import static com.dorlenia.Host.started;
import static com.dorlenia.Host.stubControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;

import com.dorlenia.Tools.Model.Server;
import com.dorlenia.adapter.ServerListAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

    @Before
    public void setUp() throws Exception {
        loadServerLists();
    }

    static ServerListAdapter adapter(ServerListActivity list) {
        // The cast assumes the screen's list is backed by ServerListAdapter.
        return (ServerListAdapter) ((ListView) list.findViewById(R.id.LstIps)).getAdapter();
    }

    static List<String> names(ServerListActivity list) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < adapter(list).getCount(); row++) names.add(adapter(list).getServer(row).getName());
        return names;
    }

    static void tapRow(ServerListActivity list, int row) {
        ListView listView = list.findViewById(R.id.LstIps);
        // getView builds a fresh row because convertView is null. Clicking it runs the row's
        // listener, which sets the adapter's selection, even though the row is never attached to
        // the ListView.
        listView.getAdapter().getView(row, null, listView).performClick();
    }

    /** Types the sign-in, taps the first server and Connect, as a person would. */
    static void connect(ServerListActivity list, String user, String password) {
        // Always picks row 0, the first server of whichever protocol is showing.
        tapRow(list, 0);
        list.username.setText(user);
        list.password.setText(password);
        list.BtnBaglan.performClick();
    }

    @Test
    public void listShowsTcpServersByNameAndTheRadioButtonsSwitchProtocol() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // TCP is checked when the screen opens, so the TCP servers show first.
        assertTrue(list.RbTcp.isChecked());
        // The list files give three TCP servers and two UDP servers.
        assertEquals(Arrays.asList("Amsterdam", "Frankfurt", "Tokyo"), names(list));

        list.RbUdp.performClick();
        assertEquals(Arrays.asList("Madrid", "Toronto"), names(list));
        list.RbTcp.performClick();
        assertEquals(Arrays.asList("Amsterdam", "Frankfurt", "Tokyo"), names(list));
    }

    @Test
    public void tappingARowSelectsItsServer() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        assertEquals(-1, adapter(list).getSelectedPosition());

        tapRow(list, 1);
        assertEquals(1, adapter(list).getSelectedPosition());
        assertEquals("Frankfurt", adapter(list).getServer(adapter(list).getSelectedPosition()).getName());
    }

    @Test
    public void rememberMeAndConnectionKillComeBackWhenTheScreenIsMadeAgain() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        list.checkBoxHatirla.setChecked(true);
        list.checkboxBaglantiKesme.setChecked(true);
        // The choices must persist after Connect, so a second screen built later has to show them.
        connect(list, "remembered@example.com", "secret");

        ServerListActivity again = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        assertTrue(again.checkBoxHatirla.isChecked());
        assertTrue(again.checkboxBaglantiKesme.isChecked());
        assertEquals("remembered@example.com", again.username.getText().toString());
        assertEquals("secret", again.password.getText().toString());
    }

    @Test
    public void registerOpensTheAccountPageInABrowser() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        list.BtnKayit.performClick();

        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Register hands the account page to a browser through ACTION_VIEW instead of showing it
        // inside the app.
        assertEquals(Uri.parse("https://northwind.example/Account/Create"), browser.getData());
    }

    @Test
    public void connectChecksNetworkServerAndFieldsEachWithItsToast() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        list.username.setText("someone@example.com");
        list.password.setText("secret");
        // No row is tapped yet, so the server check fails first even though both fields are
        // filled.
        list.BtnBaglan.performClick();
        assertEquals(list.getString(R.string.chooseServer), ShadowToast.getTextOfLatestToast());

        tapRow(list, 0);
        // A password of only spaces counts as empty, so the fields check fails once a server is
        // chosen.
        list.password.setText("  ");
        list.BtnBaglan.performClick();
        assertEquals(list.getString(R.string.fillArea), ShadowToast.getTextOfLatestToast());

        // The password is still blank here, yet the network toast appears, so the network check
        // comes before the fields check.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.BtnBaglan.performClick();
        assertEquals(list.getString(R.string.checkInternet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidAccountIsRefused() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        connect(list, "unpaid@example.com", "secret");

        // An account the HTTP service does not treat as paid gets the service's refusal text as a
        // toast, and no screen is started.
        assertEquals("This device has been used before. Please purchase Northwind Secure..", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        // Every log line is scanned for the typed password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("secret"));
    }

    @Test
    public void paidAccountOpensTheServerScreenWithTheBuiltConfigForTcpAndUdp() throws Exception {
        // The non-ASCII letters check that the username is passed on unchanged; the time suffix
        // keeps the account unique.
        String user = "paid-şükrü-" + System.nanoTime() + "@example.com";
        stubControl("paid", user);
        // The CA text expected inside the built config, with the surrounding whitespace trimmed.
        String ca = new String(Files.readAllBytes(Paths.get("stubs/data/ca.crt")), "UTF-8").trim();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        connect(list, user, "secret");
        Intent intent = started(ServerActivity.class);
        Server server = intent.getParcelableExtra(Server.class.getCanonicalName());
        assertEquals("Amsterdam", server.getName());
        assertEquals(user, intent.getStringExtra("username"));
        // The password is passed on as md5Hex of the typed text, never as the text itself.
        assertEquals(ServerListActivity.md5Hex("secret"), intent.getStringExtra("password"));
        // The config travels Base64-encoded. Decoding it shows the protocol line, the remote
        // address and port, and the embedded CA.
        String config = new String(Base64.decode(server.getConfig(), Base64.DEFAULT), "UTF-8");
        assertTrue(config.contains("proto tcp\nremote 127.0.0.3 443\n"));
        assertTrue(config.contains("<ca>\n" + ca));

        // Switching to UDP and connecting again must build a UDP config for the first UDP server,
        // on port 1194.
        list.RbUdp.performClick();
        connect(list, user, "secret");
        server = started(ServerActivity.class).getParcelableExtra(Server.class.getCanonicalName());
        config = new String(Base64.decode(server.getConfig(), Base64.DEFAULT), "UTF-8");
        assertTrue(config.contains("proto udp\nremote 127.0.0.6 1194\n"));
    }
}
