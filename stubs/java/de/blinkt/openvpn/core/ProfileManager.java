// Stand-in for the OpenVPN engine library: the profile manager.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;

    private VpnProfile profile;

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /** Keeps the profile. */
    public synchronized void addProfile(VpnProfile profile) {
        // Only one profile is held and each call replaces it, unlike the library, which keeps
        // many.
        this.profile = profile;
    }

    /** Marks the connected profile disconnected, which stops the VPN. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        VPNLaunchHelper.stop(context);
    }
}
