/*
 * Holds the module's five settings as plain mutable fields and moves them to and from a private
 * SharedPreferences file. The defaults in the field initializers match those passed to load, so a
 * missing key and a fresh object agree. The same name and keys are reused for the remote
 * preferences and the remote properties file.
 */
package com.obdevel;

import android.content.Context;
import android.content.SharedPreferences;

public final class ModuleConfig {
    public static final String PREFS = "keep_screen_on";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_MODE = "mode";
    public static final String KEY_BRIGHTNESS = "brightness";
    public static final String KEY_IGNORE_KEYS = "ignore_keys";
    public static final String KEY_IGNORE_LOCK = "ignore_lock";

    /**
     * Stored under KEY_MODE; load accepts any int, so a stored value other than these two comes
     * back unchanged.
     */
    public static final int MODE_KEEP_AWAKE = 0;
    public static final int MODE_EXTREME = 1;

    // Current settings with their defaults.
    public boolean enabled = true;
    public int mode = MODE_KEEP_AWAKE;
    public int brightnessPercent = 100;
    public boolean ignoreKeys = true;
    public boolean ignoreLock = true;

    // Reads the persisted settings or the defaults.
    public static ModuleConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ModuleConfig config = new ModuleConfig();
        config.enabled = prefs.getBoolean(KEY_ENABLED, true);
        config.mode = prefs.getInt(KEY_MODE, MODE_KEEP_AWAKE);
        // Nothing is clamped here; a stored brightness outside 0..100 is returned as is.
        config.brightnessPercent = prefs.getInt(KEY_BRIGHTNESS, 100);
        config.ignoreKeys = prefs.getBoolean(KEY_IGNORE_KEYS, true);
        config.ignoreLock = prefs.getBoolean(KEY_IGNORE_LOCK, true);
        return config;
    }

    // Persists the settings into the local preference file.
    public void save(Context context) {
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // load in this process right after save sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_MODE, mode)
                .putInt(KEY_BRIGHTNESS, brightnessPercent)
                .putBoolean(KEY_IGNORE_KEYS, ignoreKeys)
                .putBoolean(KEY_IGNORE_LOCK, ignoreLock)
                .apply();
    }
}
