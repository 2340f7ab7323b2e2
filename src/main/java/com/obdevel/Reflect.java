/*
 * Reflection helpers that the hooks use to find framework classes, methods and fields by name and
 * to read or call them. Most failures become null plus a logcat line rather than an exception.
 * Lookups climb from the given class through its superclasses and mark matches accessible. Callers
 * can therefore pass a runtime class and still reach private members declared in a parent.
 */
package com.obdevel;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Reflect {
    private static final String TAG = "KSO";

    private Reflect() {}

    // Loads a class without initializing it; returns null when it is missing.
    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            // Passing false keeps static initializers from running in the hooked process just
            // because a class was looked up.
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            log("Class not found: " + name);
            return null;
        }
    }

    // Walks the class hierarchy to find a declared method with the requested arity.
    public static Method findMethod(Class<?> type, String name, int params) {
        // Matching uses only the name and parameter count, and the first hit in getDeclaredMethods
        // order wins. For example, findMethod(policy, "interceptKeyBeforeQueueing", 2) passes over
        // any one- or three-argument variant.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == params) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        if (type != null) log("Method not found: " + type.getName() + "#" + name + "/" + params);
        return null;
    }

    // Finds the first declared method with the requested name, regardless of arity.
    public static Method findMethodAnyCount(Class<?> type, String name) {
        // Unlike findMethod, a miss here is not logged, so callers that probe several names stay
        // quiet.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    // Walks superclasses for a declared field with the given name.
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            // Only NoSuchFieldException is caught, so other failures from the lookup or from
            // setAccessible reach the caller.
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        log("Field not found: " + (type == null ? "null" : type.getName()) + "#" + name);
        return null;
    }

    // Reads a private instance field without letting reflection faults escape into framework code.
    public static Object get(Object target, String name) {
        if (target == null) return null;
        // The search starts at the runtime class, so a field declared in any superclass is found
        // too.
        Field field = findField(target.getClass(), name);
        if (field == null) return null;
        return get(field, target);
    }

    // Reads a cached Field from the given object.
    public static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (Throwable t) {
            log("Get failed: " + field.getName() + ": " + t);
            return null;
        }
    }

    // Invokes an instance method resolved by name and arity; the parameter types are not used.
    public static Object call(Object target, String name, int params, Class<?>[] parameterTypes, Object... values) {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), name, params);
        if (method == null) return null;
        try {
            // values go straight to invoke; a wrong count or type throws inside the try and yields
            // null, the same result as a method returning null or void.
            return method.invoke(target, values);
        } catch (Throwable t) {
            log("Call failed: " + target.getClass().getName() + "#" + name + ": " + t);
            return null;
        }
    }

    // Produces a default result when an entire hooked method body is skipped.
    public static Object skipValue(Method method) {
        if (method == null) return null;
        Class<?> type = method.getReturnType();
        // Boxed zero values match the primitive return type so the framework can unbox them; every
        // other type, objects included, gets null.
        if (type == Void.TYPE) return null;
        if (type == Boolean.TYPE) return false;
        if (type == Integer.TYPE) return 0;
        if (type == Long.TYPE) return 0L;
        return null;
    }

    // Writes a message to logcat.
    public static void log(String message) {
        Log.i(TAG, message);
    }
}
