/*
 * Stand-in for the libxposed API's XposedInterface (no registry here serves it): what a module asks
 * of the framework, with only the members this project calls. The LSPosed framework stand-in
 * (lsposed.LSPosedFramework) implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    /** PROTECTIVE: an interceptor that throws lets the original method run instead. */
    enum ExceptionMode { PROTECTIVE }

    /** One call of a hooked method as an interceptor sees it. */
    interface Chain {
        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the next interceptor, or the original method after the last one. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method method);

    void log(int priority, String tag, String message);

    SharedPreferences getRemotePreferences(String name);

    ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException;
}
