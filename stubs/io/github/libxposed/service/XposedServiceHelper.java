/*
 * Stand-in for the libxposed service API's XposedServiceHelper (no registry here serves it): keeps
 * the app's listeners and tells them when the framework binds the service or the service dies. The
 * LSPosed framework stand-in calls onServiceBind and onServiceDied.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {}

    /** A listener added while a service is bound hears of it at once. */
    public static void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        XposedService current = bound;
        if (current != null) listener.onServiceBind(current);
    }

    public static void onServiceBind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : listeners) listener.onServiceBind(service);
    }

    public static void onServiceDied(XposedService service) {
        if (bound == service) bound = null;
        for (OnServiceListener listener : listeners) listener.onServiceDied(service);
    }
}
