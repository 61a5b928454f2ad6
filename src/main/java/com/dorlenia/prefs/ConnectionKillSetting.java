/*
 * A plain holder for one flag: whether the connection-kill option is on.
 */
package com.dorlenia.prefs;

/**
 * The connection-kill checkbox, stored as JSON through PreferencesManager.
 */
public class ConnectionKillSetting {

    public boolean enabled;

    public ConnectionKillSetting(boolean enabled) {
        this.enabled = enabled;
    }
}
