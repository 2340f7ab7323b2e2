/*
 * Stand-in for the libxposed API's XposedModule (no registry here serves it): the base class of a
 * module. The framework creates the module, attaches itself, and every XposedInterface call is
 * passed on to it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Called by the framework once, before any callback. */
    public final void attachFramework(XposedInterface base) { this.base = base; }

    @Override
    public HookBuilder hook(Method method) { return base.hook(method); }

    @Override
    public void log(int priority, String tag, String message) { base.log(priority, tag, message); }

    @Override
    public SharedPreferences getRemotePreferences(String name) { return base.getRemotePreferences(name); }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return base.openRemoteFile(name);
    }
}
