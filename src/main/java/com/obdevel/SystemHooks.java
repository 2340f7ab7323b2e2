/*
 * Keeps the display on from inside system_server. It hooks the PowerManagerService sleep paths to
 * skip requests the settings forbid, and hooks the key-queueing policy to swallow power and sleep
 * keys. A worker Handler thread holds a screen-bright wake lock, applies brightness and, in
 * Extreme mode, wakes the display. The shared config is refreshed on that thread whenever the
 * preferences change and on every watchdog tick. The hook callbacks run on framework threads and
 * only read the config through its accessors. Each install call starts another thread and another
 * set of hooks, so it belongs once per process.
 */
package com.obdevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class SystemHooks {
    private static final String TAG = "KSO-System";
    /**
     * Watchdog period; each tick refreshes the settings, so a change reaches the display within
     * about 1.5 seconds even without a preference callback.
     */
    private static final long TICK_MS = 1_500L;
    /**
     * For example, blocks at uptime 10000, 11500 and 12100 ms are logged at 10000 and 12100 only.
     */
    private static final long BLOCK_LOG_INTERVAL_MS = 2_000L;
    private static final int GO_TO_SLEEP_REASON_TIMEOUT = 2;
    private static final int SCREEN_BRIGHT_WAKE_LOCK = 10;

    private final XposedModule module;
    private final Context context;
    private final HookConfig config;
    private final BrightnessController brightnessController;
    private final Handler handler;
    private final SharedPreferences preferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private volatile boolean wakeLockHeld;
    private volatile boolean ticking;
    /**
     * Written from hook callbacks on whichever framework thread runs them, hence volatile.
     */
    private volatile long lastBlockedLog;

    // Stores the dependencies and starts the worker thread used for config updates and the watchdog.
    private SystemHooks(XposedModule module, Context context, SharedPreferences preferences) {
        this.module = module;
        this.context = context;
        this.preferences = preferences;
        this.config = HookConfig.from(preferences);
        this.brightnessController = new BrightnessController(context);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The callback only posts applyConfig, so config refreshes and wake-lock changes all
        // happen on the worker thread.
        preferenceListener = (sharedPreferences, key) -> handler.post(this::applyConfig);
    }

    // Creates the hook controller and installs the system_server hooks.
    public static void install(XposedModule module, ClassLoader loader, Context context, SharedPreferences preferences) {
        new SystemHooks(module, context, preferences).installInternal(loader);
    }

    // Installs the hooks, listens for preference changes and starts the watchdog.
    private void installInternal(ClassLoader loader) {
        // The hooks go in first so sleep and key requests are covered even before the posted first
        // config pass runs.
        hookSleep(loader);
        hookPowerKey(loader);
        powerManager();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        handler.post(this::applyConfig);
        // Set before the first post so the ticker sees true and keeps rescheduling itself.
        ticking = true;
        handler.postDelayed(ticker, TICK_MS);
        log("Installed system hooks");
    }

    // Hooks the PowerManagerService methods that can put the device to sleep.
    private void hookSleep(ClassLoader loader) {
        Class<?> service = Reflect.findClass("com.android.server.power.PowerManagerService", loader);
        if (service == null) {
            log("PowerManagerService unavailable");
            return;
        }
        int hooked = 0;
        // Each name is matched at any arity and hooked independently, so hooked ends between 0 and
        // 3.
        Method goToSleepInternal = Reflect.findMethodAnyCount(service, "goToSleepInternal");
        if (goToSleepInternal != null) { hookSleepMethod(goToSleepInternal); hooked++; }
        Method goToSleepNoUpdate = Reflect.findMethodAnyCount(service, "goToSleepNoUpdateLocked");
        if (goToSleepNoUpdate != null && goToSleepNoUpdate != goToSleepInternal) {
            hookSleepMethod(goToSleepNoUpdate); hooked++;
        }
        Method goToSleep = Reflect.findMethodAnyCount(service, "goToSleep");
        if (goToSleep != null) { hookSleepMethod(goToSleep); hooked++; }
        log(hooked > 0 ? "Sleep hooks installed: " + hooked : "No sleep methods found");
    }

    // Skips a sleep method when the current settings and the reason code call for blocking it.
    private void hookSleepMethod(Method method) {
        int reasonIndex = reasonIndex(method);
        module.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    if (shouldBlockSleep(chain, reasonIndex)) {
                        logBlocked(reason(chain, reasonIndex));
                        // The method body is skipped and a default matching its return type is
                        // returned, so the device stays awake.
                        return Reflect.skipValue(method);
                    }
                    return chain.proceed();
                });
    }

    // Takes the argument after the first long as the reason, else the second-to-last argument.
    private static int reasonIndex(Method method) {
        Class<?>[] params = method.getParameterTypes();
        // For example, (long, int, int) returns 1 from the loop, while three parameters with no
        // long also return 1 from the fallback. A single parameter gives 0 because of max. If the
        // long comes last, the index equals the length and reason reports -1.
        for (int i = 0; i < params.length; i++) if (params[i] == Long.TYPE) return i + 1;
        return Math.max(0, params.length - 2);
    }

    // Blocks only timeout sleeps in Keep Awake and every sleep in Extreme.
    private boolean shouldBlockSleep(XposedInterface.Chain chain, int reasonIndex) {
        if (!config.enabled()) return false;
        if (config.extreme()) return true;
        // An unreadable reason is -1, which never equals the timeout code, so Keep Awake lets such
        // sleeps through.
        return reason(chain, reasonIndex) == GO_TO_SLEEP_REASON_TIMEOUT;
    }

    // Safely extracts the sleep reason or reports -1 when it cannot be read.
    private int reason(XposedInterface.Chain chain, int reasonIndex) {
        try {
            // The size check keeps getArg within the argument list; a non-Integer value also ends
            // as -1.
            if (reasonIndex >= 0 && chain.getArgs().size() > reasonIndex) {
                Object value = chain.getArg(reasonIndex);
                if (value instanceof Integer) return (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    // Optionally consumes physical power/sleep keys in Extreme mode so they cannot schedule sleep.
    private void hookPowerKey(ClassLoader loader) {
        Class<?> policy = Reflect.findClass("com.android.server.policy.PhoneWindowManager", loader);
        if (policy == null) {
            log("PhoneWindowManager unavailable");
            return;
        }
        Method method = Reflect.findMethod(policy, "interceptKeyBeforeQueueing", 2);
        if (method == null) {
            log("interceptKeyBeforeQueueing not found");
            return;
        }
        // Returning 0 replaces the original method's result, so a matched event is consumed
        // instead of passed on.
        module.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> shouldConsumeKey(chain) ? 0 : chain.proceed());
        log("Power key hook installed");
    }

    // Consumes power and sleep key events while the display is interactive or its state is unknown.
    private boolean shouldConsumeKey(XposedInterface.Chain chain) {
        if (!config.enabled() || !config.extreme() || !config.ignoreKeys()) return false;
        Object argument;
        try { argument = chain.getArg(0); } catch (Throwable t) { return false; }
        if (!(argument instanceof KeyEvent)) return false;
        KeyEvent event = (KeyEvent) argument;
        int keyCode = event.getKeyCode();
        // Down and up events of these two keys are both matched; every other key code passes
        // through untouched.
        if (keyCode != KeyEvent.KEYCODE_POWER && keyCode != KeyEvent.KEYCODE_SLEEP) return false;
        PowerManager manager = powerManager();
        // Once the display is not interactive the key is let through, so the power key can still
        // wake the device.
        return manager == null || manager.isInteractive();
    }

    // Reloads the settings and immediately reconciles the display state.
    private void applyConfig() {
        // A failed refresh is logged and does not stop the display pass below.
        try { config.refresh(module); } catch (Throwable t) { log("Config refresh failed: " + t); }
        applyDisplay();
    }

    // Acquires or releases the screen wake lock and applies or restores brightness.
    private void applyDisplay() {
        boolean enabled = config.enabled();
        PowerManager power = powerManager();
        if (power != null) {
            try {
                // wakeLockHeld stops a fresh acquire on every tick. If acquire throws, the flag
                // stays false and the next pass retries.
                if (enabled && !wakeLockHeld) {
                    if (wakeLock == null) {
                        wakeLock = power.newWakeLock(SCREEN_BRIGHT_WAKE_LOCK, "KeepScreenOn:Display");
                        // Not reference counted, so one release undoes any number of acquire
                        // calls.
                        wakeLock.setReferenceCounted(false);
                    }
                    wakeLock.acquire();
                    wakeLockHeld = true;
                    log("Display wake lock acquired");
                } else if (!enabled && wakeLockHeld) {
                    releaseWakeLock();
                    log("Display wake lock released");
                }
            } catch (Throwable t) {
                log("Wake lock update failed: " + t);
            }
        }
        // Brightness is applied or restored on every pass, even when PowerManager is unavailable.
        if (enabled) brightnessController.apply(config.brightnessPercent());
        else brightnessController.restore();
    }

    // Releases the screen-bright wake lock if this module holds it.
    private void releaseWakeLock() {
        if (wakeLockHeld && wakeLock != null) {
            try { wakeLock.release(); } catch (Throwable t) { log("Wake lock release failed: " + t); }
        }
        // Cleared even if release failed, so the next enabled pass acquires again.
        wakeLockHeld = false;
    }

    // In Extreme mode, wakes the display if it is no longer interactive.
    private void maybeWake() {
        if (!config.enabled() || !config.extreme()) return;
        PowerManager power = powerManager();
        if (power == null) return;
        try {
            if (!power.isInteractive()) wakeUpNow();
        } catch (Throwable t) {
            log("Interactive check failed: " + t);
        }
    }

    // Prefers wakeUp(long, String) when available and falls back to wakeUp(long).
    private void wakeUpNow() {
        PowerManager power = powerManager();
        if (power == null) return;
        try {
            Method method = null;
            try { method = PowerManager.class.getMethod("wakeUp", long.class, String.class); }
            catch (NoSuchMethodException ignored) {}
            long now = SystemClock.uptimeMillis();
            // uptimeMillis serves as the wake time, and the string is passed only when the
            // two-argument variant exists.
            if (method != null) method.invoke(power, now, "Keep-Screen-On");
            else PowerManager.class.getMethod("wakeUp", long.class).invoke(power, now);
            log("Watchdog woke the display");
        } catch (Throwable t) {
            log("wakeUp failed: " + t);
        }
    }

    // Caches the PowerManager obtained from the context.
    private PowerManager powerManager() {
        // Cached after the first success; a failure leaves it null so a later call tries again.
        if (powerManager == null) {
            try { powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); }
            catch (Throwable t) { log("PowerManager unavailable: " + t); }
        }
        return powerManager;
    }

    // Rate-limits high-frequency sleep blocks so the activity log remains actionable.
    private void logBlocked(int reason) {
        long now = SystemClock.uptimeMillis();
        // lastBlockedLog starts at 0, so the first blocked request is always logged.
        if (now - lastBlockedLog < BLOCK_LOG_INTERVAL_MS) return;
        lastBlockedLog = now;
        log("Blocked sleep request: reason=" + reason);
    }

    // Periodic watchdog: reloads settings, reapplies display state and wakes the display if needed.
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            try {
                // Failures are caught here so a bad pass still reaches the rescheduling step
                // below.
                config.refresh(module);
                applyDisplay();
                maybeWake();
            } catch (Throwable t) {
                log("Tick failed: " + t);
            }
            // Each run posts only itself, keeping a single chain of ticks on the worker Looper
            // while ticking is true.
            if (ticking) handler.postDelayed(this, TICK_MS);
        }
    };

    // Forwards diagnostics into the Xposed log while retaining a logcat record.
    private void log(String message) {
        Log.i(TAG, message);
        // A separate try keeps the logcat line even if the Xposed log call throws.
        try { module.log(Log.INFO, TAG, message); } catch (Throwable ignored) {}
    }
}
