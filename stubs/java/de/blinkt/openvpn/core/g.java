// Stand-in for the OpenVPN engine library: the profile manager.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class g {

    private static g instance;

    private VpnProfile profile;

    private g() {
    }

    public static synchronized g f(Context context) {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /** Keeps the profile. */
    public synchronized void a(VpnProfile profile) {
        this.profile = profile;
    }

    /** Marks the connected profile disconnected, which stops the VPN. */
    public static void q(Context context) {
        i.stop(context);
    }
}
