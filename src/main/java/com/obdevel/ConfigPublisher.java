/*
 * Keeps a static handle to the LSPosed service and uses it to share settings with the hooked
 * processes. register attaches a listener once that sets the handle on bind and clears it on
 * death; publish always saves locally and pushes to remote preferences and the config store only
 * while a service is bound. isConnected reports that same handle.
 */
package com.obdevel;

import android.content.Context;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/** Publishes the module configuration to the LSPosed service when it is bound. */
public final class ConfigPublisher {
    private static XposedService service;
    /**
     * Guards against adding another listener each time an activity is created.
     */
    private static boolean registered;

    private ConfigPublisher() {}

    public static void register() {
        if (registered) return;
        registered = true;
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService bound) { service = bound; }

            @Override
            public void onServiceDied(XposedService dead) {
                // Cleared only if the dead service is the current one, so a newer binding is not
                // erased.
                if (service == dead) service = null;
            }
        });
    }

    public static boolean isConnected() { return service != null; }

    /** Saves locally, then pushes the values to the remote preferences and config store. */
    public static void publish(Context context, ModuleConfig config) {
        // The local save happens even when no service is bound.
        config.save(context);
        XposedService current = service;
        if (current == null) return;
        // These key names are the ones HookConfig reads back.
        current.getRemotePreferences(ModuleConfig.PREFS)
            .edit()
            .putBoolean(ModuleConfig.KEY_ENABLED, config.enabled)
            .putInt(ModuleConfig.KEY_MODE, config.mode)
            .putInt(ModuleConfig.KEY_BRIGHTNESS, config.brightnessPercent)
            .putBoolean(ModuleConfig.KEY_IGNORE_KEYS, config.ignoreKeys)
            .putBoolean(ModuleConfig.KEY_IGNORE_LOCK, config.ignoreLock)
            .apply();
        RemoteConfigStore.publish(current, config);
    }
}
