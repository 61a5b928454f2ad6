/*
 * A plain holder with public fields for the remember-me flag, the username and the password. It
 * has no logic of its own.
 */
package com.dorlenia.prefs;

/**
 * The remembered sign-in, stored as JSON through PreferencesManager.
 */
public class SavedCredentials {

    public boolean remember;
    public String password;
    public String username;

    public SavedCredentials(boolean remember, String password, String username) {
        this.remember = remember;
        this.password = password;
        this.username = username;
    }
}
