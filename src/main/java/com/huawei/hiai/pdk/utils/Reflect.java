/*
 * Wraps reflection in a chain: Builder.on loads a class by name, create optionally makes an
 * instance, call picks a method by name and parameter types, and invoke runs it.
 * SystemPropertiesUtil uses this chain for android.os.SystemProperties.get. call must precede
 * invoke; create matters only for instance methods, since mObject otherwise stays null.
 */
package com.huawei.hiai.pdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Definition of the reflection tool.
 */
public class Reflect {
    private Method mMethod;
    private Class mClass;
    private Constructor mConstructor;
    private Object mObject;

    /**
     * The loader used is the one that loaded the class of the className string itself; when that
     * loader is null, mClass stays null.
     */
    private Reflect(String className) throws ReflectiveOperationException {
        ClassLoader loader = className.getClass().getClassLoader();
        if (loader != null) {
            this.mClass = loader.loadClass(className);
        }
    }

    private Reflect(String className, ClassLoader loader) throws ReflectiveOperationException {
        this.mClass = loader.loadClass(className);
    }

    public Reflect create(Object... initParams) throws ReflectiveOperationException {
        // Once an instance exists, later calls return it unchanged, whatever arguments are passed.
        if (mObject != null) {
            return this;
        }
        if (initParams.length == 0) {
            mConstructor = mClass.getDeclaredConstructor();
            mConstructor.setAccessible(true);
            mObject = mConstructor.newInstance();
        } else {
            // The constructor is the one declared for the arguments' own classes.
            Class<?>[] paramTypes = new Class<?>[initParams.length];
            for (int i = 0; i < initParams.length; i++) {
                // Exact runtime classes are used, so a constructor declared with a primitive or
                // supertype parameter, such as int for an Integer argument, is not matched, and a
                // null argument throws NullPointerException.
                paramTypes[i] = initParams[i].getClass();
            }
            mConstructor = mClass.getDeclaredConstructor(paramTypes);
            mConstructor.setAccessible(true);
            mObject = mConstructor.newInstance(initParams);
        }
        return this;
    }

    public Reflect call(String method, Class<?>... classes) throws ReflectiveOperationException {
        // Methods declared by the class itself, of any visibility, are tried first and opened with
        // setAccessible; only when none matches is a public, possibly inherited method looked up,
        // and if neither exists mMethod is left null.
        mMethod = getDeclaredMethod(method, classes);
        if (mMethod == null) {
            mMethod = getMethod(method, classes);
        } else {
            mMethod.setAccessible(true);
        }
        return this;
    }

    public Object invoke(Object... args) throws ReflectiveOperationException {
        return mMethod.invoke(mObject, args);
    }

    private Method getMethod(String name, Class<?>... cls) {
        Method tmp = null;
        try {
            tmp = mClass.getMethod(name, cls);
        } catch (ReflectiveOperationException e) {
            e.getLocalizedMessage();
        }
        return tmp;
    }

    private Method getDeclaredMethod(String name, Class<?>... cls) {
        Method tmp = null;
        try {
            tmp = mClass.getDeclaredMethod(name, cls);
        } catch (ReflectiveOperationException e) {
            e.getLocalizedMessage();
        }
        return tmp;
    }

    public static class Builder {
        public static Reflect on(String className) throws Exception {
            return new Reflect(className);
        }

        public static Reflect on(String className, ClassLoader loader) throws ReflectiveOperationException {
            return new Reflect(className, loader);
        }
    }
}
