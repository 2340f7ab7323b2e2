/*
 * Hook-side copy of the five module settings, first filled from SharedPreferences with defaults
 * and then overlaid from the remote config store on each refresh. The fields are volatile because
 * refresh runs both on the hook handler thread and inside hook callbacks while the getters are
 * read from those threads. Getters apply the rules the hooks rely on: extreme means mode 1, and
 * brightness is clamped to 0-100.
 */
package com.obdevel;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedModule;

import java.util.Properties;

/** Hook-side view of the module configuration. */
public final class HookConfig {
    private volatile boolean enabled;
    private volatile int mode;
    private volatile int brightnessPercent;
    private volatile boolean ignoreKeys;
    private volatile boolean ignoreLock;

    private HookConfig(SharedPreferences prefs) {
        // Defaults: enabled, normal mode, full brightness, and both ignore options on.
        enabled = prefs.getBoolean(ModuleConfig.KEY_ENABLED, true);
        mode = prefs.getInt(ModuleConfig.KEY_MODE, ModuleConfig.MODE_KEEP_AWAKE);
        brightnessPercent = prefs.getInt(ModuleConfig.KEY_BRIGHTNESS, 100);
        ignoreKeys = prefs.getBoolean(ModuleConfig.KEY_IGNORE_KEYS, true);
        ignoreLock = prefs.getBoolean(ModuleConfig.KEY_IGNORE_LOCK, true);
    }

    public static HookConfig from(SharedPreferences prefs) { return new HookConfig(prefs); }

    /** Reloads values from the remote config store, if it is readable. */
    public void refresh(XposedModule module) {
        Properties values = RemoteConfigStore.read(module);
        if (values == null) return;
        try {
            // A missing key keeps the current value by using it as the default; parseBoolean turns
            // any text other than "true" (ignoring case) into false.
            enabled = Boolean.parseBoolean(values.getProperty(ModuleConfig.KEY_ENABLED, Boolean.toString(enabled)));
            // Only the integer parses can throw, and a failure stops the later assignments for
            // this refresh.
            mode = Integer.parseInt(values.getProperty(ModuleConfig.KEY_MODE, Integer.toString(mode)));
            brightnessPercent = Integer.parseInt(values.getProperty(ModuleConfig.KEY_BRIGHTNESS, Integer.toString(brightnessPercent)));
            ignoreKeys = Boolean.parseBoolean(values.getProperty(ModuleConfig.KEY_IGNORE_KEYS, Boolean.toString(ignoreKeys)));
            ignoreLock = Boolean.parseBoolean(values.getProperty(ModuleConfig.KEY_IGNORE_LOCK, Boolean.toString(ignoreLock)));
        } catch (RuntimeException ignored) {
            // Values parsed before a malformed entry are kept.
        }
    }

    public boolean enabled() { return enabled; }
    public int mode() { return mode; }
    /**
     * Mode 1 is the second entry of the settings screen's mode spinner.
     */
    public boolean extreme() { return mode == ModuleConfig.MODE_EXTREME; }
    /**
     * Clamps stored values, e.g. 150 reads as 100 and -5 as 0.
     */
    public int brightnessPercent() { return Math.max(0, Math.min(100, brightnessPercent)); }
    public boolean ignoreKeys() { return ignoreKeys; }
    public boolean ignoreLock() { return ignoreLock; }
}
