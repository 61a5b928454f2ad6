package com.shawnlin.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * A Wrapper class of {@link SharedPreferences}.
 */
@SuppressWarnings("unused")
public class PreferencesManager {
    /**
     * Shared by every instance and every static method. It stays null until initialize() runs, and
     * each accessor treats null as "not ready", returning the default or doing nothing.
     */
    private static SharedPreferences preferences;
    /**
     * This field is static but is set from the constructor, so getObject and putObject do nothing
     * until at least one instance has been built.
     */
    private static Gson gson;

    private Context context;
    private String prefsName;
    private int mode;

    /**
     * Marks that no mode was chosen; initialize() replaces it with MODE_PRIVATE.
     */
    private static int UNSET_MODE = -1;

    /**
     * Default constructor
     *
     * @param context Application context
     */
    public PreferencesManager(Context context){
        this.context = context;
        gson = new Gson();
        this.mode = UNSET_MODE;
    }

    /**
     * Clear complete preferences
     */
    public static void clear() {
        if (preferences == null) return;
        // apply() updates memory at once and writes to disk in the background, so no success or
        // failure is reported.
        preferences.edit().clear().apply();
    }

    /**
     * Get boolean value of preference
     *
     * @param key Key of desired item
     * @return boolean value of preference
     */
    public static boolean getBoolean(String key) {
        // A missing key and an uninitialized store both give false.
        return getBoolean(key, false);
    }

    /**
     * Get boolean value of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return boolean value of preference
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Get float value of preference
     *
     * @param key Key of desired item
     * @return float value of preference
     */
    public static float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    /**
     * Get float value of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return float value of preference
     */
    public static float getFloat(String key, float defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Get integer value of preference
     *
     * @param key Key of desired item
     * @return integer value of preference
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Get integer value of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return integer value of preference
     */
    public static int getInt(String key, int defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Get Long value of preference
     *
     * @param key Key of desired item
     * @return Long value of preference
     */
    public static long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Get long value of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return long value of preference
     */
    public static long getLong(String key, long defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Get object of Json formatted string in preference
     *
     * @param key   Key of desired item
     * @param clazz Type of Object
     * @param <T>   Deserialized object
     * @return Deserialized object of json in preference
     */
    public static <T> T getObject(String key, Class<T> clazz) {
        if (preferences == null || gson == null) return null;
        // A missing key yields the empty-string default from getString, and Gson returns null for
        // empty input, so an absent object comes back as null.
        return gson.fromJson(getString(key), clazz);
    }

    /**
     * Get string value of preference
     *
     * @param key Key of desired item
     * @return string value of preference
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * Get string value of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return string value of preference
     */
    public static String getString(String key, String defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getString(key, defaultValue);
    }

    /**
     * Get string set of preference
     *
     * @param key Key of desired item
     * @return string set of preference
     */
    public static Set<String> getStringSet(String key) {
        // A fresh empty set is made on each call, so no shared default instance is handed out.
        return getStringSet(key, new HashSet<String>());
    }

    /**
     * Get string set of preference
     *
     * @param key          Key of desired item
     * @param defaultValue Default value of preference
     * @return string set of preference
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        if (preferences == null) return defaultValue;
        return preferences.getStringSet(key, defaultValue);
    }

    /**
     * Save boolean value of preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putBoolean(String key, boolean value) {
        if (preferences == null) return;
        // Each put opens its own editor and applies it, so several puts are separate writes, not
        // one batch.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Save float value of preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putFloat(String key, float value) {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Save int value of preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putInt(String key, int value) {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Save long value of preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putLong(String key, long value) {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Save object into preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putObject(String key, Object value) {
        // A null value is dropped rather than stored; use remove() to clear a key.
        if (gson == null || value == null) return;
        String objStr = gson.toJson(value);
        putString(key, objStr);
    }

    /**
     * Save string into preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putString(String key, String value) {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Save string set into preference
     *
     * @param key   Key of desired item
     * @param value Value of desired item
     */
    public static void putStringSet(String key, Set<String> value) {
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Remove desired item by key
     *
     * @param key Key of desired item
     */
    public static void remove(String key) {
        if (preferences == null) return;
        preferences.edit().remove(key).apply();
    }

    /**
     * Initialize
     */
    public void initialize() {
        if (context == null) return;

        // A null or empty name falls back to the package name, e.g.
        // com.shawnlin.preferencesmanager.
        if (prefsName == null || prefsName.isEmpty()) prefsName = context.getPackageName();
        // Only MODE_PRIVATE, MODE_WORLD_READABLE and MODE_WORLD_WRITEABLE pass through; any other
        // value, including UNSET_MODE, becomes MODE_PRIVATE.
        if (mode == UNSET_MODE || (mode != Context.MODE_PRIVATE && mode != Context.MODE_WORLD_READABLE && mode != Context.MODE_WORLD_WRITEABLE)) {
            mode = Context.MODE_PRIVATE;
        }

        // This replaces the static store for all callers, so a later initialize() on another
        // instance switches every static accessor to that file.
        preferences = context.getSharedPreferences(prefsName, mode);
    }

    /**
     * Set preferences mode
     *
     * @param mode {@link Context#MODE_PRIVATE},
     *             {@link Context#MODE_WORLD_READABLE}, or
     *             {@link Context#MODE_WORLD_WRITEABLE}
     * @return {@link PreferencesManager}
     */
    public PreferencesManager setMode(int mode) {
        // Takes effect only on the next initialize().
        this.mode = mode;
        return this;
    }

    /**
     * Set preferences name
     *
     * @param prefsName preferences name
     * @return {@link PreferencesManager}
     */
    public PreferencesManager setPrefsName(String prefsName) {
        // Takes effect only on the next initialize().
        this.prefsName = prefsName;
        return this;
    }
}
