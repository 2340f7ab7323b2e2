/*
 * Entry point the Xposed framework calls in each hooked process. It logs every load, installs
 * lock-screen hooks only for the first package in the SystemUI process, and installs power hooks
 * in system_server. Both install paths need the remote preferences and a Context. Each path logs
 * and installs nothing when either one is missing.
 */
package com.obdevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class ModuleMain extends XposedModule {
    private static final String TAG = "KSO";
    private static final String SYSTEM_UI = "com.android.systemui";

    // Logs the process the module was loaded into and whether it is system_server.
    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        log("Loaded in " + param.getProcessName() + ", system_server=" + param.isSystemServer());
    }

    // Installs SystemUI-only lock-screen hooks when that process is ready.
    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // A process can host several packages; this guard keeps hooks from being installed again
        // for later packages sharing it.
        if (!param.isFirstPackage()) return;
        String packageName = param.getPackageName();
        if (!SYSTEM_UI.equals(packageName)) return;
        SharedPreferences prefs = remotePreferences();
        if (prefs == null) return;
        // Passing the package name makes currentContext build a SystemUI package context when only
        // the system context is available.
        Context context = currentContext(packageName);
        if (context == null) {
            log("Application context unavailable for " + packageName);
            return;
        }
        KeyguardHooks.install(this, param.getClassLoader(), context, prefs);
    }

    // Installs system_server power hooks when remote preferences and a system context are available.
    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        SharedPreferences prefs = remotePreferences();
        if (prefs == null) return;
        // With a null package name, currentContext returns the Application if there is one, else
        // the system context itself.
        Context context = currentContext(null);
        if (context == null) {
            log("System context unavailable");
            return;
        }
        SystemHooks.install(this, param.getClassLoader(), context, prefs);
    }

    // Opens the remote preferences, returning null instead of failing.
    private SharedPreferences remotePreferences() {
        try {
            return getRemotePreferences(ModuleConfig.PREFS);
        } catch (Throwable t) {
            log("Remote preferences unavailable: " + t);
            return null;
        }
    }

    // Resolves a Context through ActivityThread internals available inside app/system_server processes.
    private static Context currentContext(String packageName) {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            // When getApplication yields null or a non-Context, the system context below is used
            // instead.
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app instanceof Context) return (Context) app;
            Context system = (Context) activityThread.getMethod("getSystemContext").invoke(thread);
            if (packageName == null || system == null) return system;
            // createPackageContext throws for an unknown package, and the catch turns that into
            // null like any other reflection failure.
            return system.createPackageContext(packageName, 0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Writes to logcat and also forwards to the Xposed log where supported.
    private void log(String message) {
        Log.i(TAG, message);
        try {
            // Kept in its own try so a failing Xposed log call cannot cancel the logcat line
            // already written.
            super.log(Log.INFO, TAG, message);
        } catch (Throwable ignored) {
        }
    }
}
