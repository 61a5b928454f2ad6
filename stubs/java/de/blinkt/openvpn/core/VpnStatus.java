// Stand-in for the OpenVPN engine library: the engine's connection state and error log.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START,
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    private static final String TAG = "VpnStatus";

    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** Whether the VPN is connecting or connected. */
    public static boolean isVPNActive() {
        ConnectionStatus now = level;
        return now == ConnectionStatus.LEVEL_START || now == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Logs an error given as a string resource. */
    public static void logError(int resId) {
        Context context = VPNLaunchHelper.context();
        String message = "resource 0x" + Integer.toHexString(resId);
        if (context != null) {
            try {
                message = context.getString(resId);
            } catch (RuntimeException e) {
                // keep the id
            }
        }
        // This goes only to Android's log, unlike the library, which also keeps the entry in its
        // own log for listeners.
        Log.e(TAG, message);
    }

    static void set(ConnectionStatus status) {
        level = status;
    }
}
