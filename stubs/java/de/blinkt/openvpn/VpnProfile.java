// Stand-in for the OpenVPN engine library: one VPN profile, filled by the config parser and the app.
package de.blinkt.openvpn;

public class VpnProfile {

    public String mName;
    public String mUsername;
    public String mPassword;
    /** Remote host from the config's "remote" line. */
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** The inline CA certificate text from the config's <ca> block. */
    public String mCaFilename;
}
