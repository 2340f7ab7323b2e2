/*
 * Stand-in for the LSPosed framework, the host program that loads this module; it is not rebuilt.
 * It loads the class named in META-INF/xposed/java_init.list once a process, calls its callbacks,
 * records hooks and runs their interceptors when the host side calls a hooked method through call,
 * keeps the module's log lines, hands the module the remote preferences and files of the
 * XposedService it was given (none without one), and binds or kills that service for the app.
 */
package lsposed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the module in the test's own class loader and plays the part of the host, with its hooks
 * existing only as entries in a map. The real framework patches the hooked method in the runtime,
 * so every caller in the process goes through the interceptors, but this stub runs them only for
 * calls made through call. Each CallChain runs the interceptor at its index and hands the next one
 * a chain for the following index, and the last chain invokes the method itself.
 */
public final class LSPosedFramework implements XposedInterface {
    private final XposedService service;
    private final ClassLoader loader = LSPosedFramework.class.getClassLoader();
    private final Map<Method, List<Hook>> hooks = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public LSPosedFramework(XposedService service) { this.service = service; }

    /** Loads the module into system_server; its class loader holds android-all's services. */
    public XposedModule startSystemServer() throws Exception {
        XposedModule module = load("system_server", true);
        module.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(loader));
        return module;
    }

    /** Loads the module into an app process as its package becomes ready. */
    public XposedModule startPackage(String processName, String packageName, boolean first) throws Exception {
        XposedModule module = load(processName, false);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam(packageName, loader, first));
        return module;
    }

    private XposedModule load(String processName, boolean systemServer) throws Exception {
        String name;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            name = in.readLine().trim();
        }
        XposedModule module = (XposedModule) loader.loadClass(name).getDeclaredConstructor().newInstance();
        module.attachFramework(this);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(processName, systemServer));
        return module;
    }

    public void bindService() { XposedServiceHelper.onServiceBind(service); }

    public void killService() { XposedServiceHelper.onServiceDied(service); }

    /** Calls a method as its host would, through the interceptors hooked on it. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        method.setAccessible(true);
        return new CallChain(method, thisObject, args, 0).proceed();
    }

    public List<String> logLines() { return new ArrayList<>(log); }

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            private ExceptionMode mode;

            @Override
            public HookBuilder setExceptionMode(ExceptionMode exceptionMode) {
                mode = exceptionMode;
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                hooks.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(new Hook(hooker, mode));
            }
        };
    }

    @Override
    public void log(int priority, String tag, String message) { log.add(tag + ": " + message); }

    @Override
    public SharedPreferences getRemotePreferences(String name) {
        if (service == null) throw new UnsupportedOperationException("No remote preferences");
        return new RemotePreferences(service.getRemotePreferences(name));
    }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        if (service == null) throw new UnsupportedOperationException("No remote files");
        return service.openRemoteFile(name);
    }

    private static final class Hook {
        final Hooker hooker;
        final ExceptionMode mode;

        Hook(Hooker hooker, ExceptionMode mode) {
            this.hooker = hooker;
            this.mode = mode;
        }
    }

    private final class CallChain implements Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final int index;
        /** What proceed threw, so PROTECTIVE tells it apart from an interceptor's own failure. */
        private Throwable thrown;

        CallChain(Method method, Object thisObject, Object[] args, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.index = index;
        }

        @Override
        public List<Object> getArgs() { return Arrays.asList(args); }

        @Override
        public Object getArg(int i) { return args[i]; }

        @Override
        public Object proceed() throws Throwable {
            try {
                List<Hook> list = hooks.getOrDefault(method, List.of());
                if (index == list.size()) {
                    try {
                        return method.invoke(thisObject, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                Hook hook = list.get(index);
                CallChain next = new CallChain(method, thisObject, args, index + 1);
                try {
                    return hook.hooker.intercept(next);
                } catch (Throwable t) {
                    if (t == next.thrown || hook.mode != ExceptionMode.PROTECTIVE) throw t;
                    log.add("Interceptor of " + method.getName() + " failed: " + t);
                    return next.proceed();
                }
            } catch (Throwable t) {
                thrown = t;
                throw t;
            }
        }
    }

    /**
     * The module side's read-only view of remote preferences. As in the framework, a change made
     * on the service side reaches the module's listeners later, here on the main looper.
     */
    private static final class RemotePreferences implements SharedPreferences {
        private final SharedPreferences source;
        private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /** Held here because the source keeps its listeners weakly. */
        private final OnSharedPreferenceChangeListener forward;

        RemotePreferences(SharedPreferences source) {
            this.source = source;
            forward = (prefs, key) -> handler.post(() -> {
                for (OnSharedPreferenceChangeListener listener : listeners) listener.onSharedPreferenceChanged(this, key);
            });
            source.registerOnSharedPreferenceChangeListener(forward);
        }

        @Override public Map<String, ?> getAll() { return source.getAll(); }
        @Override public String getString(String key, String defValue) { return source.getString(key, defValue); }
        @Override public Set<String> getStringSet(String key, Set<String> defValues) { return source.getStringSet(key, defValues); }
        @Override public int getInt(String key, int defValue) { return source.getInt(key, defValue); }
        @Override public long getLong(String key, long defValue) { return source.getLong(key, defValue); }
        @Override public float getFloat(String key, float defValue) { return source.getFloat(key, defValue); }
        @Override public boolean getBoolean(String key, boolean defValue) { return source.getBoolean(key, defValue); }
        @Override public boolean contains(String key) { return source.contains(key); }
        @Override public Editor edit() { throw new UnsupportedOperationException("Read-only"); }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            listeners.remove(listener);
        }
    }
}
