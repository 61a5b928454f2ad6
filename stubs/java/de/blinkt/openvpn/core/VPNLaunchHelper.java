// Stand-in for the OpenVPN engine library: starts a profile; runs an in-process engine with no tunnel.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.util.Locale;

public class VPNLaunchHelper {

    static final String STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    static final String TRAFFIC_ACTION = "traffic_action";
    static final long CONNECT_DELAY_MS = 500;
    static final long TRAFFIC_INTERVAL_MS = 1000;

    private static final String TAG = "VpnEngine";

    private static Context appContext;
    private static VpnProfile running;
    private static Handler handler;
    private static long rxStart;
    private static long txStart;

    private static final Runnable CONNECTED = new Runnable() {
        @Override
        public void run() {
            connected();
        }
    };

    private static final Runnable TRAFFIC = new Runnable() {
        @Override
        public void run() {
            traffic();
        }
    };

    /** Starts the VPN with the profile: connecting now, connected after CONNECT_DELAY_MS. */
    public static synchronized void startOpenVpn(VpnProfile profile, Context context) {
        if (profile == null) {
            Log.e(TAG, "No profile to start");
            return;
        }
        halt();
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        running = profile;
        handler = new Handler(Looper.getMainLooper());
        rxStart = counter(TrafficStats.getTotalRxBytes());
        txStart = counter(TrafficStats.getTotalTxBytes());
        Log.i(TAG, "Starting " + profile.mName + " (" + profile.mServerName + ":" + profile.mServerPort + ")");
        VpnStatus.set(VpnStatus.ConnectionStatus.LEVEL_START);
        status("LEVEL_START", "CONNECTING");
        // The connection is only simulated: CONNECTED fires after CONNECT_DELAY_MS on the main
        // looper with no process or tunnel, whereas the library starts OpenVPNService and connects
        // only when the server answers.
        handler.postDelayed(CONNECTED, CONNECT_DELAY_MS);
    }

    /** Stops the VPN if it runs: no more traffic ticks, state not connected, NOPROCESS broadcast. */
    static synchronized void stop(Context context) {
        if (running == null) {
            return;
        }
        halt();
        running = null;
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        VpnStatus.set(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        status("LEVEL_NOTCONNECTED", "NOPROCESS");
    }

    static synchronized Context context() {
        return appContext;
    }

    private static synchronized void connected() {
        if (running == null) {
            return;
        }
        VpnStatus.set(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        status("LEVEL_CONNECTED", "CONNECTED");
        handler.postDelayed(TRAFFIC, TRAFFIC_INTERVAL_MS);
    }

    private static synchronized void traffic() {
        if (running == null) {
            return;
        }
        // These are device-wide TrafficStats deltas since start, not the tunnel's own byte counts
        // that the library reports.
        long down = Math.max(0, counter(TrafficStats.getTotalRxBytes()) - rxStart);
        long up = Math.max(0, counter(TrafficStats.getTotalTxBytes()) - txStart);
        Intent intent = new Intent(TRAFFIC_ACTION);
        intent.putExtra("download_session", bytes(down));
        intent.putExtra("upload_session", bytes(up));
        send(intent);
        handler.postDelayed(TRAFFIC, TRAFFIC_INTERVAL_MS);
    }

    private static void halt() {
        if (handler != null) {
            handler.removeCallbacks(CONNECTED);
            handler.removeCallbacks(TRAFFIC);
        }
    }

    private static void status(String status, String detail) {
        Intent intent = new Intent(STATUS_ACTION);
        intent.putExtra("status", status);
        intent.putExtra("detailstatus", detail);
        send(intent);
    }

    private static void send(Intent intent) {
        if (appContext != null) {
            appContext.sendBroadcast(intent);
        }
    }

    /** TrafficStats gives -1 when unsupported; count that as 0. */
    private static long counter(long value) {
        return Math.max(0, value);
    }

    static String bytes(long n) {
        if (n < 1024) {
            return n + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = n;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
