// Stand-in for the OpenVPN engine library: reads the remote, proto and inline CA of a client config.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private VpnProfile profile;

    /** Parses config text; other directives and inline blocks are ignored. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        VpnProfile p = new VpnProfile();
        String ca = null;
        String block = null;
        StringBuilder blockText = new StringBuilder();
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (block != null) {
                if (trimmed.equals("</" + block + ">")) {
                    if (block.equals("ca")) {
                        ca = blockText.toString().trim();
                    }
                    block = null;
                    blockText.setLength(0);
                } else {
                    blockText.append(line).append('\n');
                }
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                block = trimmed.substring(1, trimmed.length() - 1);
                continue;
            }
            String[] args = trimmed.split("\\s+");
            if (args[0].equals("remote") && args.length > 1 && p.mServerName == null) {
                p.mServerName = args[1];
                if (args.length > 2) {
                    p.mServerPort = args[2];
                }
                if (args.length > 3) {
                    p.mUseUdp = args[3].startsWith("udp");
                }
            } else if (args[0].equals("proto") && args.length > 1) {
                p.mUseUdp = args[1].startsWith("udp");
            }
        }
        if (block != null) {
            throw new ConfigParseError("Unclosed <" + block + "> block");
        }
        if (p.mServerName == null) {
            throw new ConfigParseError("No remote in config");
        }
        if (ca == null || ca.isEmpty()) {
            throw new ConfigParseError("Missing or empty <ca> block");
        }
        // The certificate text is stored bare; the engine's own parser prefixes inline data with
        // its inline tag.
        p.mCaFilename = ca;
        profile = p;
    }

    /** The parsed profile. */
    public VpnProfile convertProfile() throws ConfigParseError {
        if (profile == null) {
            throw new ConfigParseError("No config parsed");
        }
        return profile;
    }
}
