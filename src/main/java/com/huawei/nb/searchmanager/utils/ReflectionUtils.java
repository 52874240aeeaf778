/*
 * Reaches platform methods by name through one reflective helper, which looks the method up,
 * invokes it and turns any failure into a logged null. Each public wrapper then checks the
 * result's type and returns its own fallback when the type does not match.
 */
package com.huawei.nb.searchmanager.utils;

import android.app.ActivityManager;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform calls that are hidden from apps, reached by reflection.
 */
public final class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";

    private ReflectionUtils() {
    }

    public static String getSystemProperty(String key, String defaultValue) {
        // A static method, so the target is null; a failed call yields defaultValue.
        Object value = invoke("android.os.SystemProperties", "get", null,
                new Class<?>[] {String.class, String.class}, key, defaultValue);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static boolean getSystemProperty(String key, boolean defaultValue) {
        // The default goes to the platform too, so it applies both when the property is unset and
        // when the call fails.
        Object value = invoke("android.os.SystemProperties", "getBoolean", null,
                new Class<?>[] {String.class, boolean.class}, key, defaultValue);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String getStorageVolumePath(StorageVolume storageVolume) {
        // getPath is an instance method, so storageVolume is the target.
        Object value = invoke(StorageVolume.class.getName(), "getPath", storageVolume, new Class<?>[0]);
        return value instanceof String ? (String) value : null;
    }

    public static int getCurrentUserId() {
        // A failed call falls back to user 0.
        Object value = invoke(ActivityManager.class.getName(), "getCurrentUser", null, new Class<?>[0]);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static Object invoke(String className, String methodName, Object target, Class<?>[] types,
            Object... args) {
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(target, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | RuntimeException e) {
            DSLog.et(TAG, "%s.%s failed: %s", className, methodName, e.getMessage());
            return null;
        }
    }
}
