/*
 * In the System UI process, hooks the keyguard mediator so its lock calls can be skipped in
 * extreme mode. install builds the config from preferences, hooks two lock methods when the class
 * is found, and starts a worker thread that reloads the config on each preference change and once
 * at start. Each hooked call also reloads the config, then skips the original only when the module
 * is enabled, in extreme mode and set to ignore the lock; otherwise the call proceeds.
 */
package com.obdevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/** Extreme-mode hooks that suppress keyguard entry in System UI. */
public final class KeyguardHooks {
    private static final String TAG = "KSO-Keyguard";

    private final XposedModule module;
    private final HookConfig config;
    private final Handler handler;
    private final SharedPreferences preferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private KeyguardHooks(XposedModule module, SharedPreferences preferences) {
        this.module = module;
        this.preferences = preferences;
        config = HookConfig.from(preferences);
        // A dedicated thread keeps the config reloads off the thread that installs the hooks and
        // delivers preference callbacks.
        HandlerThread worker = new HandlerThread(TAG);
        worker.start();
        handler = new Handler(worker.getLooper());
        // Held here because preferences keep their listeners weakly.
        preferenceListener = (prefs, key) -> handler.post(this::refresh);
    }

    public static void install(
        XposedModule module, ClassLoader classLoader, Context context, SharedPreferences preferences
    ) {
        new KeyguardHooks(module, preferences).installInternal(classLoader);
    }

    private void installInternal(ClassLoader classLoader) {
        Class<?> mediator = Reflect.findClass("com.android.systemui.keyguard.KeyguardViewMediator", classLoader);
        // A missing mediator is logged, but the preference listener and first refresh below are
        // still set up.
        if (mediator == null) {
            log("KeyguardViewMediator unavailable");
        } else {
            int count = 0;
            // Each successful hook adds one, so the logged count is 0 to 2.
            if (hookLock(mediator, "doKeyguardLocked")) count++;
            if (hookLock(mediator, "showLocked")) count++;
            log("Installed " + count + " keyguard hooks");
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        handler.post(this::refresh);
    }

    private boolean hookLock(Class<?> mediator, String methodName) {
        Method method = Reflect.findMethodAnyCount(mediator, methodName);
        if (method == null) return false;
        module.hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
                // Reloading on every call makes a changed setting apply to the next lock attempt
                // without waiting for the worker.
                config.refresh(module);
                if (config.enabled() && config.extreme() && config.ignoreLock()) {
                    // The original method is not run; the hook returns whatever Reflect.skipValue
                    // gives for this method.
                    return Reflect.skipValue(method);
                }
                return chain.proceed();
            });
        return true;
    }

    private void refresh() {
        try {
            config.refresh(module);
        } catch (Throwable throwable) {
            log("Config refresh failed: " + throwable);
        }
    }

    private void log(String message) {
        Log.i(TAG, message);
        // If module logging throws, the message still went to the Android log.
        try { module.log(Log.INFO, TAG, message); } catch (Throwable ignored) { }
    }
}
