/*
 * Screen for a single server: it shows the server's address, location and protocol, and toggles an
 * OpenVPN tunnel to it. connectVpn builds a VpnProfile from the server's Base64 config, starts a
 * timeout ConnectTask, and asks for VPN consent; onActivityResult then launches OpenVPN. Status
 * and traffic broadcasts, registered in onCreate, drive the button text, the byte counters and the
 * wave animation. The static activeServer and selectedServer are shared across instances and
 * compared by isVpnConnected. onResume binds the OpenVPN service and onPause unbinds it, and a
 * timeout that ends unconnected marks the server failed in ServerListActivity.serverRepository.
 */
package com.dorlenia;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlenia.Tools.Animation.WaveView;
import com.dorlenia.Tools.Model.Server;
import com.dorlenia.Tools.Util.ElapsedTimer;
import com.dorlenia.Tools.Util.TimeUtils;
import com.dorlenia.data.ServerConfigLoader;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ServerActivity extends AppCompatActivity {

    /**
     * Links the VpnService.prepare consent screen to onActivityResult; results that arrive with
     * any other request code are ignored.
     */
    private static final int VPN_REQUEST_CODE = 70;
    /**
     * Broadcast action handled by receiveStatus, which reads a "status" extra and an optional
     * "detailstatus" extra.
     */
    public static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    /**
     * Server of the last connect attempt; it is set in requestVpnPermission and cleared on reset
     * or when a resumed tunnel turns out to be gone. Being static, it outlives the activity
     * instance.
     */
    public static Server activeServer;
    /**
     * Server shown on screen; the intent's Server extra replaces it, otherwise the value left by
     * an earlier instance is kept. It must be non-null before isVpnConnected or loadVpnProfile
     * run.
     */
    public static Server selectedServer;

    /**
     * Set true only by a LEVEL_CONNECTED status; ConnectTask reads it to decide whether the server
     * failed.
     */
    private boolean isConnected = false;
    private static ElapsedTimer permissionTimer;
    /**
     * OpenVPN service obtained through the binding; stopVpn needs it to send the stop command.
     */
    private static OpenVPNService vpnService;
    private boolean shouldAutoConnect;
    /**
     * Makes the first traffic broadcast received while connected display 0 for both counters
     * instead of that broadcast's extras.
     */
    private boolean isFirstTraffic = true;
    private boolean isPendingStart;
    private boolean isPaused;

    /**
     * Current timeout task; any earlier one is cancelled before a new one starts.
     */
    private ConnectTask connectTask;
    private Server pendingServer;

    /**
     * Built by loadVpnProfile and passed to OpenVPN in onActivityResult, so a successful load must
     * come first.
     */
    private VpnProfile vpnProfile;
    private BroadcastReceiver statusReceiver;

    private BroadcastReceiver trafficReceiver;

    static Tracker tracker;

    @BindView(R.id.tvIpAdress)
    TextView tvIpAdress;

    @BindView(R.id.tvLoca)
    TextView tvLoca;

    @BindView(R.id.tvGelenBayt)
    TextView tvGelenBayt;

    @BindView(R.id.tvGidenBayt)
    TextView tvGidenBayt;

    @BindView(R.id.BtnBaglan)
    Button BtnBaglan;

    @BindView(R.id.tvProtocol)
    TextView tvProtocol;

    WaveView siriWaveView;

    private void updateConnectionStatus(VpnStatus.ConnectionStatus connectionStatus) {
        // Counters and wave are hidden first, so only LEVEL_CONNECTED brings them back.
        tvGidenBayt.setVisibility(View.INVISIBLE);
        tvGelenBayt.setVisibility(View.INVISIBLE);
        siriWaveView.stop();
        Log.e("f","updateconnectionstatus() metodu çalıştı");
        switch (connectionStatus) {
            case LEVEL_CONNECTED:
                isConnected = true;
                BtnBaglan.setText(getString(R.string.cutConnection));
                tvGidenBayt.setVisibility(View.VISIBLE);
                tvGelenBayt.setVisibility(View.VISIBLE);
                siriWaveView.start();
                break;
            // LEVEL_NOTCONNECTED leaves isConnected untouched, while every other state, such as
            // LEVEL_AUTH_FAILED, clears it and shows the connecting text.
            case LEVEL_NOTCONNECTED:
                BtnBaglan.setText(getString(R.string.startConnection));
                siriWaveView.stop();
                break;
            default:
                BtnBaglan.setText(getString(R.string.Connecting));
                isConnected = false;
                siriWaveView.stop();
                break;
        }
    }

    private boolean isVpnConnected() {
        Log.e("f","isvpnconnected() metodu çalıştı");
        // Returns true only when the shown server has the same id as the last started one and
        // OpenVPN reports an active tunnel, so a tunnel to a different server counts as not
        // connected.
        if (activeServer == null || !activeServer.getId().equals(selectedServer.getId()))
            return false;
        return VpnStatus.isVPNActive();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available; a null active network means
        // none.
        return activeNetwork != null && (activeNetwork.isConnectedOrConnecting());
    }

    private boolean loadVpnProfile() {
        Log.e("f","loadvpnprofile() metodu çalıştı");
        // Decodes selectedServer's Base64 config and parses it as an OpenVPN config. A read or
        // parse error returns false and leaves vpnProfile as it was.
        byte[] decode = Base64.decode(selectedServer.getConfig(), Base64.DEFAULT);
        ConfigParser parser = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(decode));
        try {
            parser.parseConfig(isr);
            vpnProfile = parser.convertProfile();
            // These values override the config's credentials with the intent's username and
            // password extras, so the intent must carry extras.
            vpnProfile.mUsername = getIntent().getExtras().getString("username");
            vpnProfile.mPassword = getIntent().getExtras().getString("password");
            vpnProfile.mName = selectedServer.getLocation();
            // Protocol 1 gets port 443; every other value gets 1194, matching the TCP/UDP label
            // set in onCreate.
            if (selectedServer.getProtocol() == 1) {
                vpnProfile.mServerPort = "443";
            } else {
                vpnProfile.mServerPort = "1194";
            }
            ProfileManager.getInstance(this).addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    private void resetConnectionState() {
        Log.e("f","resetconnectionstate() metodu çalıştı");
        isConnected = false;

        // Per AsyncTask, a cancelled task runs onCancelled instead of onPostExecute, so a reset
        // stops the timeout from marking the server failed.
        if (connectTask != null) connectTask.cancel(false);

        BtnBaglan.setText(getString(R.string.startConnection));

        siriWaveView.stop();
        // Clearing activeServer makes isVpnConnected false until the next connect.
        activeServer = null;
    }

    private void connectVpn() {
        // Does nothing if the profile fails to load.
        if (loadVpnProfile()) {
            // A timeout still running from creation would judge this new attempt
            if (connectTask != null) connectTask.cancel(false);
            connectTask = new ConnectTask();
            connectTask.execute();

            // The button switches to the disconnect text before consent is even granted.
            BtnBaglan.setText(getString(R.string.cutConnection));
            requestVpnPermission();
        }
    }

    /**
     * Handles VPN status broadcasts; goes back to the server list when this
     * server is not the active connection.
     */
    private void receiveStatus(Context context, Intent intent) {
        Log.e("f","receivestatus() metodu çalıştı");
        String status = intent.getStringExtra("status");
        // A broadcast without a status extra is ignored entirely, including the NOPROCESS check
        // below.
        if (status == null) return;
        if (isVpnConnected()) {
            VpnStatus.ConnectionStatus connectionStatus = null;
            try {
                // An unknown status name is logged and dropped, leaving the UI unchanged.
                connectionStatus = VpnStatus.ConnectionStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (connectionStatus != null) {
                updateConnectionStatus(connectionStatus);
            }
        } else {
            // These flags clear the task so the server list becomes the only screen; the toast
            // appears only for LEVEL_AUTH_FAILED.
            Intent i = new Intent(ServerActivity.this, ServerListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if ("LEVEL_AUTH_FAILED".equals(status)) {
                Toast.makeText(getBaseContext(), getString(R.string.conncetionFail), Toast.LENGTH_LONG).show();
            }
            startActivity(i);
            finish();
        }
        // This check runs after either branch above, one second later, without holding the main
        // thread.
        if ("NOPROCESS".equals(intent.getStringExtra("detailstatus"))) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resets only if OpenVPN still reports no active tunnel after the delay.
                    if(!VpnStatus.isVPNActive()) {
                        resetConnectionState();
                    }
                }
            }, 1000);
        }
    }

    private ServiceConnection vpnServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("f","onserviceconnected() metodu çalıştı");
            // The binder comes from the bindService call in onResume.
            vpnService = ((OpenVPNService.LocalBinder) iBinder).getService();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("f","onservicedisconnected() metodu çalıştı");
            vpnService = null;
        }
    };

    /**
     * Estabelecer permissão de VPN
     */
    private void requestVpnPermission() {
        permissionTimer = new ElapsedTimer();
        // The server is marked active before consent, so status broadcasts during startup pass the
        // id check in isVpnConnected.
        activeServer = selectedServer;

        // prepare returns null when consent was granted earlier; the result path is then called
        // directly with RESULT_OK, so OpenVPN starts without a dialog.
        Intent requestPermission = VpnService.prepare(this);
        if (requestPermission != null) {
            try {
                startActivityForResult(requestPermission, VPN_REQUEST_CODE);
            } catch (ActivityNotFoundException ane) {
                // Without a consent activity, only an error is logged and nothing starts, though
                // the timeout keeps running.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        }
    }


    private void stopVpn() {
        Log.e("f","stopvpn() metodu çalıştı");
        Toast.makeText(getBaseContext(), getString(R.string.closingConnection), Toast.LENGTH_LONG).show();
        // Local state is reset first, then the profile is marked disconnected. If the service is
        // not bound or has no management interface, only the local state changes.
        resetConnectionState();
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if(vpnService != null && vpnService.getManagement() != null){
            vpnService.getManagement().stopVPN(false);
        }
    }

    public void receiveTraffic(Context context, Intent intent) {
        Log.e("f","receivetraffic() metodu çalıştı");
        String download;
        String upload;

        // Counters update only while this server is the active tunnel; a missing session extra
        // drops the broadcast.
        if (isVpnConnected()) {
            if (isFirstTraffic) {
                isFirstTraffic = false;
                download = "0";
                upload = "0";
            } else {
                download = intent.getStringExtra("download_session");
                upload = intent.getStringExtra("upload_session");
                if (download == null || upload == null) return;
            }

            if (!download.equals(""))
                siriWaveView.isActivated();

            tvGelenBayt.setText(download);
            tvGidenBayt.setText(upload);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.e("f","onactivityresult() metodu çalıştı");
        super.onActivityResult(request, result, data);

        // Only granted consent for VPN_REQUEST_CODE starts OpenVPN. A refusal starts nothing, so
        // the timeout later marks the server failed.
        if (result == RESULT_OK && request == VPN_REQUEST_CODE) {
            VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // Fills the @BindView fields; this must precede any use of those views.
        ButterKnife.bind(this);
        // The tracker is stored in a static field and shared by every instance.
        tracker = ((App) getApplication()).getTracker();

        siriWaveView = findViewById(R.id.siriWaveView);
        siriWaveView.stop(); // Inicializar wave no estado de stop
        // ConnectTask later uses this repository to mark a server as failed.
        ServerListActivity.serverRepository = new ServerConfigLoader(this);

        // A server passed in the intent replaces the last selected one
        if (getIntent().getParcelableExtra(Server.class.getCanonicalName()) != null)
            selectedServer = getIntent().getParcelableExtra(Server.class.getCanonicalName());

            // Only the assignment above depends on the if, so these lines always run and need
            // selectedServer to be set from an earlier instance when the intent carries no server.
            tvIpAdress.setText(selectedServer.getIpAddress());

            tvLoca.setText(selectedServer.getLocation());

            tvProtocol.setText(selectedServer.getProtocol() == 1 ? "TCP" : "UDP");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };
        // Both receivers stay registered from here until onDestroy, including while the activity
        // is paused.
        registerReceiver(statusReceiver, new IntentFilter(VPN_STATUS_ACTION));

        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveTraffic(context, intent);
                Log.e("f","trafficreceiver() metodu çalıştı");
            }
        };
        registerReceiver(trafficReceiver, new IntentFilter("traffic_action"));

        BtnBaglan.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network only a toast appears. Otherwise the click is logged to
                // analytics and either disconnects the active tunnel to this server or connects.
                if (isNetworkAvailable(getBaseContext())) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Touches buttons").setAction("serverConnect").build());
                    if (isVpnConnected()) {
                        stopVpn();
                    } else {
                        connectVpn();
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Started with a server: connect (or disconnect) right away
        if (getIntent().getParcelableExtra(Server.class.getCanonicalName()) != null) {

            // This is the same toggle as a click, so opening the screen with the already-connected
            // server disconnects it.
            if (isNetworkAvailable(getApplicationContext())) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Touches buttons").setAction("serverConnect").build());

                if (isVpnConnected()) {
                    stopVpn();
                } else {
                    connectVpn();
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
            }
        } else {
            // Even without a server in the intent, the timeout runs; when it ends, the kept
            // selectedServer is marked failed unless connected or a connect replaced it.
            connectTask = new ConnectTask();
            connectTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered once here.
        unregisterReceiver(statusReceiver);
        unregisterReceiver(trafficReceiver);
        Log.e("f","onDestroy() metodu çalıştı");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Releases the binding made in onResume; the next resume binds again.
        unbindService(vpnServiceConnection);
        Log.e("f","onpause() metodu çalıştı");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The options menu is refreshed only when the shown server has the same IP as the active
        // one.
        if (activeServer != null && selectedServer.getIpAddress().equals(activeServer.getIpAddress()))
            invalidateOptionsMenu();
        // Starts the wave whatever the connection state.
        siriWaveView.start();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; vpnService is set later, in
        // onServiceConnected.
        bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);

        if (isVpnConnected()) {
            // Checks again one second later, without holding the main thread, so a connection
            // that dropped meanwhile resets the button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isVpnConnected()) {
                        activeServer = null;
                        BtnBaglan.setText(getString(R.string.startConnection));
                    }
                }
            }, 1000);
        } else {
            // If auto-connect is enabled, it also connects here.
            BtnBaglan.setText(getString(R.string.startConnection));
            if (shouldAutoConnect)
                connectVpn();
        }
    }

    /**
     * Sleeps off the main thread for TimeUtils.getTimeoutSeconds() seconds, then runs
     * onPostExecute on the main thread. For example, with a 30-second timeout and LEVEL_CONNECTED
     * reached at 10 s, isConnected is true and nothing is marked.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        public ConnectTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An interrupt ends the sleep early, and onPostExecute still runs unless the task
                // was cancelled.
                TimeUnit.SECONDS.sleep(TimeUtils.getTimeoutSeconds());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // selectedServer is read when the timeout ends, not when it starts, so a server
            // switched in the meantime is the one marked by IP.
            if (!isConnected && selectedServer != null)
                ServerListActivity.serverRepository.markServerFailed(selectedServer.getIpAddress());
        }

        @Override
        protected void onCancelled() {
        }
    }
}
